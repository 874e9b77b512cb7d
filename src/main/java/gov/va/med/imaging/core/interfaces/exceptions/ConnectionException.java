package gov.va.med.imaging.core.interfaces.exceptions;

/**
 * Thrown when the data source cannot be reached or a statement on it fails.
 */
public class ConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The failing call's exception is kept as the cause, so its stack is logged too.
     */
    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
