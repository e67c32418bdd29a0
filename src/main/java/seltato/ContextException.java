package seltato;

/**
 * An exception that carries details about the context it occurred in; the logger writes them out
 * with the stack trace.
 */
public class ContextException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String details;

    /**
     * Creates the exception.
     *
     * @param message the message.
     * @param details the context details.
     */
    public ContextException(final String message, final String details)
    {
        super(message);
        this.details = details;
    }

    /**
     * Returns the context details.
     */
    public String getDetails()
    {
        return details;
    }
}
