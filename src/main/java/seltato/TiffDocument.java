package seltato;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A TIFF file: its byte order, its data and its pages. As an image it is its
 * first page.
 */
public class TiffDocument extends AbstractImage
{
	private final Vector<TiffImage> images = new Vector<TiffImage>();
	private int byteOrder;
	private byte[] data;

	/**
	 * @param aByteOrder the first four bytes of the file (0x4D4D002A for big-endian)
	 */
	public void addHeaderValue(int aByteOrder) {
		byteOrder = aByteOrder;
	}

	/** @return the first four bytes of the file (0x4D4D002A for big-endian) */
	public int getByteOrder() {
		return byteOrder;
	}

	/**
	 * @param someData the whole file, from which strips are read on demand
	 */
	public void addData(byte[] someData) {
		data = someData;
	}

	/** @return true if strips are read from the file data when they are needed */
	public boolean isLazy() {
		return data != null;
	}

	public void addImage(TiffImage anImage) {
		images.add(anImage);
	}

	/** @return the number of pages */
	public int getImageCount() {
		return images.size();
	}

	/** @return the page with the given index */
	public TiffImage getImage(int anIdx) {
		return images.get(anIdx);
	}

	/**
	 * @return the bytes of a strip; fewer if the file ends before
	 */
	public byte[] readStrip(long anOffset, long aLength) {
		int start = (int) Math.min(anOffset, data.length);
		int end = (int) Math.min(anOffset + aLength, data.length);
		byte[] result = new byte[end - start];
		System.arraycopy(data, start, result, 0, result.length);
		return result;
	}

	@Override
	public String getDescription() {
		return "welroren.image.tiff.TIFFDocument";
	}

	@Override
	public int getType() {
		return 0;
	}

	/** @return the decoded pixels of the first page */
	@Override
	public WritableRaster getRaster() {
		if (raster == null && !images.isEmpty()) {
			TiffImage page = getImage(0);
			Raster pageData = page.getData();
			raster = pageData.createCompatibleWritableRaster();
			raster.setRect(pageData);
			colorModel = page.getColorModel();
			sampleModel = raster.getSampleModel();
		}
		return raster;
	}

	@Override
	public ColorModel getColorModel() {
		getRaster();
		return colorModel;
	}

	@Override
	public SampleModel getSampleModel() {
		getRaster();
		return sampleModel;
	}
}
