package seltato;

/**
 * Failure of a TLS connection: a protocol violation by the peer, an alert received from it, or a
 * handshake that could not be completed.
 */
public class TlsException extends Exception {
    private static final long serialVersionUID = 7270433615271208412L;

    /** the TLS alert description that belongs to the failure, or -1 */
    private int alert = -1;

    /**
     * Creates the exception without a message.
     */
    public TlsException() {
        super();
    }

    /**
     * Creates the exception with a message.
     * @param message the message text
     */
    public TlsException(String message) {
        super(message);
    }

    /**
     * Creates the exception with the TLS alert description that belongs to it.
     * @param alert the alert description, e.g. 40 for handshake_failure
     * @param message the message text
     */
    public TlsException(int alert, String message) {
        super(message);
        this.alert = alert;
    }

    /**
     * Returns the TLS alert description that belongs to the failure.
     * @return the alert description, or -1 if none was given
     */
    public int getAlert() {
        return this.alert;
    }
}
