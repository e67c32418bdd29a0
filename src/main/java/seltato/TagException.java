package seltato;

/**
 * Thrown when a TIFF directory lacks a required tag.
 */
public class TagException extends ImageException
{
	/**
	 * @param message the reason
	 */
	public TagException(String message) {
		super(message);
	}
}
