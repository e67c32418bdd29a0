package seltato;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * represents a font inside a PDF document
 * <p/>
 * Enthaltene Einheiten: Datenstrukturen: - String baseFontName - int
 * encodingType - glyphNames (Zuordnung von Code auf Glyph-Namen) - widths
 * (Breiten der Zeichen) - toUnicodeCMap (Zuordnung von CID auf Unicode oder
 * Textzeichen) - fontDict (Font - Dictionary) - fontDescriptor (Font
 * Descriptor) - encodingDict (Font Encoding Dictionary) - embeddedFont,
 * fontFileBytes (optional: falls font eingebettet ist)
 * 
 */
public class PdfFont implements PdfFontSource 
{
	 /** the render context */
	 private static FontRenderContext renderContext = new FontRenderContext(null, 
             true, true);
	 
	/** font name */
	private String baseFontName;
	/** font name (includes + if subset) */
	private String rawFontName;
	/** base encoding */
	private int encodingType;

	/** the glyph names (from the Differences of the encoding, can also be null) */
	private String[] glyphNames;
	/** the glyph shapes (can also be null) */
	private HashMap<Integer,  Shape> glyphShapes = null;
	
	/** table of character processor streams (type 3) */
	private HashMap<String, byte[]> charProcs;
	/** font type constant */
	private int fontType = 2;

	/** dictionary with font descriptor */
	private PdfDictionary fontDescriptor;
	/** dictionary with encoding */
	private PdfDictionary encodingDict;

	/**
	 * String array that maps from char code to unicode, filled from the
	 * cidrange entries of an encoding CMap.
	 */
	private String[] unicodeMap;
	/**
	 * an integer array that is filled with the CIDs from the cidchar entries
	 * of an encoding CMap.
	 */
	private int[] cidCharMap;

 
	/** additional font info */
	private PdfDictionary fontDict;

	/** a flag for the symbolic flag of the font descriptor */
	private boolean symbolicFlag;
 

	/** the default glyph width (DW of CID fonts) */
	private float defaultWidth = 1.0f;

	/**
	 * missing glyph width. The field may be -1 if
	 * not present in font descriptor.
	 */
	private float missingWidth = -1;

	/** Font file bytes (embedded font programs) */
	private byte[] fontFileBytes;

	/** Name of font dictionary key for embedded font (FontFile, FontFile2, etc.) */
	private String fontFileKey;
 
	/**
	 * the stream bytes of the CIDToGIDMap of a CIDFontType2 font.
	 */
	private byte[] cidToGidMap;

	/**
	 * the CMap for mapping character codes to unicode (ToUnicode entry).
	 */
	private ToUnicodeCMap toUnicodeCMap;

 
   /** AWT font used for this font */
   private Font awtFont;
   
   /**
    * The default matrix scales glyph units by 0.001, that is 1000 units per text space unit.
    */
   private float[] fontMatrix =
	   {0.001f, 0f, 0f ,0.001f, 0f, 0f};
	   
	  /** an array of float widths */
  private float widths[];
  
  /** Embedded font failed to parse. Do not try again. */
   private boolean embeddedFailed = false;
   
   /** embedded font info */
   private FontProgram embeddedFont;
  
   /**
    * glyph areas
    */
   protected HashMap<Integer, Area> glyphOutlines;

   /**
    * further glyph areas
    */
   protected HashMap<Integer, Area> glyphOutlineCache;
  
   
	 PdfFont() 
	 {
		// default font
		this.baseFontName = "Lucida Sans";
		createAwtFont(this.baseFontName,Font.BOLD);
		this.glyphOutlines = new HashMap(256);
		this.glyphOutlineCache = new HashMap(256);
	 }
 
	 /**
	  * reads the font from its dictionary
	  * 
	  * @param document the document
	  * @param fontDict the font dictionary
	  * @throws ParseException if there are unexpected structures inside the font
	  */
	 public PdfFont(PdfDocument document, PdfDictionary fontDict) throws ParseException 
	 {
		// The default constructor prepares the fallback AWT font and the outline maps before
		// anything is read.
		this();
		this.fontDict = fontDict;
 
		// The order matters. loadBaseFont sets fontType and possibly fontMatrix. readCharProcs
		// only acts when fontType is 3, and readWidths scales by fontMatrix, so both must run
		// after it.
		loadBaseFont(document);
		
		readCharProcs();
 
		readWidths(document);
		
		// A ToUnicode failure is logged and the font is still usable, just without toUnicodeCMap.
		try {
			readToUnicode(document);
		} 
		catch (Exception ex) 
		{
			Logger.logNotice("Cannot parse unicode map of font " + this.baseFontName + " from dictionary object "
					 		+ fontDict.getObjectId());
			 Logger.logThrowable(ex);
		}

	}
	
	/**
	 * loads the base font of the pdf document in a format that java can use it
	 * 
	 * @throws ParseException
	 *             if there are unexpected structures inside the font
	 */
	private final void loadBaseFont(PdfDocument document) throws ParseException 
	{
		PdfObject o = this.fontDict.resolve("BaseFont");

		// get font name
		String name;
		if (o == null) 
		{
			PdfName fontName = (PdfName) this.fontDict.getEntry("FontName");
			name = fontName == null ? null : fontName.getName();
			} 
		else 
		{
			if (o instanceof PdfName) 
				name = ((PdfName) o).getName();
			else 
				name = ((PdfObjectValue) o).getString();
		}
		if (name != null) 
		{
			this.rawFontName = name;
			// cut 6 character prefix if font name is a temporary subset
			int pos = this.rawFontName.indexOf("+");
			// A subset name carries a six-character tag followed by '+', for example
			// "ABCDEF+Arial" becomes "Arial". A '+' at any other position keeps the whole name.
			if (pos == 6) 
				this.baseFontName = this.rawFontName.substring(pos + 1);
			else 
				this.baseFontName = this.rawFontName;
		} 
		else 
		{
			// String.valueOf yields "null" when no Name entry exists either.
			this.baseFontName = String.valueOf(this.fontDict.getEntry("Name"));
		}

		// Escaped spaces are removed, not turned into spaces, so "Arial#20Bold" becomes
		// "ArialBold".
		if (this.baseFontName.indexOf("#20") > -1) 
			this.baseFontName = baseFontName.replaceAll("#20", "");

		// The encoding code stays 1 unless a recognised name is found. The codes are 2 for
		// WinAnsi, 0 for MacRoman and 7 for Identity-H/V.
		this.encodingType = 1;

		// ----------------------------------------------------------------------------
		
		o = fontDict.resolve("Encoding");
		if (o != null) 
		{
			if (o instanceof PdfName) 
			{
				PdfName encoding = (PdfName) o;
				this.encodingDict = new PdfDictionary(document);
				this.encodingDict.putEntry("Name", encoding);

				String encN = encoding.getName();
				if (encN != null) 
				{
					if (encN.equals("WinAnsiEncoding")) 
						this.encodingType = 2;
					else if (encN.equals("MacRomanEncoding")) 
						this.encodingType = 0;
					else if (encN.equals("Identity-H") || encN.equals("Identity-V")) 
						this.encodingType = 7;
				}
			} 
			else if (o instanceof PdfDictionary) 
			{
				this.encodingDict = (PdfDictionary) o;
				PdfObject oo = encodingDict.getEntry("BaseEncoding");
				if (oo != null && oo instanceof PdfName) 
				{
					String encN = ((PdfName) oo).getName();
					// Identity names are not recognised for BaseEncoding, so only WinAnsi and
					// MacRoman change the code here.
					if (encN.equals("WinAnsiEncoding")) 
						this.encodingType = 2;
					if (encN.equals("MacRomanEncoding"))
						this.encodingType = 0;
				}
			}
		}

		// Handle differences between glyph names and character codes
		if (this.encodingDict != null) 
		{
			// If Differences are there, read the character code / glyph name
			// information

			if (this.encodingDict.getEntry("Differences") != null) 
				readDifferences(document);

			// If dictionary is a CMap, read character code / CID information
			PdfObject rt = this.encodingDict.resolve("Type");
			// An encoding stream of Type CMap fills unicodeMap and cidCharMap. These stay null
			// otherwise, which hasUnicodeMap reports.
			if (rt != null && rt.equalsString("CMap")) 
			{
				PdfDictionary cmap = this.encodingDict;
				byte[] data = cmap.decodeStream();
				parseCMap(data);
			}
		} 
		else 
		{
			// No encoding given: assume Identity-H if CIDToGIDMap is Identity
			PdfObject c2g = this.fontDict.resolve("CIDToGIDMap");
			// With no Encoding, an Identity CIDToGIDMap is taken to mean two-byte identity codes,
			// and a name-only encoding dictionary is built for it.
			if (c2g instanceof PdfName && c2g.equalsString("Identity")) 
			{
				Logger.logWarning("Font " + this.getBaseFontName()
						+ " does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
				this.encodingDict = new PdfDictionary(document);
				this.encodingDict.putEntry("Name", new PdfName("/Identity-H"));
				this.encodingType = 7;
			}
		}
		// Is it CID font? If so, read CID information
		readCidFontInfo(this.fontDict);

		// get font descriptor via FontDescriptor entry
		PdfDictionary useForFontDescriptor = this.fontDict;
		o = fontDict.resolve("FontDescriptor");
		if (o != null) 
		{
			if (o instanceof PdfDictionary) 
				fontDescriptor = (PdfDictionary) o;
			else 
				throw new ParseException("Unknown object for FontDescriptor: " + o.getClass().getName(), 0);
		} 
		else {
			// Check, if we have a CIDFontType2 or CIDFontType0 definition
			// get to the real font
			o = this.fontDict.resolve("DescendantFonts");
			if (o != null) 
			{
				if (o instanceof ObjectArray) 
				{
					ObjectArray descendantFonts = (ObjectArray) o;
					// take the font definitions from the array entries
					for (int n = 0; n < descendantFonts.size(); n++) 
					{
						PdfObject e = descendantFonts.get(n);
						if (e instanceof PdfReference) 
						{
							// Only a dictionary entry replaces useForFontDescriptor. When several
							// descendants carry a FontDescriptor, the last one wins and its
							// Subtype decides fontType below.
							e = document.getObject(((PdfReference) e).getObjectNumber());
						}
						if (e instanceof PdfDictionary) 
						{
							useForFontDescriptor = (PdfDictionary) e;
							// Each descendant may override the fontType and cidToGidMap set from
							// the top-level dictionary.
							readCidFontInfo(useForFontDescriptor);
							o = useForFontDescriptor.resolve("FontDescriptor");
							if (o != null) 
							{
								if (o instanceof PdfDictionary) 
									fontDescriptor = (PdfDictionary) o;
								else 
									throw new ParseException("Unknown object for FontDescriptor: " + o.getClass().getName(), 0);
							}
						}
					}
				} 
				else 
					throw new ParseException("Unknown object for DescendantFonts: " + o.getClass().getName(), 0);
			}
		}

		// The font is rebuilt now that the real name is known, replacing the default from the
		// no-argument constructor.
		createAwtFont(baseFontName, Font.BOLD);

		if (fontDescriptor != null) 
		{
			PdfObject o2;
			// get flags
			o2 = fontDescriptor.getEntry("Flags");
			if (o2 != null && o2 instanceof PdfNumber) 
			{
				int flags = ((PdfNumber) o2).intValue();
				// get bit 3 (Symbolic)
				this.symbolicFlag = false;
				// Bit 3 of the flags has the value 4.
				if ((flags & 4) == 4) 
					this.symbolicFlag = true;
			}
			
			// a negative italic angle makes the font italic
			PdfObject italicAngle = fontDescriptor.getEntry("ItalicAngle");
			// A negative ItalicAngle adds italic on top of any style taken from the name.
			if (italicAngle instanceof PdfNumber2 && ((PdfNumber2) italicAngle).doubleValue() < 0) {
				applyStyle(Font.ITALIC);
			}

			// The type comes from the Subtype of the dictionary that owned the descriptor. A
			// Subtype on the embedded stream below, such as Type1C in FontFile3, replaces it.
			fontType = fontTypeOf((PdfName) useForFontDescriptor.getEntry("Subtype"));
			PdfDictionary fontFile = null;
			// Only one font file is used, checked in the order FontFile, FontFile2, FontFile3.
			if (fontDescriptor.getEntry("FontFile") != null)
			{
				fontFileKey = "FontFile";
			} 
			else 
			{
				if (fontDescriptor.getEntry("FontFile2") != null)
				{
					fontFileKey = "FontFile2";
				} 
				else {
					if (fontDescriptor.getEntry("FontFile3") != null)
					{
						fontFileKey = "FontFile3";
					}
				}
			}
			
			o2 = fontDescriptor.getEntry("MissingWidth");
			if (o2 != null && o2 instanceof PdfNumber) 
			{
				// The width is truncated to an integer, and -1 stays when the entry is absent.
				this.missingWidth = (float) ((PdfNumber) o2).intValue();
			}
			
			
			if (fontFileKey != null) 
			{
				o2 = fontDescriptor.resolve(fontFileKey);
				if (o2 != null) {
					if (o2 instanceof PdfDictionary) 
						fontFile = (PdfDictionary) o2;
					else 
						throw new ParseException("Unknown object for " + fontFileKey + ": " + o2.getClass()
								.getName(), 0);
				}
			}
			
			if (fontFile != null) 
			{
				PdfObject subType = fontFile.getEntry("Subtype");
				if (subType != null && subType instanceof PdfName) 
					fontType = fontTypeOf((PdfName) subType);

				try {
						// If decoding fails, fontFileBytes stays null, so getFontProgram never
						// tries to build an embedded program.
						this.fontFileBytes = fontFile.decodeStream();
 
				} 
				catch (Exception ex) 
				{
					Logger.logError("PDF embedded font could not be read: " + ex.getMessage());
					Logger.logThrowable(ex);
				}
			}
		} 
		else 
		{
			// no font descriptor
			fontType = inferFontType();

			// FontMatrix is read only when there is no font descriptor. readWidths then uses it to
			// scale Type 3 widths.
			PdfObject fm = this.fontDict.resolve("FontMatrix");
			if (fm != null) 
			{
				if (fm instanceof ObjectArray) 
					this.fontMatrix = ((ObjectArray) fm).toFloatArray();
				else 
					throw new ParseException("Unknown object for Widths: " + fm.getClass().getName(), 0);
			}
		}
	}

	/**
	 * Decodes the CMap data in the byte array. The cidrange entries are
	 * stored in unicodeMap, the cidchar entries in cidCharMap.
	 * 
	 * @param data
	 *            the byte array containing the character map
	 */
	private final void parseCMap(byte[] data) 
	{
		unicodeMap = new String[0x10000];
		cidCharMap = new int[0x10000];

		BufferedReader r;
		r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
		
		boolean inCidRange = false;
		boolean inCidChar = false;
		int low = -1;
		int high = -1;

		for (;;) 
		{
			String line = null;
			try {
				line = r.readLine();
			} catch (Exception ex) {
				// Nothing
			}

			if (line == null) 
				break;

			// End markers are checked before the line is parsed and begin markers after it. This
			// way neither marker line is ever read as a mapping entry.
			if (line.indexOf("endcidrange") != -1) 
				inCidRange = false;
			else {
				if (line.indexOf("endcidchar") != -1) 
					inCidChar = false;
			}
			if (inCidRange || inCidChar) 
			{
				StringTokenizer st = new StringTokenizer(line, " <>[]");
				if (inCidChar) 
				{
					if (st.countTokens() == 2) 
					{
						// In a cidchar line the code is hex and the CID is decimal. Lines without
						// exactly two tokens are skipped.
						int codeLow = Integer.parseInt(st.nextToken(), 16);
						int cid = Integer.parseInt(st.nextToken());
						if (codeLow >= 0 && codeLow < cidCharMap.length)
							cidCharMap[codeLow] = cid;
					}
				} 
				else 
				{
					boolean array = false;
					if (line.indexOf('[') != -1) 
						array = true;

					int codeLow = Integer.parseInt(st.nextToken(), 16);
					int codeHigh = Integer.parseInt(st.nextToken(), 16);
					// In the plain range form the start value is decimal and is incremented for
					// each code. For example, "<0020> <007e> 32" maps codes 0x20 to 0x7E to
					// characters 32 to 126. In the bracket form the values are read as hex.
					int s = Integer.parseInt(st.nextToken(), array ? 16 : 10);

					// Codes above 0xFFFF are clamped to the map size. Values above 0xFFFF are
					// truncated when cast to char.
					for (int n = codeLow; n <= Math.min(codeHigh, unicodeMap.length - 1); n++) 
					{
						if (array == true) 
						{
							s = Integer.parseInt(st.nextToken(), 16);
							if (n >= 0)
								unicodeMap[n] = String.valueOf((char) s);
						} 
						else 
						{
							if (n >= 0)
								unicodeMap[n] = String.valueOf((char) s);
							s++;
						}
					}
				}
			}

			if (line.indexOf("begincidrange") != -1) 
				inCidRange = true;
			else {
				if (line.indexOf("begincidchar") != -1) 
					inCidChar = true;
			}
		}

	}

	/**
	 * reads CID font information (a dictionary has to be read at first to make
	 * this method work)
	 * 
	 * @param dict
	 *            the dictionary where the information is read from
	 * @throws ParseException
	 *             if there are unexpected values
	 */
	private final void readCidFontInfo(PdfDictionary dict) throws ParseException 
	{
		PdfName subtype = (PdfName) dict.getEntry("Subtype");
		if (subtype != null && subtype.getName().startsWith("CIDFont")) 
		{
			if (subtype.equalsString("CIDFontType0")) 
				this.fontType = 4;
			else 
			{
				this.fontType = 5;
				// An absent CIDToGIDMap and the name Identity both leave cidToGidMap null. Any
				// other name throws.
				PdfObject o = dict.resolve("CIDToGIDMap");
				if (o != null) 
				{
					if (o instanceof PdfName) 
					{
						String n = ((PdfName) o).getName();
						if ("Identity".equals(n)) 
						{
							// ignore silently
						}
						else 
						{
							throw new ParseException("Name value of CIDToGIDMap is " + n, 0);
						}
					} 
					else 
						this.cidToGidMap = ((PdfDictionary) o).decodeStream();
				}
			}
		}
	}

 
	/**
	 * returns the font type of a PDF font subtype name
	 * 
	 * @param fontType
	 *            represents the font type as a PDF font subtype name
	 * @return an integer constant font type representation
	 * @throws ParseException
	 *             if the font name is not known
	 */
	private final int fontTypeOf(PdfName fontType) throws ParseException 
	{
		int rc;
		// Subtype names map to the internal codes: 0 Type0, 1 Type1/MMType1, 2 TrueType, 3
		// Type3/Type4, 4 CIDFontType0, 5 CIDFontType2, 6 Type1C, 7 CIDFontType0C and 8 OpenType.
		// Unknown names throw.
		if (fontType.equalsString("TrueType")) 
			rc = 2;
		else if (fontType.equalsString("Type0")) 
			rc = 0;
		else if (fontType.equalsString("Type1"))
			rc = 1;
		else if (fontType.equalsString("MMType1")) 
			rc = 1;
		else if (fontType.equalsString("Type1C")) 
			rc = 6;
		else if (fontType.equalsString("Type3")) 
			rc = 3;
		else if (fontType.equalsString("Type4")) 
			rc = 3;
		else if (fontType.equalsString("CIDFontType0")) 
			rc = 4;
		else if (fontType.equalsString("CIDFontType0C"))
			rc = 7;
		else if (fontType.equalsString("CIDFontType2")) 
			rc = 5;
		else if (fontType.equalsString("OpenType")) 
			rc = 8;
		else 
			throw new ParseException("unknown type of font: " + fontType, 0);
		return rc;
	}

	/**
	 * @param n
	 *            is an integer constant representing a font type as specified
	 *            above
	 * @return a String representation of the font type constant
	 */
	public static String fontTypeName(int n) 
	{
		if (n == 2) 
			return "TrueType";
		if (n == 0) 
			return "Type0";
		if (n == 1) 
			return "Type1";
		if (n == 6) 
			return "Type1C";
		if (n == 3) 
			return "Type3";
		if (n == 4) 
			return "CIDFontType0";
		if (n == 7) 
			return "CIDFontType0C";
		if (n == 5) 
			return "CIDFontType2";

		// Code 8 has no name here and falls through to this text.
		return "Unknown Font: " + n;
	}

	/**
	 * reads differences between character set used in the pdf document and
	 * character set used in a standard font
	 * 
	 * @throws ParseException
	 *             if there are unexpected structures inside the font
	 */
	private final void readDifferences(PdfDocument document) throws ParseException 
	{
		PdfObject o = encodingDict.getEntry("Differences");
		if (o instanceof PdfReference) 
			o = document.getObject(((PdfReference) o).getObjectNumber());
		if (o instanceof ObjectArray) 
		{
			ObjectArray array = (ObjectArray) o;
			glyphNames = new String[256];
			int code = 0;
			for (int n = 0; n < array.size(); n++) 
			{
				o = array.get(n);
				// A number sets the current code, and each following name takes that code and
				// advances it. For example, [32 /space /exclam 65 /A] maps 32, 33 and 65. Codes
				// outside 0..255 are dropped but still advance the counter.
				if (o instanceof PdfNumber) 
					code = ((PdfNumber) o).intValue();
				else if (o instanceof PdfName) 
				{
					if (code >= 0 && code < glyphNames.length)
						glyphNames[code] = ((PdfName) o).getName();
					code++;
				}
			}
		}
	}

	/**
	 * reads the character processor streams (only type 3 fonts)
	 * 
	 * @throws ParseException
	 *             if there are unexpected structures inside the font
	 */
	private final void readCharProcs() throws ParseException 
	{
		// This relies on fontType having been set by loadBaseFont.
		if (fontType != 3) return;

		// read character processor streams
		PdfObject o1 = fontDict.resolve("CharProcs");
		if (o1 != null) 
		{
			PdfDictionary charProcDict = (PdfDictionary) o1;
			charProcs = new HashMap<String, byte[]>();
			Iterator<String> iter = charProcDict.keyIterator();
			while (iter.hasNext()) 
			{
				String key = iter.next();
				// Each CharProcs value must resolve to a stream dictionary.
				byte byt[] = ((PdfDictionary) charProcDict.resolve(key)).decodeStream();
				charProcs.put(key, byt);
			}
		}
	}

	/**
	 * reads the widths for characters
	 * 
	 * @throws ParseException
	 *             if there are unexpected structures inside the font
	 */
	private final void readWidths(PdfDocument document) throws ParseException {
		PdfObject o;

		// read first character index to be found in widths
		int firstChar = 1;
		o = fontDict.getEntry("FirstChar");
		if (o != null) {
			firstChar = ((PdfNumber) o).intValue();
		}

		// read last character index to be found in widths
		int lastChar = 1;
		o = fontDict.getEntry("LastChar");
		if (o != null) {
			// LastChar is stored one past the last code so that the loop below can use p <
			// lastChar and still include it. For example, FirstChar 32 and LastChar 126 fill
			// widths[32] through widths[126], at most 95 entries.
			lastChar = ((PdfNumber) o).intValue() + 1;
		}

		ObjectArray ws = null;
		o = fontDict.resolve("Widths");
		if (o != null) {
			if (o instanceof ObjectArray) {
				ws = (ObjectArray) o;
			} else {
				throw new ParseException("Unknown object for Widths: " + o.getClass().getName(), 0);
			}
		}

		if (ws != null) {
			// simple font: widths are indexed by character code

			final int wmax = 256;
			allocWidths(wmax);
			float glyph = 0f;
			// Type 3 widths are in glyph space, so they are divided by the scale taken from the
			// font matrix. With FontMatrix 0.01 the scale is 100, and a width of 500 becomes 5.
			// Other fonts multiply by the default 0.001, so a width of 600 becomes 0.6.
			float f = Math.abs(1f / fontMatrix[0]);
			int startInx, i;
			startInx = i = 0;
			int p = firstChar;
			while (p < lastChar && i < ws.size()) {
				float r = (float) ((PdfNumber) ws.get(i)).doubleValue();
				float w;
				if (fontType == 3) 
					w = r / f;
				else
					w = r * fontMatrix[0];
				if (p >= 0 && p < widths.length)
					widths[p] = w;
				p++;
				i++;
			}
		} else {
			/*
			 * May be a CID font reference (Type 0 font).
			 */
			final int wmax = 0x10000;
			// If no DescendantFonts entry exists, every one of the 65536 widths stays -1.
			allocWidths(wmax);
			o = fontDict.resolve("DescendantFonts");
			if (o != null) {
				if (o instanceof ObjectArray) {
					// Only the first descendant font supplies the CID widths.
					o = ((ObjectArray) o).get(0);
					if (o instanceof PdfReference) {
						o = document.getObject(((PdfReference) o).getObjectNumber());
					}
				} else {
					throw new ParseException("wrong type of DescendantFonts: " + o.getClass().getName(), 1);
				}
				if (o instanceof PdfDictionary) {
					PdfDictionary fontd = (PdfDictionary) o;
					// Look for "DW" - i.e. default width
					o = fontd.resolve("DW");
					if (null != o) {
						// DW is in thousandths, so DW 1000 gives 1.0, which is also the value used
						// when DW is absent.
						defaultWidth = ((PdfNumber) o).intValue() / 1000f;
					}
					// collect widths
					for (int i = 0; i < widths.length; i++) {
						widths[i] = defaultWidth;
					}
					o = fontd.resolve("W");
					if (o != null) {
						if (o instanceof ObjectArray) {
							ObjectArray warr = (ObjectArray) o;
							int i = 0;
							while (i < warr.size()) {
								// W holds two forms: "c [w1 w2 ...]" gives consecutive codes from
								// c, and "cfirst clast w" gives one width to a range. For example,
								// [1 [500 600] 10 20 250] sets widths[1]=0.5, widths[2]=0.6 and
								// widths[10..20]=0.25.
								int idx = ((PdfNumber) warr.get(i++)).intValue();
								o = warr.get(i++);
								if (o instanceof PdfNumber) {
									int idx2 = ((PdfNumber) o).intValue();
									float width = (float) (((PdfNumber) warr.get(i++)).doubleValue() / 1000.0);
									for (int j = Math.max(idx, 0); j <= Math.min(idx2, widths.length - 1); j++) {
										widths[j] = width;
									}
								} else {
									ObjectArray warr2 = (ObjectArray) o;
									for (int j = 0; j < warr2.size(); j++) {
										int k = idx + j;
										if (k >= 0 && k < widths.length)
											widths[k] = (float) (((PdfNumber) warr2.get(j)).doubleValue() / 1000.0);
									}
								}
							}
						} else {
							throw new ParseException("wrong type of W in CID dictionary: " + o.getClass().getName(), 1);
						}
					}
				} else {
					throw new ParseException("wrong type of CID dictionary: " + o.getClass().getName(), 1);
				}
			}
		}
	}

	/**
	 * Every slot starts at -1, which marks a code with no width in the font.
	 */
	private final void allocWidths(final int wmax) {
		this.widths = new float[wmax];
		for (int i = 0; i < wmax; i++) {
			this.widths[i] = -1;
		}
	}

	/**
	 * If a unicode map (called ToUnicode) exists in the font PDF dictionary
	 * this map is used to extract unicode content.
	 * 
	 * @param document
	 *            the document root object
	 * @throws ParseException
	 *             if an expected object has another type
	 */
	private final void readToUnicode(PdfDocument document) throws ParseException 
	{
		PdfObject obj = this.fontDict.getEntry("ToUnicode");
		if (null == obj) 
			return;

		// Only an indirect reference is accepted, because the map must be a stream object.
		if (!(obj instanceof PdfReference)) 
		{
			Logger.logWarning("ToUnicode entry of font ignored, since it is no obj ref.");
			return;
		}
		PdfDictionary streamDict = (PdfDictionary) document.getObject(((PdfReference) obj).getObjectNumber());
		byte[] data;
		try {
			data = streamDict.decodeStream();
		} catch (Exception e) {
			// A decode failure leaves toUnicodeCMap null without logging.
			return;
		}

		this.toUnicodeCMap = new ToUnicodeCMap(data);
	}

	/**
	 * true if font type uses embedded program
	 */
	public boolean hasEmbeddedFont() 
	{
		return getFontProgram() != null;
	}

	/**
	 * true if unicode map is available (to get text for characters)
	 */
	public boolean hasUnicodeMap() 
	{
		return this.unicodeMap != null;
	}

	/**
	 * true if toUnicode map is available
	 */
	public boolean hasToUnicode() 
	{
		return this.toUnicodeCMap != null;
	}

	/**
	 * embedded font instance, parsed lazily from the embedded font file.
	 * Returns null if there is no embedded font or it could not be parsed.
	 */
	private final FontProgram getFontProgram() 
	{
		// The program is parsed once on first use. After a failure, embeddedFailed stops any
		// retry, and this returns null from then on.
		if (embeddedFont == null && fontFileBytes != null && !embeddedFailed) 
		{
			Logger.logFine("Read embedded definition for: " + this.getBaseFontName() +  "  in "
					+  fontFileKey  + " of type " + fontTypeName(fontType)  
					+ " of font obj " + fontDict.getObjectId());

			// Only the font dictionary itself is checked for an encoding, not the descriptor or
			// descendants.
			boolean haveEncodingInPdf = fontDict.getEntry("Encoding") != null || fontDict.getEntry("BaseEncoding") != null;

			try {
						this.embeddedFont = FontProgram.create(this, fontType, haveEncodingInPdf, encodingType,
																	symbolicFlag, fontFileKey, fontFileBytes);
			} catch (Exception ex) 
			{
				Logger.logError("Could not parse embedded font file of type " + fontType + ": " + ex.getMessage());
				Logger.logThrowable(ex);
				embeddedFailed = true;
			}
		}
		return this.embeddedFont;
	}

	/**
	 * The font type as used by the font program
	 */
	public int getFontType() {
		return fontType;
	}

	/**
	 * the font name as used by PDF format document, without a subset prefix
	 */
	public String getBaseFontName() {
		return baseFontName;
	}

	/**
	 * This method chooses the font type from the Subtype entry of the font
	 * dictionary.
	 * 
	 * @return constant representing the most appropriate font program
	 */
	private final int inferFontType() 
	{

		PdfName subtype = (PdfName) this.fontDict.getEntry("Subtype");
		// Only CIDFontType0, Type0 and Type3 change the type. Any other subtype keeps the current
		// value.
		if (subtype == null) return fontType;

		int result;
		if (subtype.equalsString("CIDFontType0")) 
			result = 4;
		else if (subtype.equalsString("Type0")) 
			result = 0;
		else if (subtype.equalsString("Type3"))
			result = 3;
		else 
			result = fontType;

		return result;
	}

	/**
	 * Provide the name of the font and the type to make for an easy debugging
	 * information */
	@Override
	public String toString() 
	{
		return baseFontName + " (type=" + fontTypeName(getFontType()) + " emb=" + hasEmbeddedFont() + ")";
	}

	/**
	 * 
	 * @return font encoding for glyph name to character matching.
	 */
	public int getEncodingType() {
		return encodingType;
	}

	/**
	 * Applys a font matrix to override the default transform. The matrix is
	 * only applied if it has the same length as the current one.
	 * 
	 * @param matrix the new matrix values
	 */
	public void setFontMatrix(double[] matrix) {
		// Only a six-value matrix is copied, and any other length leaves the matrix unchanged.
		if (matrix == null || matrix.length != fontMatrix.length)
			return;
		final int cnt = Math.min(matrix.length, 6);
		for (int i = 0; i < cnt; i++)
			fontMatrix[i] = (float) matrix[i];
	}

	/**
	 * @return true if this font requires a double byte character code as
	 *         character.
	 */
	public boolean isType3OrCid() {
		FontProgram fp = getFontProgram();
		// When an embedded program exists it decides. Otherwise only types 4, 5 and 7 count as
		// two-byte.
		if (fp != null) return fp.usesTwoByteCodes();
		return fontType == 4
					|| fontType == 7
					|| fontType == 5;
	}

	/**
	 * @return true if the base font name is a standard font.
	 */
	public boolean isStandardFont() {
		return FontUtils.isStandardFontName(baseFontName);
	}

	/**
	 * Determines whether a font is symbolic.
	 * <p/>
	 * Bit 3 set is the preferred way to flag symbolic fonts (see PDF Ref.
	 * 3.9.1. Font Descriptor Flags, Bit 3).
	 * 
	 * @return true if font is symbolic
	 */
	public boolean isSymbolic() {
		int flags = getFontFlags();
		return (flags & 4) == 4;
	}

	/**
	 * Returns flags from font descriptor or 0 if not found.
	 * 
	 * @return font flags
	 */
	private final int getFontFlags() {
		PdfDictionary fd = getDescriptor();
		if (fd != null) {
			PdfNumber flags = (PdfNumber) fd.getEntry("Flags");
			if (flags != null) return flags.intValue();
		}
		// Zero is returned when there is no descriptor or no Flags entry.
		return 0;
	}

	final PdfDictionary getFontDict() {
		return fontDict;
	}

	final PdfDictionary getEncodingDict() {
		return encodingDict;
	}

	final PdfDictionary getDescriptor() {
		return fontDescriptor;
	}

	public boolean hasCharProcs() {
		return charProcs != null;
	}
 
	/**
	 * Sets the glyphname for a character code
	 * 
	 * @param c
	 *            origin character code
	 * @param name
	 *            glyph name
	 * @param twoByte
	 *            set this boolean to true if the origin is an integer
	 */
	public final void setGlyphName(int c, String name, boolean twoByte) 
	{
		// The array size is fixed by the first caller. The Differences array gives 256 entries, so
		// c must stay below the size already chosen.
		if (glyphNames == null) 
			glyphNames = new String[(twoByte) ? 0x10000 : 256];
		// Names already set, for example from Differences, are never overwritten.
		if (glyphNames[c] == null) 
			glyphNames[c] = name;
	}

	public void createAwtFont(String pdfFontName, int fontStyle) 
	{
		String fontName = pdfFontName;
		if (fontName.equals("Helv")) 
			fontName = "Helvetica";
		else if (fontName.equals("HeBo")) 
			fontName = "Helvetica-BOLD";
		else if (fontName.equals("ZaDb")) 
			fontName = "ZapfDingbats";

		// Times and Courier names are mapped to installed family names. For example, "Times-Roman"
		// becomes "Times New Roman-Roman", with family "Times New Roman" and style "Roman".
		if (fontName.startsWith("TimesNewRoman"))
			fontName = "Times New Roman" + fontName.substring(13);
		else if (fontName.startsWith("Times-"))
			fontName = "Times New Roman" + fontName.substring(5);
		else if (fontName.startsWith("Courier")) 
			fontName = "Courier New" + fontName.substring(7);

		// The style part follows the first ',' or otherwise the first '-'. With neither, idx is -1
		// and the whole name is passed as the style, for example "Arial-BoldMT" gives family
		// "Arial" and style bold.
		int idx = fontName.indexOf(",");
		if (idx == -1) 
			idx = fontName.indexOf("-");
		
		int style = computeStyleFlags(fontName, fontName.substring(idx + 1));
		String fontFamily;
		if (idx != -1) 
			fontFamily = fontName.substring(0, idx);
		else 
			fontFamily = fontName;

		// PostScript suffixes are stripped from the family, so "ArialMT" becomes "Arial".
		if (fontFamily.endsWith("PSMT")) 
			fontFamily = fontFamily.substring(0, fontFamily.length() - 4);
		else if (fontFamily.endsWith("MT") || fontFamily.endsWith("PS")) 
			fontFamily = fontFamily.substring(0, fontFamily.length() - 2);

		boolean available = false;
		
		// check if the java font is available
		final String[] families = FontUtils.getAvailableFontFamilies();
		if (families != null) 
		{
			final String lower = fontFamily.toLowerCase();
			for (int i = 0; i < families.length; i++) {
				// The family is matched without regard to case, and any unmatched family falls
				// back to Lucida Sans.
				if (lower.equals(families[i].toLowerCase()))
				{ 
					available = true; 
					break; 
				}
			}
		}

		if (!available) 
			fontFamily = "Lucida Sans";

		awtFont = new Font(fontFamily, style, fontStyle);
	}


	/**
	 * Applys the given style to the font
	 * 
	 * @param style
	 *            the style
	 */
	public void applyStyle(int style) {
		// Only BOLD or ITALIC are accepted, and they are added to the current style rather than
		// replacing it.
		if (style == Font.BOLD || style == Font.ITALIC) {
			style |= awtFont.getStyle();
			awtFont = awtFont.deriveFont(style);
		}
	}

	/**
	 * compute the style for java fonts
	 * 
	 * @param font
	 *            represents the font as stored in PDF
	 * @param style
	 *            a style modifier
	 * @return the AWT STyle flags
	 */
	private final int computeStyleFlags(String font, String style) 
	{
		String nameStyle = style.toLowerCase();
		// A trailing "mt" or "psmt" is dropped so that "boldmt" still ends in "bold".
		if (nameStyle.endsWith("psmt")) 
			nameStyle = nameStyle.substring(0, nameStyle.length() - 4);
		else if (nameStyle.endsWith("mt")) 
			nameStyle = nameStyle.substring(0, nameStyle.length() - 2);

		int awtStyle = 0;

		if (nameStyle.contains("heavy") || nameStyle.contains("bold")) 
			awtStyle |= Font.BOLD;
		else if (nameStyle.indexOf("roman") != -1) 
			awtStyle |= Font.PLAIN;

		if (nameStyle.startsWith("CMBX") || font.startsWith("CMBX")) 
			awtStyle |= Font.BOLD;
		// The short "bd" and "sb" endings count as bold only for names containing "Adobe".
		if ((nameStyle.endsWith("bd") || nameStyle.endsWith("sb")) && font.indexOf("Adobe") > -1) 
			awtStyle |= Font.BOLD;

		if (nameStyle.contains("italic") || nameStyle.contains("oblique")) 
			awtStyle |= Font.ITALIC;

		return awtStyle;
	}

 
	/**
	 * releases resources associated with this font, including the embedded
	 * font program.
	 */
	final void release() {
		// The embedded program is released before the dictionaries it was built from are dropped.
		FontProgram ep = getFontProgram();
		if (ep != null) 
			ep.release();
		fontDict = null;
		fontDescriptor = null;
		encodingDict = null;
		if (charProcs != null) {
			charProcs.clear();
			charProcs = null;
		}

		if (glyphOutlines != null) {
			Iterator<Area> it = glyphOutlines.values().iterator();
			while (it.hasNext()) {
				Area p = it.next();
				// Each outline area is emptied before the maps are cleared.
				p.reset();
			}
			glyphOutlines.clear();
		}
		if (glyphOutlineCache != null) {
			Iterator<Area> it = glyphOutlineCache.values().iterator();
			while (it.hasNext()) {
				Area p = it.next();
				p.reset();
			}
			glyphOutlineCache.clear();
		}
		// After release, widths, glyph names and the maps are null.
		glyphNames = null;
		widths = null;
		cidToGidMap = null;
		toUnicodeCMap = null;

		// Null some more fields
		fontDict = null;
		fontDescriptor = null;
		encodingDict = null;
	}

}
