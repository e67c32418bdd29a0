package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes Windows bitmaps (BMP) with the ImageIO reader.
 */
public class BmpDecoder
{
	private BufferedImage image;

	/**
	 * Reads the bitmap from the stream.
	 * @param inputStream stream positioned at the start of the bitmap
	 * @throws ImageException if the data is no readable bitmap
	 */
	public void readBmp(final BitInputStream inputStream) throws IOException {
		image = ImageIO.read(inputStream);
		if (image == null) {
			throw new ImageFormatException("no readable bmp-image in the data");
		}
	}

	/**
	 * @return the decoded image
	 */
	public AbstractImage toImage() {
		ImageIoDecoder result = new ImageIoDecoder();
		result.setImage(image);
		return result;
	}
}
