package seltato;

/**
 * Indicates that something went wrong with the user's authorization. 
 */
public class AuthException extends java.lang.Exception {
	private static final long serialVersionUID = -7683823872809466761L;
	public AuthException (String message) {
		super (message);
	}
}
