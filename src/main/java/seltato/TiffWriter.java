/*
 * Serializes a TiffImage in the requested byte order: a first pass over the directory entries
 * writes tag, type, count and inline values of up to four bytes, a second writes larger values as
 * blocks, and the image blocks follow. The static encode uses none of the instance fields, which
 * only the constructors set.
 */
package seltato;

import java.io.IOException;
import java.util.Collection;

/**
 * writes TIFF directory entries and image data
 */
public class TiffWriter
{
	private TiffParameters options;
	private boolean written = false;
	private int lastOffset = -1;
	
	public TiffWriter()
	{
		this(null);
	}
	
	public TiffWriter(TiffParameters parameters)
	{
		// A null parameter object is replaced by a fresh TiffParameters with its defaults.
		options = parameters != null ? parameters : new TiffParameters();
	}
	
	/**
	 * create TIFF file binary representation
	 */
	public final static byte[] encode(TiffImage tiffImage, int byteOrder)
		throws IOException
	{
		// A null image yields an empty array rather than an exception.
		if (tiffImage == null) return new byte[0];
		DataBufferWriter dataBuffer = new DataBufferWriter();
		// Any byteOrder other than the big-endian id selects little-endian output.
		OrderedWriter orderedOutputStream = null;
		// 0x4D4D002A: "MM" byte order
		if (byteOrder == TiffReader.BIG_ENDIAN_ID)
			orderedOutputStream = new BigEndianWriter(dataBuffer);
		else orderedOutputStream = new LittleEndianWriter(dataBuffer);
		ImageDirectory dir = tiffImage.getDirectory();
		Collection<DirectoryEntry> entries = dir.getEntries();
		for (DirectoryEntry entry : entries)
		{
			int tagNumber = entry.getTag();
			// Both passes skip the same tag list, so no value block is written for an entry left
			// out of the first pass.
			if (tagNumber == 50571
				|| tagNumber == 50572
				|| tagNumber == 50573
				|| tagNumber == 273
				|| tagNumber == 279
				|| tagNumber == 324
				|| tagNumber == 325)
			{
				continue;
			}
			orderedOutputStream.writeShort(entry.getTag());
			orderedOutputStream.writeShort(entry.getType());
			orderedOutputStream.writeInt(entry.getCount());
			// 4 bytes inline
			if (entry.getValueSize() == 4)
			{
				// A value of exactly four bytes is taken as already held in the value-offset field
				// and written as one int.
				orderedOutputStream.writeInt((int) entry.getValueOffset());
			}
			else if (entry.getValueSize() <= 4)
			{
				// Values under four bytes are left-justified and zero-padded to fill the four-byte
				// field; e.g. a two-byte short is followed by a zero short.
				switch (entry.getType())
				{
					case 1:
					case 2:
					case 6:
						// byte sized values are written from their string form
						orderedOutputStream.write(entry.getString().getBytes("UTF-8"));
						// Pad out with zero to 4 bytes
						for (int i = entry.getValueSize(); i < 4; i++)
							orderedOutputStream.write(0);
						break;
						
					case 3:
					case 8:
						// its a 2 byte short
						orderedOutputStream.writeShort((int) entry.getValueOffset());
						orderedOutputStream.writeShort(0);
						break;
						
					case 7:
						orderedOutputStream.write(entry.getBytes());
						
						// Pad out with zero to 4 bytes
						for (int i = entry.getValueSize(); i < 4; i++)
							orderedOutputStream.write(0);
						break;
						
					default:
						// its a 4 byte int/long
						orderedOutputStream.writeInt((int) entry.getValueOffset());
						break;
				}
			}
		}
		// write value _blocks_ 
		for (DirectoryEntry entry : entries)
		{
			int tagNumber = entry.getTag();
			if (tagNumber == 50571
				|| tagNumber == 50572
				|| tagNumber == 50573
				|| tagNumber == 273
				|| tagNumber == 279
				|| tagNumber == 324
				|| tagNumber == 325)
			{
				continue;
			}
			// Only values over four bytes get a block here, since smaller ones were written inline
			// in the first pass; blocks follow in entry order with no padding between them.
			if (entry.getValueSize() > 4)
			{
				switch (entry.getType())
				{
					case 1:
					case 2:
					case 6:
						// byte sized values are written from their string form
						orderedOutputStream.write(entry.getString().getBytes("UTF-8"));
						break;
						
					case 3:
					case 8:
						// its a 2 byte short
						for (int i = 0; i < entry.getCount(); i++)
						{
							orderedOutputStream.writeShort(entry.getIntValue(i));
						}
						break;
						
					case 4:
					case 9:
						for (int i = 0; i < entry.getCount(); i++)
						{
							orderedOutputStream.writeInt(entry.getIntValue(i));
						}
						break;
						
					case 7:
						orderedOutputStream.write(entry.getBytes());
						break;
						
					case 11:
						for (int i = 0; i < entry.getCount(); i++)
						{
							orderedOutputStream.writeFloat(entry.getFloatValue(i));
						}
						break;
						
					case 5:
						// Only the first rational is written, whatever the count.
						Rational rational = (Rational) entry.getValue(0);
						orderedOutputStream.writeInt(rational.getNumerator());
						orderedOutputStream.writeInt(rational.getDenominator());
						break;
						
					default:
						// Other types write no block.
						break;
				}
			}
		}
		// write the image data blocks
		for (int i = 0; i < tiffImage.getBlockCount(); i++)
			orderedOutputStream.write(tiffImage.readBlock(i));
		// close and return
		orderedOutputStream.close();
		orderedOutputStream = null;
		return dataBuffer.toByteArray();
	}
	
}
