package seltato;

/**
 * Thrown when the data is no valid TIFF file.
 */
public class TiffFormatException extends ImageFormatException
{
	/**
	 * @param message the reason
	 */
	public TiffFormatException(String message) {
		super(message);
	}
}
