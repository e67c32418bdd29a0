/*
 * An IOException that keeps its own cause, uses that cause's message when it has none of its own,
 * and prints the cause's stack trace after its own.
 */
package seltato;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class ImageException extends IOException  {

	/**
	 * Kept here rather than passed to super, so getCause reads this field.
	 */
	private Throwable cause;

	public ImageException() {}
	
	public ImageException(String s) {
		super(s);
	}
	
	public ImageException(String s, Throwable t) {
		super(s);
		cause = t;
	}

	public synchronized Throwable getCause() {
		return cause;
	}

	public String getMessage() {
		if (super.getMessage() == null && cause != null ) {
			return cause.getMessage();
		}
		return super.getMessage();
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (cause != null) {
			cause.printStackTrace(s);
		}
	}

	public void printStackTrace(PrintWriter writer) {
		super.printStackTrace(writer);
		if (cause != null) {
			cause.printStackTrace(writer);
		}
	}

	
	
}
