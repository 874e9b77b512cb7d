package gov.va.med.imaging.core.interfaces.exceptions;

/**
 * Thrown when a data source method fails for a reason other than its connection.
 */
public class MethodException extends Exception
{
    /**
     * Has only the no-argument constructor, so it carries no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
