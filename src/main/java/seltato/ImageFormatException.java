/*
 * Image exception for malformed image data, with or without a message.
 */
package seltato;

public class ImageFormatException extends ImageException
{
    public ImageFormatException() {
    }
    
    public ImageFormatException(final String message) {
        super(message);
    }
}
