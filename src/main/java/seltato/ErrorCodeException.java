package seltato;

/**
 * exception that carries an error code in addition to its message
 */
public class ErrorCodeException extends Exception  {

	private static final long serialVersionUID = 538884181851513189L;
	private int errorCode;
	
	public ErrorCodeException(String message,int aErrorCode) {
		super(message);
		errorCode = aErrorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}

}
