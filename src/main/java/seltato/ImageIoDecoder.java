package seltato;

/**
 * An image decoded by the Java ImageIO readers (GIF, BMP, JBIG2).
 */
public class ImageIoDecoder extends AbstractImage
{
	@Override
	public String getDescription() {
		return "welroren.image.ImageIOImage";
	}
}
