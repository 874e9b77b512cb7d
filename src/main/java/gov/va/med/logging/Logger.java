package gov.va.med.logging;

import org.slf4j.LoggerFactory;

/**
 * Logger of the imaging code: a thin wrapper over SLF4J, which formats {} placeholders and
 * logs a trailing Throwable with its stack.
 */
public class Logger
{
    private final org.slf4j.Logger logger;

    private Logger(org.slf4j.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz)
    {
        // Makes a new wrapper on each call, holding only the SLF4J logger.
        return new Logger(LoggerFactory.getLogger(clazz));
    }

    public void debug(String message)
    {
        logger.debug(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    public void error(String message)
    {
        logger.error(message);
    }

    /**
     * If the argument is a Throwable, SLF4J logs it as the exception, with its stack, rather than
     * putting it into {}.
     */
    public void error(String format, Object argument)
    {
        logger.error(format, argument);
    }

    public void error(String message, Throwable throwable)
    {
        logger.error(message, throwable);
    }
}
