package seltato;

/**
 * Thrown when the image file directory of a TIFF file can't be read.
 */
public class IfdException extends ImageException
{
	/**
	 * @param message the reason
	 */
	public IfdException(String message) {
		super(message);
	}
}
