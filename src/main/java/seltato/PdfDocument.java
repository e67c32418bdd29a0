package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * A PDF document read from its bytes: the header, the cross-reference tables and streams of the
 * original and of each incremental update (the newest entry of an object wins), the trailer, the
 * objects, also those in object streams, and the pages. Encrypted documents open with the empty
 * user password.
 */
public class PdfDocument
{
	/** The document bytes. */
	byte[] pdfBytes;

	/** The offset of "%PDF-": cross-reference offsets count from here. */
	private int headerOffset;

	/** The object addresses; null for a free object. */
	private HashMap<Integer, ObjectAddress> addresses = new HashMap<Integer, ObjectAddress>();

	/** The objects read so far. */
	private HashMap<Integer, PdfObject> cache = new HashMap<Integer, PdfObject>();

	/** The trailer of the newest update. */
	private PdfDictionary trailer;

	/** The offset of the newest cross-reference section. */
	private int startXref;

	private boolean encrypted;

	private ArrayList<PdfPage> pages = new ArrayList<PdfPage>();

	/** The signatures of the signed signature fields; read on first use. */
	private PdfSignature[] signatureRecords;

	/** The content type OID of the signature to be inserted, null for plain data. */
	private String contentTypeOid;

	/** The appearance of the signature to be inserted. */
	private SignatureParams signatureParams;

	/** The document with the prepared signature, null before {@link #prepareSignature}. */
	private byte[] signedBytes;

	/** Where the hex digits of the prepared signature's /Contents start, and how many there are. */
	private int contentsOffset, contentsLength;

	/**
	 * Reads a document.
	 *
	 * @param bytes the document
	 * @throws ParseException if the document cannot be read
	 * @throws ErrorCodeException if the document is encrypted in a way that cannot be opened
	 */
	public PdfDocument(byte[] bytes) throws ParseException, ErrorCodeException
	{
		pdfBytes = bytes;
		// Cross-reference offsets count from this header, which must lie within the first 1024
		// bytes.
		headerOffset = indexOf("%PDF-".getBytes(), 0);
		if (headerOffset < 0 || headerOffset > 1024)
		{
			throw new ParseException("No PDF header found", 0);
		}
		// The last startxref belongs to the newest incremental update.
		int start = lastIndexOf(Keywords.STARTXREF_KEYWORD);
		if (start < 0)
		{
			throw new ParseException("No startxref found", 0);
		}
		BitInputStream bis = new BitInputStream(bytes);
		PdfTokenizer tokenizer = new PdfTokenizer(bis);
		try
		{
			bis.seek(start + Keywords.STARTXREF_KEYWORD.length);
			tokenizer.nextToken();
			startXref = Integer.parseInt(tokenizer.tokenText);
			// The set of offsets already read stops /Prev or /XRefStm chains that loop.
			readXref(startXref, new HashSet<Integer>());
		}
		catch (IOException | NumberFormatException ex)
		{
			throw new ParseException("Cannot read the cross-reference section: " + ex, start);
		}
		PdfObject encrypt = trailer.resolve("Encrypt");
		if (encrypt instanceof PdfDictionary)
		{
			PdfObject ids = trailer.resolve("ID");
			byte[] id = null;
			if (ids instanceof ObjectArray && ((ObjectArray) ids).size() > 0)
			{
				// Only the first element of /ID takes part in opening the encryption.
				id = ((PdfObjectValue) ((ObjectArray) ids).get(0)).getBytes();
			}
			EncryptionHandler.init((PdfDictionary) encrypt, id);
			encrypted = true;
		}
		PdfObject root = trailer.resolve("Root");
		if (!(root instanceof PdfDictionary))
		{
			throw new ParseException("The PDF trailer has no /Root catalog", 0);
		}
		PdfObject pageTree = ((PdfDictionary) root).resolve("Pages");
		if (pageTree instanceof PdfDictionary)
		{
			addPages((PdfDictionary) pageTree);
		}
	}

	/**
	 * Reads a cross-reference table with its trailer, or a cross-reference stream, and those of
	 * the previous updates. Entries already read (of a newer update) are kept.
	 */
	private void readXref(int offset, HashSet<Integer> done) throws ParseException, IOException
	{
		// An offset seen before ends the recursion, so a looping chain is read once.
		if (!done.add(offset))
		{
			return;
		}
		BitInputStream bis = new BitInputStream(pdfBytes);
		bis.seek(headerOffset + offset);
		PdfTokenizer tokenizer = new PdfTokenizer(bis);
		tokenizer.nextToken();
		PdfDictionary section;
		// A table starts with the keyword xref; otherwise the offset holds a cross-reference
		// stream object.
		if (tokenizer.tokenType == -3 && tokenizer.tokenText.equals("xref"))
		{
			while (true)
			{
				tokenizer.nextToken();
				// Subsection headers, each a first object number and a count, repeat until the
				// trailer keyword.
				if (tokenizer.tokenType != -3 || tokenizer.tokenText.equals("trailer"))
				{
					break;
				}
				int first = Integer.parseInt(tokenizer.tokenText);
				tokenizer.nextToken();
				int count = Integer.parseInt(tokenizer.tokenText);
				for (int i = 0; i < count; i++)
				{
					tokenizer.nextToken();
					int address = Integer.parseInt(tokenizer.tokenText);
					tokenizer.nextToken();
					int generation = Integer.parseInt(tokenizer.tokenText);
					tokenizer.nextToken();
					// Each entry is offset, generation and n or f; a free entry is stored as null.
					// With first 5, the entry at i 2 is object 7.
					addAddress(first + i, "n".equals(tokenizer.tokenText) ? new ObjectAddress(address, generation) : null);
				}
			}
			section = (PdfDictionary) PdfObject.parse(tokenizer, bis, this, false, false, false, false);
			// Only the newest update's trailer becomes the document trailer; older ones serve only
			// for /Prev and /XRefStm.
			if (trailer == null)
			{
				trailer = section;
			}
			// In a hybrid file the /XRefStm entries are read after the table, so the table's
			// entries of this update win, and before /Prev, so they beat older updates.
			PdfObject xrefStream = section.resolve("XRefStm");
			if (xrefStream instanceof PdfNumber2)
			{
				readXref(((PdfNumber2) xrefStream).intValue(), done);
			}
		}
		else
		{
			bis.seek(headerOffset + offset);
			section = (PdfDictionary) PdfIndirectObject.parse(bis, this, false).getObject();
			readXrefStream(section);
		}
		// For a cross-reference stream, its dictionary serves as the trailer.
		if (trailer == null)
		{
			trailer = section;
		}
		PdfObject prev = section.resolve("Prev");
		if (prev instanceof PdfNumber2)
		{
			readXref(((PdfNumber2) prev).intValue(), done);
		}
	}

	/** Reads the entries of a cross-reference stream (/W field widths, /Index subsections). */
	private void readXrefStream(PdfDictionary stream) throws ParseException
	{
		byte[] data = stream.decodeStream();
		int[] w = ((ObjectArray) stream.resolve("W")).toIntArray();
		PdfObject index = stream.resolve("Index");
		int[] sections = index instanceof ObjectArray ? ((ObjectArray) index).toIntArray()
			: new int[] { 0, ((PdfNumber2) stream.resolve("Size")).intValue() };
		int pos = 0;
		for (int s = 0; s + 1 < sections.length; s += 2)
		{
			// Entries stop where the data runs out, so a short stream yields fewer entries instead
			// of reading past the end.
			for (int i = 0; i < sections[s + 1] && pos + w[0] + w[1] + w[2] <= data.length; i++)
			{
				int[] field = new int[3];
				for (int f = 0; f < 3; f++)
				{
					for (int b = 0; b < w[f]; b++)
					{
						// Fields are big-endian: with /W [1 2 1], bytes 01 00 1A 00 give type 1,
						// offset 26, generation 0.
						field[f] = (field[f] << 8) | (data[pos++] & 0xFF);
					}
				}
				// A zero-width type field makes every entry type 1.
				int type = w[0] == 0 ? 1 : field[0];
				int nr = sections[s] + i;
				if (type == 1)
				{
					addAddress(nr, new ObjectAddress(field[1], field[2]));
				}
				else if (type == 2)
				{
					// Type 2, by the PDF standard, gives the object stream's number and the index
					// within it; unknown types are ignored.
					addAddress(nr, new ObjectAddress(field[1], field[2], 0));
				}
				else if (type == 0)
				{
					addAddress(nr, null);
				}
			}
		}
	}

	private void addAddress(int nr, ObjectAddress address)
	{
		// The first address for a number wins; sections are read newest first, so later calls
		// carry older entries.
		if (!addresses.containsKey(nr))
		{
			addresses.put(nr, address);
		}
	}

	private void addPages(PdfDictionary node) throws ParseException
	{
		PdfObject kids = node.resolve("Kids");
		if (!(kids instanceof ObjectArray))
		{
			return;
		}
		for (PdfObject kid : (ObjectArray) kids)
		{
			if (kid instanceof PdfReference)
			{
				kid = getObject(kid.getObjectNumber());
			}
			if (!(kid instanceof PdfDictionary))
			{
				continue;
			}
			PdfDictionary dict = (PdfDictionary) kid;
			if (dict.isType("Pages"))
			{
				addPages(dict);
			}
			else
			{
				pages.add(new PdfPage(this, dict.getObjectNumber(), dict.getGeneration(), dict));
			}
		}
	}

	/**
	 * Returns whether the document is encrypted.
	 */
	public boolean isEncrypted()
	{
		return encrypted;
	}

	/**
	 * Returns the newest version of an object.
	 *
	 * @param nr the object number
	 * @return the object, or null if the document does not hold it
	 * @throws ParseException if the object cannot be read
	 */
	public PdfObject getObject(int nr) throws ParseException
	{
		PdfObject obj = cache.get(nr);
		ObjectAddress address = addresses.get(nr);
		// A free or unknown object yields null; a cached one is returned without being read again.
		if (obj != null || address == null)
		{
			return obj;
		}
		if (address.isCompressed())
		{
			obj = readCompressed(nr, address);
		}
		else
		{
			BitInputStream bis = new BitInputStream(pdfBytes);
			try
			{
				bis.seek(headerOffset + address.getOffset());
			}
			catch (IOException ex)
			{
				throw new ParseException("Object " + nr + " lies outside of the document: " + ex.getMessage(), 0);
			}
			// Objects read directly are parsed with decryption when the document is encrypted;
			// readCompressed parses its objects with it off.
			obj = PdfIndirectObject.parse(bis, this, encrypted).getObject();
		}
		cache.put(nr, obj);
		return obj;
	}

	/** Reads an object from an object stream (/Type /ObjStm: /N pairs of number and offset from /First). */
	private PdfObject readCompressed(int nr, ObjectAddress address) throws ParseException
	{
		PdfDictionary stream = (PdfDictionary) getObject(address.getStreamNumber());
		BitInputStream bis = new BitInputStream(stream.decodeStream());
		PdfTokenizer tokenizer = new PdfTokenizer(bis);
		int first = ((PdfNumber2) stream.resolve("First")).intValue();
		int offset = -1;
		try
		{
			// Reads the number-offset pairs up to the entry's index and keeps the offset only if
			// that pair names this object; for index 2, three pairs are read.
			for (int i = 0; i <= address.getIndex(); i++)
			{
				tokenizer.nextToken();
				int number = Integer.parseInt(tokenizer.tokenText);
				tokenizer.nextToken();
				offset = number == nr ? Integer.parseInt(tokenizer.tokenText) : -1;
			}
			if (offset < 0)
			{
				throw new ParseException("Object " + nr + " is not in object stream " + address.getStreamNumber(), 0);
			}
			// Offsets in the pairs count from /First.
			bis.seek(first + offset);
		}
		catch (IOException | NumberFormatException ex)
		{
			throw new ParseException("Cannot read object stream " + address.getStreamNumber() + ": " + ex, 0);
		}
		PdfObject obj = PdfObject.parse(new PdfTokenizer(bis), bis, this, false, false, false, false);
		// An object from an object stream gets generation 0.
		obj.setObjectId(nr, 0);
		return obj;
	}

	/**
	 * Returns the resources of the page tree's root, which pages without their own inherit.
	 */
	public PdfDictionary getResourcesDict() throws ParseException
	{
		PdfObject res = ((PdfDictionary) ((PdfDictionary) trailer.resolve("Root")).resolve("Pages")).resolve("Resources");
		return res instanceof PdfDictionary ? (PdfDictionary) res : null;
	}

	/**
	 * Forgets an object read before.
	 */
	public void removeCachedObject(int nr)
	{
		cache.remove(nr);
	}

	/**
	 * Returns the number of pages.
	 */
	public int getPageCount()
	{
		return pages.size();
	}

	/**
	 * Returns a page.
	 *
	 * @param index the page index, the first is 0
	 */
	public PdfPage getPage(int index)
	{
		return pages.get(index);
	}

	/**
	 * Returns the number of signed signature fields.
	 *
	 * @throws ParseException if a signature cannot be read
	 */
	public int getSignatureCount() throws ParseException
	{
		return getSignatureRecords().length;
	}

	/**
	 * Returns the signatures of the signature fields (/FT /Sig) of /Root /AcroForm that have a
	 * value (/V), in the order of the fields: each with its byte ranges, its CMS, its dictionary,
	 * the update whose %%EOF ends its range, whether /Perms /DocMDP names it (a certifying
	 * signature) with its /P, and the certificates and OCSP responses of the /DSS.
	 *
	 * @throws ParseException if a signature cannot be read
	 */
	public PdfSignature[] getSignatureRecords() throws ParseException
	{
		// Read once and cached; a failure resets the cache so the next call tries again.
		if (signatureRecords != null)
		{
			return signatureRecords;
		}
		PdfDictionary root = (PdfDictionary) trailer.resolve("Root");
		ArrayList<PdfDictionary> values = new ArrayList<PdfDictionary>();
		PdfObject form = root.resolve("AcroForm");
		if (form instanceof PdfDictionary)
		{
			collectSignatureValues(((PdfDictionary) form).resolve("Fields"), false, values);
		}
		PdfObject perms = root.resolve("Perms");
		PdfObject docMdp = perms instanceof PdfDictionary ? ((PdfDictionary) perms).getEntry("DocMDP") : null;
		ArrayList<X509CertImpl> dssCerts = new ArrayList<X509CertImpl>();
		try
		{
			for (byte[] cert : getDssStreams("Certs"))
			{
				dssCerts.add(new X509CertImpl(cert));
			}
			signatureRecords = new PdfSignature[values.size()];
			for (int i = 0; i < values.size(); i++)
			{
				PdfDictionary v = values.get(i);
				int[] range = ((ObjectArray) v.resolve("ByteRange")).toIntArray();
				byte[] contents = ((PdfObjectValue) v.resolve("Contents")).getBytes();
				PdfObject filter = v.resolve("SubFilter");
				String subFilter = filter instanceof PdfName ? ((PdfName) filter).getName() : null;
				PdfObject cert = v.resolve("Cert");
				if (cert instanceof ObjectArray)
				{
					cert = ((ObjectArray) cert).get(0);
				}
				PdfObject time = v.resolve("M");
				// The revision is the number of %%EOF markers that start before the end of the
				// covered range: with /ByteRange [0 100 300 50] the end is 350, and markers at 200
				// and 340 give 2.
				int end = range[2] + range[3];
				int revision = 0;
				for (int at = indexOf("%%EOF".getBytes(), 0); at >= 0 && at < end; at = indexOf("%%EOF".getBytes(), at + 1))
				{
					revision++;
				}
				// The signature certifies if /Perms /DocMDP refers to the same object number as
				// the field's value.
				boolean certify = docMdp instanceof PdfReference && ((PdfReference) docMdp).getObjectNumber() == v.getObjectNumber();
				PdfObject reference = v.resolve("Reference");
				PdfObject params = reference instanceof ObjectArray && ((ObjectArray) reference).get(0) instanceof PdfDictionary
					? ((PdfDictionary) ((ObjectArray) reference).get(0)).resolve("TransformParams") : null;
				PdfObject p = params instanceof PdfDictionary ? ((PdfDictionary) params).resolve("P") : null;
				HashSet<Integer> ids = new HashSet<Integer>();
				ids.add(v.getObjectNumber());
				// Under adbe.x509.rsa_sha1, /Contents is not parsed as a CMS structure.
				signatureRecords[i] = new PdfSignature(pdfBytes, range[0], range[1], range[2], range[3],
					"adbe.x509.rsa_sha1".equals(subFilter) ? new SignedDataParser2(null, null) : new SignedDataParser2(contents),
					contents, cert instanceof PdfObjectValue ? ((PdfObjectValue) cert).getBytes() : null,
					dssCerts.toArray(new X509CertImpl[dssCerts.size()]), getOcspResponses(), i,
					time instanceof PdfObjectValue ? parseDate(((PdfObjectValue) time).getString()) : null, subFilter,
					new PdfObjectEntry(v, ids, v.getObjectNumber()), revision, certify,
					p instanceof PdfNumber2 ? ((PdfNumber2) p).intValue() : 0);
			}
		}
		catch (IOException | RuntimeException ex)
		{
			signatureRecords = null;
			throw new ParseException("Cannot read the signatures: " + ex, 0);
		}
		return signatureRecords;
	}

	/** Adds the values of the signature fields among the fields and their /Kids; /FT is inherited. */
	private void collectSignatureValues(PdfObject fields, boolean signatureField, ArrayList<PdfDictionary> values) throws ParseException
	{
		if (!(fields instanceof ObjectArray))
		{
			return;
		}
		for (PdfObject field : (ObjectArray) fields)
		{
			if (field instanceof PdfReference)
			{
				field = getObject(field.getObjectNumber());
			}
			if (!(field instanceof PdfDictionary))
			{
				continue;
			}
			PdfDictionary dict = (PdfDictionary) field;
			PdfObject type = dict.resolve("FT");
			// A field without /FT takes the kind of its parent, so kids of a signature field count
			// as signature fields.
			boolean sig = type instanceof PdfName ? type.equalsString("Sig") : signatureField;
			PdfObject value = dict.resolve("V");
			if (sig && value instanceof PdfDictionary)
			{
				values.add((PdfDictionary) value);
			}
			collectSignatureValues(dict.resolve("Kids"), sig, values);
		}
	}

	/**
	 * Returns the OCSP responses of the document security store (/Root /DSS /OCSPs).
	 *
	 * @return the responses, or null if the document has none
	 * @throws ParseException if a response cannot be read
	 */
	public OcspResponse2[] getOcspResponses() throws ParseException
	{
		ArrayList<byte[]> streams = getDssStreams("OCSPs");
		if (streams.isEmpty())
		{
			return null;
		}
		OcspResponse2[] responses = new OcspResponse2[streams.size()];
		try
		{
			for (int i = 0; i < responses.length; i++)
			{
				responses[i] = new OcspResponse2(streams.get(i));
			}
		}
		catch (IOException ex)
		{
			throw new ParseException("Cannot read an OCSP response of the DSS: " + ex.getMessage(), 0);
		}
		return responses;
	}

	/** Returns the decoded streams of an array in /Root /DSS. */
	private ArrayList<byte[]> getDssStreams(String key) throws ParseException
	{
		ArrayList<byte[]> streams = new ArrayList<byte[]>();
		PdfObject dss = ((PdfDictionary) trailer.resolve("Root")).resolve("DSS");
		PdfObject array = dss instanceof PdfDictionary ? ((PdfDictionary) dss).resolve(key) : null;
		if (array instanceof ObjectArray)
		{
			for (PdfObject ref : (ObjectArray) array)
			{
				PdfObject stream = ref instanceof PdfReference ? getObject(ref.getObjectNumber()) : ref;
				if (stream instanceof PdfDictionary)
				{
					streams.add(((PdfDictionary) stream).decodeStream());
				}
			}
		}
		return streams;
	}

	/**
	 * Reads a PDF date, D:YYYYMMDDHHmmSSOHH'mm' (ISO 32000 7.9.4): the parts after the year may
	 * be left out; without O it is UTC.
	 */
	static Date parseDate(String text)
	{
		String s = text.startsWith("D:") ? text.substring(2) : text;
		int n = 0;
		// At most 14 digits: year, month, day, hour, minute, second.
		while (n < s.length() && n < 14 && Character.isDigit(s.charAt(n)))
		{
			n++;
		}
		if (n < 4)
		{
			return null;
		}
		// Missing parts come from the tail of the padding: with year and month only (n 6),
		// "01000000" is added for day 1 at 00:00:00.
		String t = s.substring(0, n) + "0101000000".substring(n - 4);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(4, 6)) - 1, Integer.parseInt(t.substring(6, 8)),
			Integer.parseInt(t.substring(8, 10)), Integer.parseInt(t.substring(10, 12)), Integer.parseInt(t.substring(12, 14)));
		// Apostrophes are dropped, so +05'30' reads as +0530; the offset is subtracted to reach
		// UTC, here 330 minutes. Z or no offset leaves UTC.
		String zone = s.substring(n).replace("'", "");
		if (zone.length() >= 3 && (zone.charAt(0) == '+' || zone.charAt(0) == '-'))
		{
			int minutes = Integer.parseInt(zone.substring(1, 3)) * 60 + (zone.length() >= 5 ? Integer.parseInt(zone.substring(3, 5)) : 0);
			c.add(Calendar.MINUTE, zone.charAt(0) == '+' ? -minutes : minutes);
		}
		return c.getTime();
	}

	/**
	 * Releases the objects read.
	 */
	public void clear()
	{
		for (PdfObject obj : cache.values())
		{
			if (obj instanceof PdfDictionary)
			{
				((PdfDictionary) obj).dispose(true);
			}
		}
		cache.clear();
		for (PdfPage page : pages)
		{
			page.dispose();
		}
		pages.clear();
	}

	/**
	 * Sets the content type of the signature to be inserted: a CAdES signature
	 * (ETSI.CAdES.detached) if it is set, else adbe.pkcs7.detached.
	 */
	public void setContentTypeOid(String oid)
	{
		contentTypeOid = oid;
	}

	/**
	 * Sets the appearance of the signature to be inserted, null for an invisible signature.
	 */
	public void setSignatureParams(SignatureParams params)
	{
		signatureParams = params;
	}

	/**
	 * Checks the requirements of PDF/A that concern the document as a whole: no encryption,
	 * XMP metadata that claim PDF/A, and a document ID.
	 *
	 * @param issues receives a {@link ComplianceIssue} for each requirement not met
	 * @return true if all requirements are met
	 */
	public boolean checkPdfA(java.util.Vector issues) throws ParseException
	{
		if (encrypted)
		{
			issues.add(new ComplianceIssue("PDF/A forbids encryption."));
		}
		PdfObject metadata = ((PdfDictionary) trailer.resolve("Root")).resolve("Metadata");
		boolean claimed = false;
		if (metadata instanceof PdfDictionary)
		{
			// pdfaid:part as an element or as an attribute of rdf:Description
			for (XmlNode node : XmpParser.parse(new String(((PdfDictionary) metadata).decodeStream(),
					java.nio.charset.StandardCharsets.UTF_8)).getDescendants())
			{
				claimed |= node instanceof XmlElement2 && (null != ((XmlElement2) node).getAttribute("pdfaid:part")
						|| "pdfaid".equals(((XmlElement2) node).getPrefix()) && "part".equals(((XmlElement2) node).getLocalName()));
			}
		}
		if (!claimed)
		{
			issues.add(new ComplianceIssue("The document has no XMP metadata that identify it as PDF/A."));
		}
		if (!(trailer.resolve("ID") instanceof ObjectArray))
		{
			issues.add(new ComplianceIssue("The trailer has no document ID."));
		}
		return issues.isEmpty();
	}

	/**
	 * Prepares the signature in an incremental update: a signature field with its widget on the page
	 * the signature parameters name, showing the signer's name, and a signature dictionary whose
	 * /Contents holds room for the signature and whose /ByteRange covers all else.
	 *
	 * @param size how many bytes the signature may take
	 * @param time the signing time
	 * @return the bytes the signature covers
	 */
	public byte[] prepareSignature(int size, java.util.Date time) throws ParseException, IOException
	{
		if (encrypted)
		{
			throw new ParseException("Cannot sign an encrypted PDF document", 0);
		}
		SignatureParams params = null == signatureParams ? new SignatureParams() : signatureParams;
		PdfDictionary root = (PdfDictionary) trailer.resolve("Root");
		int rootNr = ((PdfReference) trailer.getEntry("Root")).getObjectNumber();
		int pageIndex = params.getPositionParts()[0];
		// positionParts()[0] names the page counting from 0 when it is not negative, else
		// getPage() counts from 1; the result is clamped to the pages there are.
		PdfPage page = getPage(Math.min(Math.max(0, pageIndex < 0 ? params.getPage() - 1 : pageIndex), getPageCount() - 1));
		// New objects are numbered upward from the old /Size; the new trailer's /Size is one past
		// the last.
		int next = ((PdfNumber2) trailer.resolve("Size")).intValue();
		int sigNr = next++, widgetNr = next++, apNr = next++, fontNr = next++;
		byte[] image = params.getAppearanceData();
		ObjectId imageSize = null == image || 1 != FormatDetector.identify(image) ? null : PdfImageUtil.getImageInfo(image);
		// The image gets an object number only when it passes the format check, and only then is
		// written as an image XObject.
		int imageNr = null == imageSize ? 0 : next++;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(pdfBytes);
		HashMap<Integer, Integer> offsets = new HashMap<Integer, Integer>();

		// the signature dictionary, its /ByteRange and /Contents filled in later
		offsets.put(sigNr, out.size() + 1);
		String stamp = new java.text.SimpleDateFormat("yyyyMMddHHmmssZ").format(time);
		out.write(("\n" + sigNr + " 0 obj\n<</Type/Sig/Filter/Adobe.PPKLite/SubFilter/"
				+ (null == contentTypeOid ? "adbe.pkcs7.detached" : "ETSI.CAdES.detached") + "/M(D:"
				+ stamp.substring(0, 17) + "'" + stamp.substring(17) + "')").getBytes("ISO-8859-1"));
		writeText(out, "Name", params.getSignerName());
		writeText(out, "Reason", params.getReason());
		writeText(out, "Location", params.getLocation());
		writeText(out, "ContactInfo", params.getContactInfo());
		// Each placeholder has ten digits, the width of the final numbers, so they can be
		// overwritten in place without moving any byte.
		out.write("/ByteRange[0 0000000000 0000000000 0000000000]/Contents<".getBytes("ISO-8859-1"));
		// 45 is the length of the placeholder text after "[", so this is the offset of its first
		// digit.
		int byteRangeOffset = out.size() - 45;
		contentsOffset = out.size();
		// Two hex digits per byte of signature.
		contentsLength = 2 * size;
		for (int i = 0; i < contentsLength; i++)
		{
			out.write('0');
		}
		out.write(">>>\nendobj\n".getBytes("ISO-8859-1"));

		// the widget annotation, which is the signature field, and its appearance
		int[] position = params.getPositionParts();
		// An invisible signature gets a zero-size rectangle.
		int width = params.isVisible() ? params.getImageWidth() : 0;
		int height = params.isVisible() ? params.getImageHeight() : 0;
		// Position parts 1 and 2 are percentages of the page size: 10 on a page 595 wide gives x
		// 59.
		int x = page.getWidth() * position[1] / 100, y = page.getHeight() * position[2] / 100;
		PdfDictionary widget = new PdfDictionary(this);
		widget.putEntry("Type", new PdfName("/Annot"));
		widget.putEntry("Subtype", new PdfName("/Widget"));
		widget.putEntry("FT", new PdfName("/Sig"));
		widget.putEntry("T", new LiteralString(null == params.getFieldName() ? "Signature" + sigNr : params.getFieldName()));
		widget.putEntry("V", new PdfReference(sigNr, 0));
		widget.putEntry("F", new PdfNumber(132));
		widget.putEntry("Rect", new ObjectArray(x, y, x + width, y + height));
		widget.putEntry("P", new PdfReference(page.getObjectNumber(), page.getGeneration()));
		PdfDictionary appearances = new PdfDictionary(this);
		appearances.putEntry("N", new PdfReference(apNr, 0));
		widget.putEntry("AP", appearances);
		writeObject(out, offsets, widgetNr, widget);
		writeObject(out, offsets, apNr, createAppearance(params, width, height, fontNr, imageSize, imageNr));
		writeObject(out, offsets, fontNr, FontUtils.createHelveticaFont("F1", this));
		if (null != imageSize)
		{
			PdfDictionary xobject = new PdfDictionary(this, image, false);
			xobject.putEntry("Type", new PdfName("/XObject"));
			xobject.putEntry("Subtype", new PdfName("/Image"));
			xobject.putEntry("Width", new PdfNumber(imageSize.objectNumber));
			xobject.putEntry("Height", new PdfNumber(imageSize.generation));
			xobject.putEntry("ColorSpace", new PdfName(PdfImageUtil.getColorSpace(image)));
			xobject.putEntry("BitsPerComponent", new PdfNumber(8));
			xobject.putEntry("Filter", new PdfName("/DCTDecode"));
			writeObject(out, offsets, imageNr, xobject);
		}

		// the page and the catalog get the widget
		PdfDictionary pageDict = page.getPageDict().copy();
		pageDict.putEntry("Annots", appendTo(pageDict.resolve("Annots"), new PdfReference(widgetNr, 0)));
		writeObject(out, offsets, page.getObjectNumber(), pageDict);
		PdfDictionary catalog = root.copy();
		PdfObject oldForm = root.resolve("AcroForm");
		PdfDictionary form = oldForm instanceof PdfDictionary ? ((PdfDictionary) oldForm).copy() : new PdfDictionary(this);
		form.putEntry("Fields", appendTo(form.resolve("Fields"), new PdfReference(widgetNr, 0)));
		form.putEntry("SigFlags", PdfNumber.THREE);
		catalog.putEntry("AcroForm", form);
		writeObject(out, offsets, rootNr, catalog);

		// the cross-reference section and the trailer
		int xref = out.size();
		// Object 0 heads the free list; each written object gets its own one-entry subsection,
		// with offsets counted from the header.
		StringBuilder table = new StringBuilder("xref\n0 1\n0000000000 65535 f \n");
		// Sorted, so the subsections ascend.
		for (Integer nr : new java.util.TreeSet<Integer>(offsets.keySet()))
		{
			table.append(nr).append(" 1\n").append(String.format("%010d 00000 n \n", offsets.get(nr) - headerOffset));
		}
		out.write(table.append("trailer\n").toString().getBytes("ISO-8859-1"));
		PdfDictionary newTrailer = new PdfDictionary(this);
		newTrailer.putEntry("Size", new PdfNumber(next));
		for (String key : new String[] { "Root", "Info", "ID" })
		{
			if (trailer.hasKey(key))
			{
				newTrailer.putEntry(key, trailer.getEntry(key).copy());
			}
		}
		// /Prev links to the previous section, so objects not rewritten are still found.
		newTrailer.putEntry("Prev", new PdfNumber(startXref));
		newTrailer.writeTo(out);
		out.write(("\nstartxref\n" + (xref - headerOffset) + "\n%%EOF\n").getBytes("ISO-8859-1"));

		signedBytes = out.toByteArray();
		// The excluded part is "<", the hex digits and ">": with contentsOffset 1000 and size
		// 8192, the ranges are 999 bytes from 0 and all bytes from 17385 on.
		int end = contentsOffset + contentsLength + 1;
		byte[] range = String.format("0 %010d %010d %010d", contentsOffset - 1, end, signedBytes.length - end).getBytes("ISO-8859-1");
		System.arraycopy(range, 0, signedBytes, byteRangeOffset, range.length);
		// The covered bytes are the two ranges joined: the whole file less the hex digits and the
		// two brackets.
		byte[] covered = new byte[signedBytes.length - contentsLength - 2];
		System.arraycopy(signedBytes, 0, covered, 0, contentsOffset - 1);
		System.arraycopy(signedBytes, end, covered, contentsOffset - 1, signedBytes.length - end);
		return covered;
	}

	/**
	 * Puts the signature into the room that {@link #prepareSignature} left for it.
	 *
	 * @param signature the DER CMS signature
	 * @throws ParseException if no signature was prepared or the signature does not fit
	 */
	public void insertSignature(byte[] signature) throws ParseException
	{
		// A shorter signature leaves its trailing zeros as padding, still inside the excluded
		// range.
		if (null == signedBytes || 2 * signature.length > contentsLength)
		{
			throw new ParseException("The signature does not fit into the room prepared in the PDF document", contentsOffset);
		}
		byte[] hex = Hex.encode(signature).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		System.arraycopy(hex, 0, signedBytes, contentsOffset, hex.length);
	}

	/**
	 * Returns the document, signed once {@link #insertSignature} has been called.
	 */
	public byte[] getPdfBytes()
	{
		// Between prepareSignature and insertSignature this holds the update with a zero-filled
		// /Contents.
		return null == signedBytes ? pdfBytes : signedBytes;
	}

	/**
	 * Releases the objects read.
	 */
	public void close()
	{
		clear();
	}

	/** Writes a text entry of the signature dictionary, UTF-16 with BOM, unless the text is null. */
	private static void writeText(java.io.OutputStream out, String key, String text) throws IOException
	{
		if (null != text)
		{
			out.write(('/' + key).getBytes("ISO-8859-1"));
			// The byte order mark makes the hex string a UTF-16BE text string.
			new PdfHexString(("\uFEFF" + text).getBytes(java.nio.charset.StandardCharsets.UTF_16BE)).writeTo(out, false);
		}
	}

	/** Writes an indirect object of the update and records its offset. */
	private static void writeObject(java.io.ByteArrayOutputStream out, HashMap<Integer, Integer> offsets, int nr,
			PdfDictionary object) throws IOException
	{
		// The offset recorded is that of "nr 0 obj", which the table points to.
		offsets.put(nr, out.size());
		out.write((nr + " 0 obj\n").getBytes("ISO-8859-1"));
		object.writeTo(out);
		out.write("\nendobj\n".getBytes("ISO-8859-1"));
	}

	/** Returns a new array of the entries of an array, if there is one, and the object. */
	private static ObjectArray appendTo(PdfObject array, PdfObject object)
	{
		ObjectArray result = array instanceof ObjectArray ? ((ObjectArray) array).copy() : new ObjectArray();
		result.add(object);
		return result;
	}

	/**
	 * Creates the appearance of a visible signature: a border, the appearance image, if it is a JPEG
	 * image, on the left, and the signer's name and the date in Helvetica.
	 */
	private PdfDictionary createAppearance(SignatureParams params, int width, int height, int fontNr, ObjectId size,
			int imageNr) throws ParseException
	{
		PdfDictionary resources = new PdfDictionary(this);
		PdfDictionary fonts = new PdfDictionary(this);
		fonts.putEntry("F1", new PdfReference(fontNr, 0));
		resources.putEntry("Font", fonts);
		StringBuilder content = new StringBuilder();
		if (params.isDrawBorder() && width > 0)
		{
			content.append("q 0.5 w 0 0 0 RG 0.25 0.25 " + (width - 0.5) + " " + (height - 0.5) + " re S Q\n");
		}
		int textLeft = 4;
		if (null != size && width > 0)
		{
			PdfDictionary images = new PdfDictionary(this);
			images.putEntry("Im1", new PdfReference(imageNr, 0));

			resources.putEntry("XObject", images);
			// The image keeps its aspect ratio within the height less 4: in a field 50 high, a 200
			// by 100 image is 92 wide. The ObjectId carries the width as objectNumber and the
			// height as generation.
			int imageWidth = (height - 4) * size.objectNumber / Math.max(1, size.generation);
			content.append("q " + imageWidth + " 0 0 " + (height - 4) + " 2 2 cm /Im1 Do Q\n");
			textLeft += imageWidth + 2;
		}
		ArrayList<TextItem> lines = new ArrayList<TextItem>();
		int fontSize = params.getFontSize();
		if (params.isShowName() && null != params.getSignerName())
		{
			PdfTextUtils.addTextItems(params.getSignerName(), width - textLeft - 4, fontSize, "F1", lines);
		}
		if (params.isShowDate())
		{
			PdfTextUtils.addTextItems(null == params.getDateText()
					? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new java.util.Date()) : params.getDateText(),
					width - textLeft - 4, fontSize, "F1", lines);
		}
		// Text starts fontSize plus 2 below the top, with that same leading between lines.
		content.append("BT /F1 " + fontSize + " Tf " + (fontSize + 2) + " TL " + textLeft + " " + (height - fontSize - 2) + " Td\n");
		for (TextItem line : lines)
		{
			content.append("<" + PdfTextUtils.encodeText(line.getText(), null) + "> Tj T*\n");
		}
		content.append("ET\n");
		PdfDictionary form = new PdfDictionary(this, content.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), false);
		form.putEntry("Type", new PdfName("/XObject"));
		form.putEntry("Subtype", new PdfName("/Form"));
		form.putEntry("BBox", new ObjectArray(0, 0, width, height));
		form.putEntry("Resources", resources);
		return form;
	}

	private int indexOf(byte[] pattern, int from)

	{
		for (int i = from; i + pattern.length <= pdfBytes.length; i++)
		{
			if (matches(pattern, i))
			{
				return i;
			}
		}
		return -1;
	}

	private int lastIndexOf(byte[] pattern)
	{
		// Searching from the end finds the newest occurrence.
		for (int i = pdfBytes.length - pattern.length; i >= 0; i--)
		{
			if (matches(pattern, i))
			{
				return i;
			}
		}
		return -1;
	}

	private boolean matches(byte[] pattern, int at)
	{
		for (int j = 0; j < pattern.length; j++)
		{
			if (pdfBytes[at + j] != pattern[j])
			{
				return false;
			}
		}
		return true;
	}
}
