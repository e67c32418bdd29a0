package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class TiffReader implements ImageSource {
	public static final int BIG_ENDIAN_ID = 0x4d4d002a;

	protected int byteOrder = BIG_ENDIAN_ID; // will be detected in readheader
	protected int ifdOffset = -1;
	protected int firstIfdOffset = -1;
	protected SeekableStream stream;

	protected TiffDocument imageData;

	public TiffDocument getImageData() {
		return imageData;
	}

	public void read(byte data[]) throws FileNotFoundException, IOException,
			SecException, IfdException, TagException, TiffFormatException {
		BitInputStream br = new BitInputStream(data);
		readIfds(br);
	}

	public void read(BitInputStream br) throws FileNotFoundException,
			IOException, SecException, IfdException, TagException,
			TiffFormatException {
		readIfds(br);
	}

	private final void readIfds(BitInputStream br) throws IfdException,
			TiffFormatException, IOException, SecException {
		readHeader(br);
		imageData = new TiffDocument();
		imageData.addHeaderValue(byteOrder);
		imageData.addData(br.getBytes(true));
		boolean lazyMode = imageData.isLazy();
		// A zero next-IFD offset ends the chain; an IOException also stops it but keeps images
		// read so far.
		while (ifdOffset != 0) {
			try {
				ImageDirectory ifd = readIfd();
				if (ifd != null) {
					TiffImage ti = new TiffImage(imageData, ifd);
					readStripData(ti, lazyMode);
					imageData.addImage(ti);
				}
			} catch (IOException ioe) {
				Logger.logThrowable(ioe);
				ifdOffset = 0;
			}
		}
		if (imageData.getImageCount() == 0) {
			throw new TiffFormatException("no readable image in the TIFF data");
		}
	}

	// read the header of the TIFF file
	private final void readHeader(BitInputStream br) throws SecException,
			IOException {
		if (br == null) {
			throw new SecException("can't read header from null-file");
		}

		long oldpos = br.getPosition();

		// The header is always read from the start; the caller's position is restored afterwards.
		br.seek(0);
		byteOrder = br.readInt();

		// check for endian-id
		if (byteOrder != 0x49492a00 && byteOrder != BIG_ENDIAN_ID) {
			throw new SecException(
					"not a TIFF file (does not begin with II or MM followed by 42).");
		}

		if (byteOrder == BIG_ENDIAN_ID) {
			stream = new BigEndianStream(br);
		} else if (byteOrder == 0x49492a00) {
			stream = new LittleEndianStream(br);
		} else {
			throw new SecException(
					"not a TIFF file (could not find out the byte-order).");
		}

		// find out where first IFD starts
		int ifdoffset = stream.readInt();
		// A non-positive first offset leaves both offsets unset; an offset already set is kept.
		if (ifdoffset > 0) {
			firstIfdOffset = ifdoffset;
			if (ifdOffset < 0) {
				ifdOffset = firstIfdOffset;
			}
		}

		stream.seek(oldpos);
	}

	// read image data referenced by an IFD
	private final void readStripData(TiffImage ti, boolean lazyMode)
			throws IOException {
		ImageDirectory ifd = ti.getDirectory();
		int offsets[] = ifd.getStripOffsets();
		int bytecounts[] = ifd.getStripByteCounts();
		int rowsperstrip = ifd.getRowsPerStrip();
		int compression = ifd.getCompression();
		int imageheight = ifd.getImageHeight();
		int imagewidth = ifd.getImageWidth();
		int bitspersample = ifd.getBitsPerSample();

		byte[] firstStrip = null;
		long writepos = stream.getPosition();

		for (int i = 0; i < offsets.length; i++) {
			int bcount = bytecounts[i];

			// workaround: noncompressed strips with a too small bytecount
			// get the computed size
			if (compression == 1 && bcount < rowsperstrip) {
				// Integer division; e.g. height 100, width 10, 8 bits, 20 rows per strip gives
				// 100*10*8*2 = 16000.
				int expected = imageheight * imagewidth * bitspersample
						* (rowsperstrip / imagewidth);
				Logger.logInfo("noncompressed strip has bytecount of "
						+ bcount + " instead of " + expected);
				bcount = expected;
			}

			if (lazyMode) {
				// Lazy mode only records where each strip lies, without reading it.
				stream.seek(offsets[i] + bcount);
				ti.addStripLocation(offsets[i], bcount);
			} else {
				// read data of the strip
				byte[] strip = new byte[bcount];
				stream.seek(offsets[i]);
				stream.readFully(strip);
				ti.addStreamData(strip);
			}
		}
		stream.seek(writepos);
	}

	// read IFD-data
	private final ImageDirectory readIfd() throws IOException, IfdException,
			TagException, TiffFormatException {
		if (stream == null) {
			throw new IfdException("can't decode ifd from null-stream");
		}

		ImageDirectory ifd = new ImageDirectory();

		// seek to offset of the current ifd
		stream.seek(ifdOffset);
		ifd.setOffset(ifdOffset);

		// read number of fields following in this IFD
		int numtags = (int) stream.readShort();
		// The count is read as a signed short, so counts above 32767 show up negative and are
		// rejected.
		if (numtags < 0) {
			throw new IfdException("number of tags in IFD smaller than 1 @"
					+ ifdOffset + ": " + numtags);
		}

		// now read all entries
		for (int i = 0; i < numtags; i++) {
			DirectoryEntry tagent = readEntry();
			if (tagent != null) {
				// Tag 514 pairs with tag 513 already added to this IFD, so 513 must come first in
				// the entry list; the copied thumbnail becomes a separate entry 36010 placed
				// before 514.
				if (tagent.getTag() == 514) {
					// we got a jpeg thumbnail
					// 513 is a long
					// it contains an integer which is a pointer to the
					// thumbnail data in this tiff
					DirectoryEntry previous = ifd.getEntry(513);
					if (previous != null) {
						// remember old position
						long pos = stream.getPosition();
						long start = previous.getValue();
						long length = tagent.getValue();

						// check the last two bytes of the thumbnail
						stream.seek(start + length - 2);
						byte[] endbytes = new byte[2];
						stream.readFully(endbytes);
						byte[] jpegthumbnail = null;

						// A trailing FF D9 pair is left out of the copy, so a 1000-byte thumbnail
						// ending in it yields 998 bytes.
						if (endbytes[0] == (byte) 0xFF && endbytes[1] == (byte) 0xD9) {
							jpegthumbnail = new byte[(int) (length - 2)];
						} else {
							jpegthumbnail = new byte[(int) length];
						}

						stream.seek(start);
						stream.readFully(jpegthumbnail);
						// set the stream back
						stream.seek(pos);
						DirectoryEntry entry = new DirectoryEntry(36010, 1,
								jpegthumbnail.length, jpegthumbnail);
						ifd.addEntry(entry);

					}
				}
				ifd.addEntry(tagent);
			}
		}

		// if ifd-entry was empty return null (stop reading)
		if (numtags == 0) {
			ifdOffset = 0;
			return null;
		}

		// read offset of next ifd
		ifdOffset = stream.readInt();

		ifd.finish();

		ifd.setNextOffset((long) ifdOffset);

		return ifd;
	}

	// read one entry of the ifd
	private final DirectoryEntry readEntry() throws IOException {
		// get the tag-id
		int tag = (int) stream.readShort() & 0xFFFF;

		// get the data format
		int fmt = (int) stream.readShort() & 0xFFFF;

		// get number of data-values, needed to determine byte size of tag
		int len = stream.readInt();

		// find out data size and convert it into length
		int dataOffset = stream.readInt(); // letzte 4 byte

		// return null
		if (len < 1) {
			// Entries without values are dropped; readIfd skips null entries.
			return null;
		}

		Vector values = new Vector(len);

		// handle single byte/short contained in dataOffset
		if (len == 1 && (fmt == 1 || fmt == 3 || fmt == 4)) {
			int oi = dataOffset;
			if (byteOrder == BIG_ENDIAN_ID) {
				if (fmt == 1) {
					// byte
					dataOffset = (oi >> 24) & 0xff;

				} else if (fmt == 3) {
					// short

					// the short is in the first two bytes, only keep these
					dataOffset = (((oi >> 16) & 0xff) | (((oi >> 24) & 0xff) << 8));

				}
			}
		} else if (len <= 4 && (fmt == 1 || fmt == 2 || fmt == 7)) {
			// put bytes, that are in the dataoffset, in the data vector
			values = new Vector(len);
			byte[] bval = new byte[len];
			for (int i = 0; i < len; i++) {
				// Inline bytes are taken from the top byte down in big-endian order and from the
				// bottom byte up otherwise; for 0x12345678 with len 2 that gives 0x12, 0x34 or
				// 0x78, 0x56.
				bval[i] = (byte) ((dataOffset >> (byteOrder == BIG_ENDIAN_ID ? 24 - (i << 3) : i << 3)) & 0xff);
			}
			if (fmt == 2) {
				values.add(new String(bval, "UTF-8"));
			} else {
				values.add(bval);
			}
		} else if (len == 2 && fmt == 3) {
			values = new Vector(len);
			short[] sval = new short[len];
			for (int i = 0; i < len; i++) {
				// Two shorts packed in the offset field: big-endian takes the high half first,
				// little-endian the low half first; the cast keeps only the low 16 bits.
				sval[i] = (short) (dataOffset >> (byteOrder == BIG_ENDIAN_ID ? 16 - (i << 4) : i << 4));
			}
			values.add(sval);
		} else if (len >= 1) {
			// if bigger than 4 bytes or strings ....
			values = new Vector(len);
			long pos = stream.getPosition();
			// An offset outside the stream leaves the values empty instead of failing.
			if (dataOffset >= 0 && dataOffset < stream.getLength()) {
				stream.seek(dataOffset);
				switch (fmt) {

				// BYTE
				case 1:
					// UNDEFINED
				case 7:
					byte[] sret = new byte[len];
					stream.readFully(sret);
					values.add(sret);
					break;

				// ASCII
				case 2:
					byte[] val = new byte[len];
					stream.readFully(val);
					String text = new String(val, "UTF-8");
					values.add(text);
					break;

				// SHORT (2 bytes)
				case 3:
					int v = 0;
					for (int n = 0; n < len; n++) {
						v = (int) stream.readShort() & 0xFFFF;
						values.addElement(new Short((short) v));
					}
					break;

				// LONG
				case 4:
					for (int n = 0; n < len; n++) {
						v = stream.readInt();
						values.addElement(new Integer(v));
					}
					break;

				// RATIONAL
				case 5:
					for (int n = 0; n < len; n++) {
						int numerator = stream.readInt();
						int denominator = stream.readInt();
						values.addElement(new Rational(numerator, denominator));
					}
					break;
				}
				stream.seek(pos);
			}

		}

		// tags 519 to 521 hold offsets to table data, which is read here
		if (tag == 519) {
			// loop over all values
			// seek value address
			// read 64 bytes
			long pos = stream.getPosition();
			for (int i = 0; i < values.size(); i++) {
				// Expects LONG offsets stored out of line; each becomes its 64-byte table.
				Integer val = (Integer) values.get(i);
				stream.seek(val.longValue());
				byte[] data = new byte[64];
				stream.readFully(data);
				values.set(i, data);
			}

			stream.seek(pos);
		}

		if (tag == 520 || tag == 521) {
			// loop over all values
			// seek value address
			// read 16 count bytes followed by as many bytes as they add up to
			long pos = stream.getPosition();
			Vector tmp = new Vector();
			for (int i = 0; i < values.size(); i++) {
				Integer val = (Integer) values.get(i);
				stream.seek(val.longValue());

				// get the 16 count bytes
				byte[] data = new byte[16];
				stream.readFully(data);
				tmp.add(data);

				int plen = 0;
				// The payload length is the unsigned sum of the 16 count bytes; the result holds a
				// count block and a payload block per value, twice as many elements as offsets.
				for (int n = 0; n < 16; n++) {
					plen += (data[n] & 0xFF);
				}

				// get the data the counts add up to
				data = new byte[plen];
				stream.readFully(data);
				tmp.add(data);
			}
			values = tmp;
			stream.seek(pos);
		}

		// make the directoryentry
		DirectoryEntry ent = new DirectoryEntry(tag, fmt, len, dataOffset);

		ent.setValues(values);
		return ent;
	}
}
