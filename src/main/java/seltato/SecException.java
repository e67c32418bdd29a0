package seltato;

/**
 * Generische Exception der Securitycomponente.
 */
public class SecException extends java.lang.Exception {
	private static final long serialVersionUID = -1926518303621397304L;
	/** Statuscode. */
	private int status = -1;
	/** Wrapped Statuscode. */
	private Integer statusCode;
	
	/**
	 * Creates the exception with a message.
	 * @param message Message text.
	 */
	public SecException (String message) {
		super (message);
	}
	
	/**
	 * Creates the exception with a message and a cause.
	 * @param message Message text.
	 * @param thr Cause.
	 */
	public SecException (String message, Throwable thr) {
		super (message, thr);
	}
	
	/**
	 * Wraps a status.
	 * @param status Status.
	 * @param message Message text.
	 */
	public SecException (int status, String message) {
		super(message);
		this.status = status;
	}
	
	/**
	 * Wraps a status.
	 * @param status Status.
	 * @param message Message text.
	 * @param statusCode Additional status code.
	 */
	public SecException (int status, String message, int statusCode) {
		super(message);
		this.status = status;
		this.statusCode = new Integer(statusCode);
	}
	
	/**
	 * Get status id.
	 * @return The status
	 */
	public int getStatus () {
		return this.status;
	}

	/**
	 * Get statusCode id.
	 * @return The statusCode
	 */
	public Integer getStatusCode () {
		return this.statusCode;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString () {
		String msg = super.toString();
		if (this.status != -1) {
			msg = msg + " Status " + this.status;
		}
		return msg;
	}
}
