/*
 * Holds a PDF dictionary as a map from names to PDF objects, plus the bytes of a stream when one
 * follows the dictionary. The parsing constructor reads name/value pairs from the tokenizer and,
 * if asked, reads the stream from the bit stream, either by the declared Length or by scanning for
 * "endstream". Image streams with a Length are not copied; only their byte span in the document is
 * kept, and loadLazyStream copies it on first use. Reads go getStreamBytes, then
 * getDecryptedBytes, then decodeStream, which applies the filters and caches the result. setStream
 * and writeTo go the other way, compressing or encrypting and rewriting Length.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfDictionary extends PdfObject
{

private final static byte[] DICT_OPEN = "<<".getBytes (StandardCharsets.UTF_8);
private final static byte[] DICT_CLOSE = ">>".getBytes (StandardCharsets.UTF_8);
private final static byte[] SLASH = "/".getBytes (StandardCharsets.UTF_8);

/**
 * Keys are names without the leading slash; values may be references, which resolve follows one
 * level through the document.
 */
private HashMap<String, PdfObject> entries;
/**
 * Stream bytes as stored: still filtered, and encrypted when the encrypted flag is set.
 */
private byte[] rawData;
/**
 * Cache for decodeStream; setStream and dispose clear it.
 */
private byte[] decodedData;
/**
 * True when rawData or the lazy span holds encrypted bytes; writeTo and getDecryptedBytes compare
 * it with the wanted output.
 */
protected boolean encrypted;
/**
 * Set by the parsing constructor when Type is ObjStm or XRef.
 */
private boolean compressed;
private boolean lazyImage;
/**
 * Start and end positions of a lazy image's stream data within document.pdfBytes.
 */
private LongSpan lazyRange;
private PdfDocument document;


public PdfDictionary (PdfDocument pdf)
{
	this.document = pdf;
	entries = new HashMap<String, PdfObject>();
}


public PdfDictionary (PdfDocument pdf, byte[] data, boolean compress)
{
	// If setStream throws, the uncompressed data is kept as rawData, and no Length entry may have
	// been written.
	this (pdf);
	try
	{
		setStream (data, compress);
	}
	catch (ParseException ex)
	{
		Logger.logInfo ("error assigning stream content: " + ex.getMessage());
		rawData = data;
	}
}


/**
 * Creates a PDF object from a PdfTokenizer which is placed before the actual
 * object content.
 * 
 * @throws ParseException
 */
public PdfDictionary (final PdfTokenizer tokenizer, final BitInputStream bs, final PdfDocument pdf, final boolean readStream, final boolean encrypted)
		throws ParseException
{
	this (pdf);
	this.encrypted = encrypted;
	lazyImage = false;
	while (true)
	{
		try
		{
			tokenizer.nextToken();
		}
		catch (IOException ex)
		{
			Logger.logThrowable (ex);
			throw new ParseException ("Could not get the next token in dictionary: " + ex.getMessage(), 0);
		}
		// One '>' ends the entry loop; the second '>' of ">>" is checked right after the loop.
		if (tokenizer.tokenType == '>')
		{
			break;
		}
		tokenizer.pushBack();
		// The key is pushed back and parsed as a full object so that a non-name key can be
		// reported with its class.
		PdfObject pdfobj = PdfObject.parse (tokenizer, bs, pdf, false, false, false, encrypted);
		if ( !(pdfobj instanceof PdfName))
		{
			// A nonzero error offset is used only when a Contents entry already read is not a hex
			// string.
			int errorCode = 0;
			if (entries.get ("Contents") != null && ! (entries.get ("Contents") instanceof PdfHexString))
			{
				errorCode = 23000;
			}
			throw new ParseException ("Name in dictionary is not of type name, but " + pdfobj.getClass().getName(), errorCode);
		}
		String key = ( (PdfName) pdfobj).getName();
		// The values of O, OE, U and UE are parsed as raw strings, so they are not decrypted.
		boolean rawStrings = (key.equals ("O") || key.equals ("OE") || key.equals ("U") || key.equals ("UE"));
		PdfObject value = PdfObject.parse (tokenizer, bs, pdf, false, false, rawStrings, encrypted);
		entries.put (key, value);
	}
	try
	{
		tokenizer.nextToken();
	}
	catch (IOException ex)
	{
		Logger.logThrowable (ex);
		throw new ParseException ("Could not get the second '>' in dictionary: " + ex.getMessage(), 0);
	}
	if (tokenizer.tokenType != '>')
	{
		throw new ParseException ("PDF tokenizer found type " + tokenizer.tokenType + " instead of the the second '>' in dictionary.", 0);
	}
	// check if it is a compressed object
	IndirectObject type = resolve ("Type");
	if (type != null && type instanceof PdfName)
	{
		if (type.equalsString ("ObjStm") || type.equalsString ("XRef"))
		{
			compressed = true;
		}
	}
	IndirectObject subtype = resolve ("Subtype");
	// An image with a Length gets lazy handling: its data is skipped and only its byte span is
	// recorded.
	if (subtype != null && subtype.equalsString ("Image"))
	{
		if (getEntry ("Length") != null)
		{
			lazyImage = true;
			lazyRange = new LongSpan();
		}
	}
	// Without readStream the constructor stops right after ">>", leaving the bit stream there.
	if ( !readStream)
	{
		return;
	}
	boolean foundStream = false;
	try
	{
		boolean isStream = false;
		while (true)
		{
			// The mark is set again before each byte, so a later reset goes back to the first byte
			// that is not blank.
			bs.mark (1);
			int read = bs.read();
			if (read == 's')
			{
				isStream = true;
				break;
			}
			else if (read < 0 || read > 32)
			{
				// Any byte above 32, or the end of input, ends the search; bytes up to 32 count as
				// blanks.
				break;
			}
		}
		if (isStream)
		{
			if ('t' == bs.read())
			{
				if ('r' == bs.read())
				{
					if ('e' == bs.read())
					{
						if ('a' == bs.read())
						{
							if ('m' == bs.read())
							{
								// After "stream" one CRLF or one LF is consumed; a lone CR, or any
								// other byte, is left in place by the reset and becomes part of
								// the data.
								bs.mark (2);
								int r = bs.read();
								if (r == '\r')
								{
									if (bs.read() != '\n')
									{
										bs.reset();
									}
								}
								else if (r != '\n')
								{
									bs.reset();
								}
								// Stream confirmed
								foundStream = true;
								if (lazyImage)
								{
									lazyRange.setStart (bs.getAbsolutePosition());
								}
							}
						}
					}
				}
			}
		}
	}
	catch (Exception e)
	{
		Logger.logThrowable (e);
		throw new ParseException ("Could not read the stream token after dictionary: " + e.getMessage(), 0);
	}
	if (foundStream)
	{
		// now, read the stream
		IndirectObject lengthObj = entries.get ("Length");
		if (null == lengthObj)
		{
			throw new ParseException ("There is no Length entry in dictionary for streamlength.", 0);
		}
		PdfNumber len;
		if (lengthObj instanceof PdfReference)
		{
			// A referenced Length is fetched from the document; a null result gives a length of 0.
			len = (PdfNumber) document.getObject ( ( (PdfReference) lengthObj).getObjectNumber());
		}
		else
		{
			len = (PdfNumber) lengthObj;
		}
		boolean brokenLength = false;
		int length = len == null ? 0 : len.intValue();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// read the stream
			byte[] endstream = new byte[] { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };
			int count = 0;
			int pointer = 0;
			// The declared length is unusable when it is negative or longer than the bytes left;
			// then the data is found by scanning for "endstream".
			boolean equals = (length < 0 || bs.getLength() - bs.getPosition() < length);
			if ( !equals)
			{
				byte[] stream;
				if (lazyImage)
				{
					// A lazy image is skipped rather than read; its span ends at the declared
					// length.
					bs.seek (bs.getPosition() + length);
					lazyRange.setEnd (bs.getAbsolutePosition());
				}
				else
				{
					stream = new byte[length];
					bs.read (stream);
					baos.write (stream);
					count += length;
					stream = null;
				}
				// the declared length fits into the document: the data has been taken,
				// now mark the stream so that it can be reset at the found 'endstream'
				bs.mark (endstream.length);
			}
			// Scan for "endstream": a partial match that breaks off writes its matched prefix to
			// baos, and the mark moves past each mismatch. The full match resets to that mark, so
			// the tokenizer later reads "endstream" itself.
			boolean everfound = false;
			boolean pullback = false;
			// search for 'endstream'
			while ( !pullback)
			{
				int read = bs.read();
				if (read < 0)
				{
					throw new ParseException ("Found no endstream", 0);
				}
				byte b = (byte) read;
				if (b == endstream[pointer])
				{
					everfound = true;
					pointer++;
					if (pointer == endstream.length)
					{
						bs.reset();
						pullback = true;
					}
				}
				else
				{
					if (everfound)
					{
						baos.write (endstream, 0, pointer);
						everfound = false;
					}
					pointer = 0;
					bs.mark (endstream.length);
				}
				// count includes every scanned byte, also the nine of "endstream", plus the
				// declared length when that was read.
				count++;
			}
			byte[] endbyte = null;
			if (equals)
			{
				// cut out the 'endstream' we found with the search
				length = count - endstream.length;
				if (lazyImage == false)
				{
					bs.mark (0);
					bs.seek (bs.getAbsolutePosition() - count + endstream.length);
					// get the correct stream
					endbyte = new byte[length];
					bs.readFully (endbyte);
					bs.reset();
					// cut right-appended blanks
					while (endbyte[length - 1] == '\n' || endbyte[length - 1] == '\r')
					{
						length--;
					}
					// put it back in the stream
					baos.reset();
					baos.write (endbyte);
					endbyte = null;
				}
				else
					lazyRange.setEnd (bs.getAbsolutePosition());
			}
		}
		catch (Exception e)
		{
			Logger.logThrowable (e);
			throw new ParseException ("Could not read stream data, len=" + length + ": " + e.getMessage(), 0);
		}
		// store the stream
		if ( !lazyImage)
		{
			rawData = baos.toByteArray();
			// baos can hold more than length, either from scan prefixes or from newlines cut
			// above. The copy keeps only the first length bytes, but only when length is above 1.
			if (rawData.length > length && length > 1)
			{
				byte[] temp = rawData;
				rawData = new byte[length];
				System.arraycopy (temp, 0, rawData, 0, length);
			}
		}
		baos = null;
		try
		{
			tokenizer.nextToken();
		}
		catch (IOException ex)
		{
			Logger.logThrowable (ex);
			throw new ParseException ("Could not get the endstream: " + ex.getMessage(), 0);
		}
		// -3 marks a word token
		if (tokenizer.tokenType != -3)
		{
			throw new ParseException ("endstream is of type pdfObjTokenizer.ttype", 0);
		}
		if (tokenizer.tokenText.equals ("endstream") || (brokenLength && tokenizer.tokenText.equals ("ndstream")))
		{
		} // ok
		else
		{
			throw new ParseException ("Found \"" + tokenizer.tokenText + "\" instead of endstream.", 0);
		}
	} // stream == 's'
	// if this dictionary is not a stream, just reset the stream
	if (rawData == null && !lazyImage)
	{
		try
		{
			bs.reset();
		}
		catch (Exception e)
		{
			throw new ParseException ("Stream.reset() failed in PDF dict.", 0);
		}
	}
	else if (foundStream == false && lazyImage)
	{
		lazyImage = false;
		try
		{
			bs.reset();
		}
		catch (Exception e)
		{
			throw new ParseException ("Stream.reset() failed in PDF dict.", 0);
		}
	}
}


/**
 * Each value is turned into text with its own toString; references are not resolved.
 */
public Map<String, String> asStringMap()
{
	HashMap<String, String> dict = new HashMap<String, String>();
	if (entries != null)
	{
		for (Iterator<String> iter = keyIterator(); iter.hasNext();)
		{
			String key = iter.next();
			IndirectObject value = entries.get (key);
			dict.put (key, value.toString());
		}
	}
	return dict;
}


public PdfObject getEntry (String name)
{
	return (entries.get (name));
}


/**
 * Returns a copy, so the dictionary can be changed while the list is walked.
 */
public List<String> keys()
{
	return new ArrayList<String>(entries.keySet());
}


/**
 * A reference is followed once; if the target is a reference too, it is returned as is.
 */
public PdfObject resolve (String name) throws ParseException
{
	// auto-resolving references
	PdfObject result = getEntry (name);
	if (result instanceof PdfReference)
	{
		result = document.getObject ( ( (PdfReference) result).getObjectNumber());
	}
	return result;
}


/**
 * Removes and returns the entry.
 */
public PdfObject removeEntry (String entry)
{
	return (entries.remove (entry));
}


public int entryCount()
{
	return (entries.size());
}


/**
 * Live iterator over the map; changing the dictionary while iterating is not allowed by HashMap.
 */
public Iterator<String> keyIterator()
{
	return entries.keySet().iterator();
}


/**
 * Equal when both have the same entry count, equal values for each key and equal raw stream bytes;
 * decoded data and flags are not compared.
 */
@Override
public boolean equals (final Object object)
{
	if (object == this)
	{
		return true;
	}
	if (object instanceof PdfDictionary)
	{
		PdfDictionary pdf = ( (PdfDictionary) object);
		if (pdf.entryCount() != entryCount())
		{
			return false;
		}
		for (Iterator<String> i = pdf.keyIterator(); i.hasNext();)
		{
			String key = i.next();
			IndirectObject refob = pdf.getEntry (key);
			if ( !refob.equals (getEntry (key)))
			{
				return false;
			}
		}
		if ( !ArrayUtil.areEqual (pdf.rawData, rawData))
		{
			return false;
		}
		return true;
	}
	return false;
}


@Override
public int hashCode()
{
	return super.hashCode();
}


/**
 * Puts an entry into the dictionary and returns the old entry if there was one, else
 * null.
 * 
 * @param name name of the entry
 * @param object value for this entry
 * @return old value, if set
 */
public PdfObject putEntry (String name, PdfObject object)
{
	// references are stored as they are; other objects take over the object id of this dictionary
	if ( (object instanceof PdfReference) || !(object instanceof PdfObject))
	{
	}
	else
	{
		object.setObjectId (getObjectNumber(), getGeneration());
	}
	return entries.put (name, object);
}


public boolean hasKey (String key)
{
	return getEntry (key) != null;
}


/**
 * The result depends on the stored entry's equals accepting the given value type, such as the
 * String passed by isType.
 */
public boolean entryEquals (String name, Object value)
{
	if (value == null)
	{
		return false;
	}
	IndirectObject entry = getEntry (name);
	if (entry == null)
	{
		return false;
	}
	return entry.equals (value);
}


public boolean isType (String typeName)
{
	return entryEquals ("Type", typeName);
}


public boolean hasStreamData()
{
	return (lazyImage && lazyRange != null) || (rawData != null);
}


/**
 * Copies the span out of the document's bytes into rawData and drops the span, so later calls go
 * through rawData; lazyImage itself stays true.
 */
public void loadLazyStream()
{
	if (lazyImage && lazyRange != null)
	{
		rawData = new byte[lazyRange.length()];
		System.arraycopy (document.pdfBytes, (int) lazyRange.getStart(), rawData, 0, rawData.length);
		lazyRange = null;
	}
}


public byte[] getStreamBytes()
{
	loadLazyStream();
	return (rawData);
}


/**
 * Gives the span length for an unloaded lazy image, so the bytes are not copied just to be
 * measured.
 */
public int getStreamLength()
{
	if (lazyImage && lazyRange != null)
	{
		return lazyRange.length();
	}
	return rawData == null ? 0 : rawData.length;
}


/**
 * Entries are copied with their own copy method and stream bytes are duplicated. decodedData and
 * the compressed flag are not carried over, and the final setObjectId also stamps every copied
 * entry.
 */
@Override
public PdfDictionary copy()
{
	PdfDictionary result = new PdfDictionary (document);
	for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();)
	{
		String key = i.next();
		PdfObject value = entries.get (key);
		result.entries.put (key, value.copy());
	}
	if (rawData != null)
	{
		byte[] data = new byte[rawData.length];
		System.arraycopy (rawData, 0, data, 0, data.length);
		result.rawData = data;
		result.encrypted = encrypted;
	}
	if (lazyImage && lazyRange != null)
	{
		result.lazyImage = true;
		result.lazyRange = new LongSpan (lazyRange.getStart(), lazyRange.getEnd());
		result.encrypted = encrypted;
	}
	result.document = document;
	result.setObjectId (objectNumber, generation);
	return result;
}


/**
 * Returns null when the document reports no encryption, unless the plain-metadata case applies.
 * For a lazy image the span is loaded, and the lazy state is cleared, but rawData keeps the
 * encrypted bytes.
 */
private final byte[] decryptIfNeeded() throws ParseException
{
	byte[] data = null;
	// metadata streams may be stored unencrypted
	if (EncryptionHandler.metadataPlain == true && isType ("Metadata") == true)
	{
		data = getStreamBytes();
	}
	else
	{
		if (lazyImage && document != null && document.isEncrypted())
		{
			// encrypted image but not loaded into memory, so we need to load and decrypt
			data = EncryptionHandler.decrypt (getStreamBytes(), getObjectNumber(), getGeneration());
			lazyRange = null;
			lazyImage = false;
		}
		else if (rawData != null && document != null && document.isEncrypted())
		{
			// data is in memory
			data = EncryptionHandler.decrypt (rawData, getObjectNumber(), getGeneration());
		}
	}
	return data;
}


public byte[] getDecryptedBytes() throws ParseException
{
	// decrypt
	byte[] data = null;
	// Only streams flagged as encrypted go through decryption; others return the stored bytes
	// unchanged.
	if (encrypted == true)
	{
		data = decryptIfNeeded();
	}
	else
	{
		data = getStreamBytes();
	}
	return data;
}


/**
 * Returns the stream of this object.
 * If the stream is encrypted, it is decrypted. If the stream is filtered, it gets decoded using the filter.
 * 
 * @return the stream.
 */
public byte[] decodeStream() throws ParseException
{
	// Null or empty data is not cached, so such calls repeat the decryption step each time.
	if (decodedData != null)
	{
		return decodedData;
	}
	byte[] data = getDecryptedBytes();
	if (data == null || data.length < 1)
	{
		return null;
	}
	{
		// decode
		IndirectObject filter = resolve ("Filter");
		if (null != filter)
		{
			// filters are applied from left to right
			String[] filt;
			// Filter may be one name or an array of names; each array element is cast to PdfName.
			if (filter instanceof PdfName)
			{
				filt = new String[1];
				filt[0] = ( (PdfName) filter).getName();
			}
			else if (filter instanceof ObjectArray)
			{
				ObjectArray filters = (ObjectArray) filter;
				filt = new String[filters.size()];
				for (int i = 0; i < filters.size(); i++)
				{
					filt[i] = ( (PdfName) filters.get (i)).getName();
				}
			}
			else
			{
				 throw new ParseException ("Filter of PDF object is of type " + filter.getClass().getName(), 0);
			}
			String type = null;
			try
			{
				// DP is read when DecodeParms is absent. Parameters are used only if they are a
				// dictionary and only for FlateDecode, so several filters share the same single
				// dictionary.
				IndirectObject decodeParms = resolve ("DecodeParms");
				if (decodeParms == null)
					decodeParms = resolve ("DP");
				PdfDictionary decodeParmsDict = null;
				if (decodeParms != null && decodeParms instanceof PdfDictionary)
					decodeParmsDict = (PdfDictionary) decodeParms;
				for (int i = 0; i < filt.length; i++)
				{
					// type holds the filter being applied so that the error message can name it.
					type = filt[i];
					if (type.equals ("FlateDecode")
							&& data[0] == '\r') // some PDFs start flate on a new line with a carriage return
					{
						byte[] temp = new byte[data.length - 1];
						System.arraycopy (data, 1, temp, 0, temp.length);
						data = temp;
					}
					if (type.equals ("FlateDecode") && decodeParmsDict != null)
						data = PdfFilters.decodeFlateWithParams (data, decodeParmsDict);
					else
						data = PdfFilters.decodeFilter (data, type);
				}
			}
			catch (Exception e)
			{
				Logger.logThrowable (e, "Error decoding object " + getObjectNumber() + " " + getGeneration()
							+ " obj using " + type);
				throw new ParseException ("Error decoding object " + getObjectNumber() + " " + getGeneration()
							+ " obj using " + type + ": " + e.getMessage(), 0);
			}
		}
	}
	decodedData = data;
	return decodedData;
}


/**
 * Unlike putEntry, every entry takes the new id here, references included.
 */
@Override
public void setObjectId (int number, int gen)
{
	super.setObjectId (number, gen);
	for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();)
	{
		String key = i.next();
		entries.get (key).setObjectId (number, gen);
	}
}


public void setStream (byte[] data) throws ParseException
{
	setStream (data, true);
}


public void setStream (byte[] data, boolean compress) throws ParseException
{
	setStream (data, compress, false);
}


/**
 * Set 'data' as stream content.
 * 
 * @param data the uncompressed raw data
 * @param compress compress the stream
 * @param encrypt encrypt the stream.
 */
public void setStream (byte[] data, boolean compress, boolean encrypt) throws ParseException
{
	if (data == null)
	{
		return;
	}
	// The data is compressed first, then encrypted, so reading decrypts before inflating.
	if (compress == true)
	{
		// compress
		rawData = FlateCompressor.compress (data);
		putEntry ("Filter", new PdfName ("/FlateDecode"));
	}
	else
	{
		rawData = data;
	}
	encrypted = encrypt;
	if (encrypt)
	{
		rawData = EncryptionHandler.encrypt (rawData, getObjectNumber(), getGeneration(), false);
	}
	decodedData = null;
	// and set the length in the dictionary
	IndirectObject lengthob = entries.get ("Length");
	// A Length stored as a reference is replaced, so its cached target object is removed from the
	// document.
	if (null != lengthob && lengthob instanceof PdfReference)
	{
		// the old reference gets overwritten, so the referenced object is removed
		document.removeCachedObject ( ( (PdfReference) lengthob).getObjectNumber());
	}
	// overwrite with the new value
	putEntry ("Length", new PdfNumber (rawData.length));
}


public void writeTo (OutputStream os) throws IOException
{
	writeTo (os, false);
}


@Override
public void writeTo (OutputStream os, boolean encrypt) throws IOException
{
	// The lazy span is loaded first, so a lazy image is written with its bytes.
	if (lazyImage && lazyRange != null)
	{
		loadLazyStream();
	}
	byte[] data = rawData;
	boolean fixlength = false;
	// Data is converted only when the wanted output differs from how it is stored; otherwise
	// rawData is written unchanged.
	if (encrypt && encrypted == false)
	{
		// encrypt
		try
		{
			data = EncryptionHandler.encrypt (data, getObjectNumber(), getGeneration(), false);
			fixlength = true;
		}
		catch (ParseException ex)
		{
			throw new IOException ("Streamcontent could not be encrypted: " + ex.getMessage(), ex);
		}
	}
	else if (encrypt == false && encrypted == true)
	{
		// decrypt
		try
		{
			data = getDecryptedBytes();
			fixlength = true;
		}
		catch (ParseException ex)
		{
			throw new IOException ("Streamcontent could not be decrypted: " + ex.getMessage(), ex);
		}
	}
	os.write (DICT_OPEN);
	for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();)
	{
		String key = i.next();
		PdfObject pdfobj = entries.get (key);
		// check for stream and fix the length
		if (fixlength && key.equals ("Length") && data != null)
		{
			pdfobj = new PdfNumber (data.length);
		}
		os.write (SLASH);
		os.write (key.getBytes (StandardCharsets.UTF_8));
		// Some values need a space after the key; others, such as those starting with a delimiter,
		// can follow it directly.
		if (pdfobj.needsSpace())
		{
			os.write (32);
		}
		pdfobj.writeTo (os, encrypt);
	}
	os.write (DICT_CLOSE);
	// A null result, for example from failed decryption, writes the dictionary without a stream.
	if (null != data)
	{
		os.write ("\nstream\n".getBytes (StandardCharsets.UTF_8));
		os.write (data);
		os.write ("\nendstream".getBytes (StandardCharsets.UTF_8));
	}
}


@Override
public String toString()
{
	String s = asStringMap().toString();
	// sc shows whether stream bytes are loaded; len is -1 when there are none, even for an
	// unloaded lazy image.
	return getObjectNumber() + " " + getGeneration() + " " + s + " sc=" +
			(rawData != null) + " len=" + (rawData == null ? -1 : rawData.length);
}


/**
 * Returns the object number and generation, for messages.
 */
public String getObjectId()
{
	return getObjectNumber() + " " + getGeneration();
}


public String toShortString (boolean collapse)
{
	if (collapse)
	{
		return getObjectNumber() + " " + getGeneration() + " obj";
	}
	else
	{
		return toString();
	}
}


/**
 * After a recursive dispose the entry map is null, so methods that read entries fail and only
 * asStringMap checks for it. Nested arrays are cleared, not disposed.
 */
final void dispose (boolean recursive)
{
	document = null;
	rawData = null;
	decodedData = null;
	if (recursive && entries != null)
	{
		for (IndirectObject obj: entries.values())
		{
			if (obj instanceof PdfDictionary)
			{
				( (PdfDictionary) obj).dispose (recursive);
			}
			else if (obj instanceof ObjectArray)
			{
				( (ObjectArray) obj).clear();
			}
		}
		entries.clear();
		entries = null;
	}
}

}
