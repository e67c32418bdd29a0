package seltato;

import java.awt.image.BufferedImage;

/**
 * One decoded JBIG2 page: packed bilevel rows, 1 = black.
 */
public class Jbig2Page
{
	private final ImageIoDecoder image = new ImageIoDecoder();

	/**
	 * @param aPage the page as the reader decoded it
	 */
	public Jbig2Page(BufferedImage aPage) {
		image.setImage(aPage);
	}

	public AbstractImage getImage() {
		return image;
	}
}
