package seltato;

import java.awt.image.DataBuffer;
import java.util.Collection;
import java.util.TreeMap;

/**
 * An image file directory (IFD) of a TIFF file: the entries of one page and
 * the values {@link TiffImage} derives from them.
 */
public class ImageDirectory
{
	/**
	 * Sorted by tag, so getEntries returns tag order. A second entry with the same tag replaces
	 * the first.
	 */
	private final TreeMap<Integer, DirectoryEntry> entries = new TreeMap<Integer, DirectoryEntry>();
	private long offset;
	private long nextOffset;

	public void setOffset(long anOffset) {
		offset = anOffset;
	}

	public void setNextOffset(long anOffset) {
		nextOffset = anOffset;
	}

	public void addEntry(DirectoryEntry anEntry) {
		entries.put(Integer.valueOf(anEntry.getTag()), anEntry);
	}

	/** @return the entry with the given tag, or null */
	public DirectoryEntry getEntry(int aTag) {
		return entries.get(Integer.valueOf(aTag));
	}

	/** @return the entries ordered by tag */
	public Collection<DirectoryEntry> getEntries() {
		return entries.values();
	}

	/**
	 * Called when all entries are read.
	 * @throws TagException if the image width or length is missing
	 */
	public void finish() throws TagException {
		// 256 is ImageWidth and 257 is ImageLength; without them no size is known, and the getters
		// would default to 0.
		if (getEntry(256) == null || getEntry(257) == null) {
			throw new TagException("IFD @" + offset + " has no image width or length");
		}
	}

	private int getInt(int aTag, int aDefault) {
		DirectoryEntry entry = getEntry(aTag);
		return entry != null ? entry.getInt() : aDefault;
	}

	public int getImageWidth() {
		return getInt(256, 0);
	}

	public int getImageHeight() {
		return getInt(257, 0);
	}

	public int getBitsPerSample() {
		return getInt(258, 1);
	}

	public int[] getBitsPerSampleArray() {
		DirectoryEntry entry = getEntry(258);
		if (entry != null) {
			return entry.getIntArray();
		}
		// Without BitsPerSample each sample has one bit, e.g. 3 samples per pixel give {1, 1, 1}.
		int[] result = new int[getSamplesPerPixel()];
		java.util.Arrays.fill(result, 1);
		return result;
	}

	public int getCompression() {
		return getInt(259, 1);
	}

	public int getSamplesPerPixel() {
		return getInt(277, 1);
	}

	public int getRowsPerStrip() {
		DirectoryEntry entry = getEntry(278);
		// Without RowsPerStrip the whole image is one strip. A larger value, e.g. 4294967295, is
		// capped at the image height.
		long rows = entry != null ? entry.getLong() : getImageHeight();
		return (int) Math.min(rows, getImageHeight());
	}

	public int getPredictor() {
		return getInt(317, 1);
	}

	public int getFillOrder() {
		return getInt(266, 1);
	}

	public int getT4Options() {
		return getInt(292, 0);
	}

	public int getT6Options() {
		return getInt(293, 0);
	}

	/** @return the JPEGTables (tag 347), or null */
	public byte[] getJpegTables() {
		DirectoryEntry entry = getEntry(347);
		return entry != null ? entry.getBytes() : null;
	}

	/** @return true if the page is stored in tiles rather than strips */
	public boolean isTiled() {
		return getEntry(322) != null;
	}

	/** @return the offsets of the strips or tiles */
	public int[] getStripOffsets() {
		// Tiled pages use TileOffsets (324) and TileByteCounts (325); strips use StripOffsets
		// (273) and StripByteCounts (279).
		DirectoryEntry entry = getEntry(isTiled() ? 324 : 273);
		return entry != null ? entry.getIntArray() : new int[0];
	}

	/** @return the byte counts of the strips or tiles */
	public int[] getStripByteCounts() {
		DirectoryEntry entry = getEntry(isTiled() ? 325 : 279);
		return entry != null ? entry.getIntArray() : new int[0];
	}

	/** @return the width of a tile; a strip is as wide as the image */
	public int getTileWidth() {
		return isTiled() ? getInt(322, 0) : getImageWidth();
	}

	/** @return the height of a tile; a strip has RowsPerStrip rows */
	public int getTileHeight() {
		return isTiled() ? getInt(323, 0) : getRowsPerStrip();
	}

	public int getTilesAcross() {
		// Rounds up, e.g. width 1000 with tiles 256 wide gives 4 tiles across.
		return (getImageWidth() + getTileWidth() - 1) / getTileWidth();
	}

	public int getTilesDown() {
		return (getImageHeight() + getTileHeight() - 1) / getTileHeight();
	}

	/**
	 * @return the kind of image that {@link TiffImage} builds its sample model for:
	 *         0 bilevel, 2 gray or RGB with or without alpha (also YCbCr, which
	 *         is decoded to RGB), 4 palette, else the photometric interpretation
	 */
	public int getPhotometric() {
		// Without tag 262 the default is RGB (2) for three or more samples, else BlackIsZero (1).
		// Any 1-bit image with a value up to 3, palette included, counts as bilevel.
		int photometric = getInt(262, getSamplesPerPixel() >= 3 ? 2 : 1);
		if (getBitsPerSample() == 1 && photometric <= 3) {
			return 0;
		}
		switch (photometric) {
			case 0:
			case 1:
				// WhiteIsZero and BlackIsZero both become 2; isInverted tells them apart.
				return 2;
			case 3:
				return 4;
			default:
				return photometric;
		}
	}

	/** @return true if a sample value of 0 means white (WhiteIsZero) */
	public boolean isInverted() {
		// This default is always 1, unlike getPhotometric's, so an image without tag 262 is never
		// inverted.
		return getInt(262, 1) == 0;
	}

	/** @return true if the components are YCbCr that the JPEG decoder turns into RGB */
	public boolean isYCbCr() {
		return getInt(262, 1) == 6;
	}

	/** @return the palette (tag 320), or null */
	public ColorMapValues getColorMap() {
		DirectoryEntry entry = getEntry(320);
		return entry != null ? new ColorMapValues(entry.getIntArray()) : null;
	}

	/** @return the DataBuffer type that holds the samples */
	public int getSampleFormat() {
		// Samples wider than 8 bits are held as unsigned shorts.
		return getBitsPerSample() > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
	}

	/** @return the number of bits of one pixel */
	public int getPixelBitStride() {
		// E.g. 8 bits times 3 samples gives 24 bits per pixel.
		return getBitsPerSample() * getSamplesPerPixel();
	}

	@Override
	public String toString() {
		return "IFD @" + offset + " next @" + nextOffset + " " + entries.values();
	}
}
