package seltato;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
* Utility class for string and text functions.
* Mostly UTF-8.
*/
public class TextUtil
{
	/// Simplified XML conversions ///

	/**
		Converts a unicode string to its XML equivalent.
		Escapes the special XML characters and, as character references, the German umlauts; other characters are kept.
		@see StringEscapeUtils, e.g. escapeXml(), escapeHtml4()
	*/
	public static String escapeXml(String unicodeText)
	{
		int len = unicodeText.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
		{
			char ch = unicodeText.charAt(i);
			switch (ch)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				case 'ä': sb.append("&#228;"); break;
				case 'ö': sb.append("&#246;"); break;
				case 'ü': sb.append("&#252;"); break;
				case 'Ä': sb.append("&#196;"); break;
				case 'Ö': sb.append("&#214;"); break;
				case 'Ü': sb.append("&#220;"); break;
				case 'ß': sb.append("&#223;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}

	/// Simplified HTML conversions ///

	/**
		Converts a unicode string to its HTML equivalent.
		Characters above '}' are converted to numeric entities.
		@see StringEscapeUtils, e.g. escapeXml(), escapeHtml4()
	*/
	public static String escapeHtml(String unicodeText)
	{
		if (unicodeText == null) return null;

		int len = unicodeText.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
		{
			char ch = unicodeText.charAt(i);
			switch (ch)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: if (ch > '}') { sb.append("&#"); sb.append((int) ch); sb.append(";"); }
							else { sb.append(ch); } break;
			}
		}
		return sb.toString();
	}

	/// Simplified HTML conversions ///

	/**
		Converts an HTML string to its unicode equivalent.
		@see StringEscapeUtils, e.g. unescapeXml()
	*/
	public static String unescapeHtml(String html)
	{
		if (html == null) return null;

		// Create a Map of the basic HTML 3 and 4 escape sequences
		HashMap<String,String> entities = new HashMap<String, String>();
		entities.put("amp", "&");  entities.put("lt", "<"); entities.put("gt", ">");
		entities.put("quot", "\""); entities.put("apos", "'");
		entities.put("auml", "ä"); entities.put("ouml", "ö"); entities.put("uuml", "ü");
		entities.put("Auml", "Ä"); entities.put("Ouml", "Ö"); entities.put("Uuml", "Ü");
		entities.put("szlig", "ß");
		entities.put("nbsp", " ");
		return unescapeEntities(html, '&', ';', entities);
	}

	/**
		Converts an XML string to its unicode equivalent.
		@see StringEscapeUtils, e.g. unescapeHtml()
	*/
	public static String unescapeXml(String html)
	{
		if (html == null) return null;

		// Create a Map of the basic XML escape sequences
		HashMap<String,String> entities = new HashMap<String, String>();
		entities.put("amp", "&");  entities.put("lt", "<"); entities.put("gt", ">");
		entities.put("quot", "\""); entities.put("apos", "'");
		return unescapeEntities(html, '&', ';', entities);
	}

	/**
	* Replaces all "old" parts of the "text" with the specified "string".
	* @see #replaceAll(String,String,String)
	*/
	public static String replace(String text, String old, String string)
		{ return replaceAll(text,old,string); }

    /**
     * Replaces all "old" parts of the "text" with the specified "string".
     * If "string" is null, an empty text is returned.
	 *
     * @param text the text which should be searched and replaced.
     * @param old the old value.
     * @param string the new value, which the old should be replaced with.
     * @return the changed text object.
     */
	public static String replaceAll(String text, String old, String string)
	{
		StringBuilder buffer = new StringBuilder(text.length());
		try
		{
			if (string != null) // a null replacement yields an empty result
			{
				char[] oldc = old.toCharArray();
				boolean inMatch = false;
				int matchIndex = 0;
				for (int i = 0; i < text.length(); i++)
				{
					char ch = text.charAt(i);
					if (ch != oldc[matchIndex]) // character does not match in any case
					{
						if (inMatch) // but we have already got characters of a following match before
						{
							buffer.append(oldc[0]); // keep the first character of the failed match
							i -= matchIndex - 1; // and search again from the character after it
							ch = text.charAt(i);
							inMatch = false;
							matchIndex = 0;
						}

						// Could be start of a new match?
						if (ch == oldc[matchIndex])
						{
							matchIndex++;
							inMatch = true;
							// Replace string completly parsed, reset buffers //
							if (matchIndex == oldc.length)
							{
								matchIndex = 0;
								inMatch = false;
								buffer.append(string);
							}
						}
						else
						{
							buffer.append(ch);
						}
					}
					else // matched character
					{
						matchIndex++;
						inMatch = true;
						// Replace string completly parsed, reset buffers //
						if (matchIndex == oldc.length)
						{
							matchIndex = 0;
							inMatch = false;
							buffer.append(string);
						}
					}
				}
				if (inMatch) // keep an incomplete match at the end of the text
				{
					buffer.append(oldc, 0, matchIndex);
				}
			}
		}
		catch (Exception ex)
		{
			Logger.logInfo(ex.toString());
		}

        // Return the new text string //
		return buffer.toString();
	}

	/** Replaces first occurrence of a string. */
	public static String replaceFirst(String text, String old, String string)
	{
		try {
			int index = text.indexOf(old);
			if (-1 != index)
			{
				String rest = (index+old.length()) < text.length() ?
					text.substring(index+old.length()) : "";
				text =
					text.substring(0, index) +
					string +
					rest;
			}
		} catch (Exception ex) {
			Logger.logThrowable(ex);
			Logger.logError(ex.getMessage());
		}
		return text;
	}

	/**
	* Split tokens of a string, skipping empty tokens.
	* @param delims Array of characters used to separate tokens.
	*/
	public static String[] splitTokens (String s, char[] delims)
	{
		return splitTokens (s, delims, true);
	}

	/**
	* Split tokens of a string.
	* @param delims Array of characters used to separate tokens.
	* @param skipEmpty if true, empty string tokens are removed from the result
	*/
	public static String[] splitTokens (String s, char[] delims, boolean skipEmpty)
	{
		// Parse string, looking for the delimiters //
		ArrayList<String> tokens = new ArrayList<String>();
		int fromIndex = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			for (int d = 0; d < delims.length; d++)
			{
				if (ch == delims[d])
				{
					tokens.add(s.substring(fromIndex, i)); // token without ws
					fromIndex = i + 1; // increment from index outside of token
					break; // one character can only be a single token
				}
			}
		}
		tokens.add(s.substring(fromIndex, s.length())); // end reached before end delim
		if (skipEmpty) // strip empty tokens
		{
			Iterator<String> it = tokens.iterator();
			while (it.hasNext())
				if (it.next().length() == 0) // remove an empty token
					it.remove();
		}
		String[] output = new String[tokens.size()];
		return tokens.toArray(output);
	}

	/**
	* UTF-8 aware URL decoder.
	* Decodes "+" as a space and %XX sequences as UTF-8 bytes, e.g. %C3%A4 (UTF-8 "ä").
	* @see java.net.URLDecoder
	*/
	public static String urlDecodeUtf8(String data)
	{
		try
		{
			return urlDecode(data, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IllegalStateException("JVM does not know UTF-8: " + ex.getMessage());
		}
	}

	/**
	* See {@link #urlDecodeUtf8(String)}
	* @param enc Encoding e.g. "UTF-8" or "ISO-8859-1"
	* @return the decoded string, or the input itself if nothing had to be decoded
	*/
	public static String urlDecode(String data, String enc)
		/* @throws UnsupportedEncodingException if the character encoding is null or empty */
		throws UnsupportedEncodingException
	{
		if (data == null)
		{
			return data;
		}

		// Speed improvement for buffer initial capacity
		int len = data.length();
		double initBuffer = Math.pow(  2, Math.ceil(Math.log(len)/Math.log(2))  );

		StringBuilder sb = new StringBuilder( Math.min(16, (int) initBuffer) );
		boolean needToChange = false;
		if (enc == null || enc.length() == 0)
		{
			throw new UnsupportedEncodingException("StringUtil/URLDecoder: empty string encoding parameter");
		}
		byte[] bytes = null; // output buffer for the decoded byte sequences
		for (int i = 0; i < len;)
		{
			char c = data.charAt(i);
			switch (c)
			{
				case '+': // character '+' to space character
					sb.append(' ');
					i++;
					needToChange = true;
					break;
				case '%': // special character sequence
					/*
					* Collect the consecutive %XX bytes and decode them
					* using the specified character encoding.
					*/
					try
					{
						if (null == bytes)
							bytes = new byte[(len-i)/3];
						int pos = 0;
						// Check if there is still space for a character to be represented //
						while ((i+2) < len && (c=='%'))
						{
							bytes[pos++] = (byte) Integer.parseInt(data.substring(i+1,i+3), 16);
							i+=3;
							if (i < len)
								c = data.charAt(i); // next character
						}
						// Remaining % without complete remainders for decoding in the string
						if (i < len && c=='%')
						{
							throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%)"
							+" pattern");
						}
						sb.append(new String(bytes, 0, pos , enc));
						needToChange = true;
					}
					catch (NumberFormatException e)
					{
						throw new IllegalArgumentException("URLDecoder: "
						+"Illegal hex characters in escape (%) pattern - " + e.getMessage());
					}
					break;
				default: // regular character
					sb.append(c);
					i++;
					break;
			}
		}
		return (needToChange ? sb.toString() : data);
	}

	/**
		Unescape special characters.
	*/
	private static String unescapeEntities(String str, char prefix, char postfix,
		HashMap<String,String> entities)
	{
		StringBuilder sb = new StringBuilder(str.length());
		int from = 0;
		while (true)
		{
			int to = -1;
			int startPos = str.indexOf(prefix, from);
			if (0 <= startPos) to = str.indexOf(postfix, startPos);
			if (0 > to) break;

			// Outside of the entities //
			sb.append(str.substring(from, startPos));

			String entity =
				str.substring(startPos+1, to); // "&xxx;" -> "xxx"

			char fc = entity.isEmpty() ? ' ' : entity.charAt(0); // read the first character
			String value = null;
			if (fc == '#' && entity.length() > 1) { // numerical Unicode e.g. &#252; (Unicode)
				entity = entity.substring(1); // remove "#"
				fc = entity.charAt(0); // read the next character, x or digit
				int radix = 10; // assume start with digit, decimal
				if (fc == 'x' || fc == 'X') {
					radix = 16;
					entity = entity.substring(1); // remove "x"
				}
				try {
					char ch = (char) Integer.parseInt(entity, radix);
					value = new String(new char[]{ch}); // e.g. 252 (ü)
				} catch (NumberFormatException nfe) {
					Logger.logWarning("Illegal numeric HTML entity: " + entity);
				}
			}
			if (null == value) { // text replacement of an entity value
				value = entities.get(entity);
			}
			if (null == value) { // still not found? => keep entity
				Logger.logFine("Cannot replace the unknown HTML entity: " + entity);
				value = String.valueOf(prefix);
				to = startPos; // go on after the prefix, a real entity may follow
			}
			sb.append(value);
			from = to + 1; // position after the converted entity
		}
		sb.append(str.substring(from));
		return sb.toString();
	}

	/**
		Get String byte array representation in UTF-8.
	*/
	public static byte[] toUtf8Bytes(String text)
	{
		byte[] utf8 = null;
		try
		{
			utf8 = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			// Every JVM knows UTF-8.
			Logger.log("JVM does not know UTF-8: " + ex.toString(), 50);

			// Table Unicode -> UTF-8 trivial then
			byte[] buffer = new byte[text.length() * 3];
			byte[] buf = new byte[3];
			int pos = 0;
			for (int c = 0; c < text.length(); c++)
			{
				int len;
				char ch = text.charAt(c);
				if ((ch & 0xFFFF) < 0x80)
				{
					len = 1;
					buf[0] = (byte)(ch & 0xFF);
				}
				else if ((ch & 0xFFFF) < 0x800)
				{
					len = 2;
					buf[0] = (byte)(0xC0 | (0x1F & (ch>>6)));
					buf[1] = (byte)(0x80 | (0x3F & ch));
				}
				else
				{
					len = 3;
					buf[0] = (byte)(0xE0 | (0x0F & (ch>>12)));
					buf[1] = (byte)(0x80 | (0x3F & (ch>>6)));
					buf[2] = (byte)(0x80 | (0x3F & ch));
				}
				System.arraycopy(buf, 0, buffer, pos, len);
				pos += len;
			}
			utf8 = new byte[pos];
			System.arraycopy(buffer, 0, utf8, 0, pos);
		}
		return utf8;
	}

	/// File signatures ///

	public static boolean isPdf (byte[] bytes)
	{
		if (bytes == null) return false;
		if (bytes.length>3 && bytes[0]=='%' && bytes[1]=='P' && bytes[2]=='D' && bytes[3]=='F') return true;
		else return false;
	}

	public static boolean isKnownSignature (byte[] bytes)
	{
		// Compare with the known start sequences //
		if (ArrayUtil.startsWith(bytes, ImageSignatures.SIG_TIFF_LE) ||
			ArrayUtil.startsWith(bytes, ImageSignatures.SIG_TIFF_BE)
			) return true;
		else return false;
	}

	/// XML signature ///

	/**
	* Tests whether some bytes represent an XML file, converting some early bytes to a String
	* and finding the XML starting tag.
	* @see #isKnownSignature(byte[])
	*/
	public static boolean isXml (byte[] bytes, String encoding)
	{
		if (bytes == null) return false;
		if (bytes.length>5)
		{
			String str = TextUtil.decodeBytes(ArrayUtil.subArray(bytes, 20), encoding);
			if (str.toUpperCase().indexOf("<?XML") >= 0) return true;
		}
		return false;
	}

	/// Simple decoding ///

	/**
	* Decodes a byte array into a String for various encodings.
	* @see #decodeRange(byte[], int, int, String) for more coding features
	* @param buf input buffer of bytes to be decoded
	* @param encoding if not null, text set encoding used (no checking for encoding errors)
	* @return decoded output as a String from the byte array
	*/
	public static String decodeBytes(byte[] buf, String encoding)
	{
	    return decodeRange(buf, 0, buf.length, encoding);
	}

	/**
	* String decoding utility.
	* Tries to decode from the specified encoding (perhaps null),
	* from UTF-32 (if found in context),
	* from UTF-16 (if found in context)
	* and then from Java's default.
	*
	* @param buf The buffer of bytes for the String
	* @param off The offset of the String
	* @param buflen The length of the String in bytes
	* @param encoding If not null, text set encoding used (no checking for encoding errors)
	*
	* @return The decoded String.
	*/
	public static String decodeRange(byte[] buf, int off, int buflen, String encoding)
	{
		String string = null;
		if (null != encoding)
		try {
			string = new String(buf, off, buflen, encoding);
		} catch (Exception ex) { Logger.logThrowable(ex); } // perhaps wrong encoding
		if (null == string)
		{
			// Is it UTF-32 with 2 zero bytes or wrong sequence of big/little endian at the beginning? //
			if (buf.length > 4 &&
				(buf[0]==0 && buf[1]==0 && (buf[2]&0xFE)==0xFE&& (buf[3]&0xFF)==0xFF
				||
				(buf[0]&0xFF)==0xFF && (buf[1]&0xFE)==0xFE && buf[2]==0 && buf[3]==0)
			)
			try {
				string = new String(buf, off, buflen, "UTF-32");
			} catch (Exception ex) { Logger.logThrowable(ex); }
			if (null == string)
			{
				// Is it UTF-16 with big/little endian order at the beginning? //
				if (buf.length > 2 &&
					((buf[0]&0xFE)==0xFE && (buf[1]&0xFF)==0xFF
					||
					(buf[0]&0xFF)==0xFF && (buf[1]&0xFE)==0xFE)
				) {
					try {
						string = new String(buf, off, buflen, "UTF-16");
					} catch (Exception ex) { Logger.logThrowable(ex); }
				}
			}
			if (null == string)
				string = new String(buf, off, buflen);
		}
		return string;
	}

	/// Wildcard check ///

	/**
	* Simple wildcard matching. Word.* matches Word.doc, Word.docx etc.
	*/
	public static boolean matchesWildcard(String value, String wildcard,
		boolean ignoreCase)
	{
		if (ignoreCase)
		{
			value = value.toLowerCase();
			wildcard = wildcard.toLowerCase();
		}
		int startPos = 0;
		StringTokenizer st = new StringTokenizer(wildcard, "*");
		while (st.hasMoreTokens())
		{
			String part = st.nextToken();
			int partPos = (st.hasMoreTokens() || wildcard.endsWith("*")) ? value.indexOf(part, startPos)
				: (value.endsWith(part) ? value.length() - part.length() : -1); // the last part ends the value
			if (partPos < startPos) return false; // not found
			if (0 == startPos && 0 < partPos && !wildcard.startsWith("*")) return false; // the first part starts the value
			startPos = partPos + part.length();
		}
		return true;
	}

	/// Check Java version ///

	/**
	* Tests whether a version string is at least the compared version.
	* Each dot-separated part is compared as a number if both are digits, else as a string.
	*/
	public static boolean isJavaVersionAtLeast(String version, String compareVersion)
	{
		if (null == compareVersion) {
			return true; // no further checks
		}
		if (null == version) {
			Logger.logInfo("Cannot get java.version");
			return false;
		}
		// Process a StringTokenizer for major step such as "1.5.0" //
		StringTokenizer stBiggerValid = new StringTokenizer(version, ".");
		StringTokenizer stSmaller = new StringTokenizer(compareVersion, ".");
		while (stSmaller.hasMoreTokens())
		{
			// Split Strings //
			String tc = stSmaller.nextToken();
			if (!stBiggerValid.hasMoreTokens()) return false; // smaller
			String t = stBiggerValid.nextToken();
			// Compare two steps of the Strings //
			int compare = (t.matches("\\d+") && tc.matches("\\d+")) ? Long.compare(Long.parseLong(t), Long.parseLong(tc)) : t.compareTo(tc);
			// Start overall return logic //
			if (compare < 0) return false; // smaller
			if (compare > 0) return true; // bigger
			// there is a following token //
		}
		return true; // the same or bigger
	}

	/// Environment functions ///

	public static String lineSeparator()
	{
		String ls = System.getProperty("line.separator");
		if (null == ls)
		{ // fall back to a separator by the operating system name
			String os = System.getProperty("os.name");

			if (null != os)
			{
				if (os.startsWith("Windows")) ls = "\r\n";
				if (os.startsWith("Mac OS")) ls = "\r";
			}
			if (null == ls) { ls = "\n"; }
		}
		return ls;
	}

	// Remove leading and trailing spaces of a String //
	public static String trimSpaces(String s)
	{
		if (null != s)
		{
			while (s.length() > 0 && s.charAt(0) == ' ') s = s.substring(1); // start
			while (s.length() > 0 && s.charAt(s.length()-1) == ' ') s=s.substring(0, s.length()-1); // end
		}
		return s;
	}

	/**
	 * Trims a setting and expands the environment variables in it such as "%USERPROFILE%".
	 * @return the normalized value, or null for null or an empty value.
	 */
	public static String normalize(String s)
	{
		if (null == s || s.trim().length() == 0) return null;
		return expandEnvironmentVariables(s.trim());
	}

	// Check if a String is null or empty (0 length) //
	public static boolean isEmpty(String s)
	{
		return (null == s) ? true : (s.length() < 1);
	}

	/**
	 *
	 * Expand environment variables in a String such as "%USERPROFILE%".
	 *
	 * @param src Input containing %vars%
	 *
	 * @return The string with the %vars% expanded.
	 */
	public static String expandEnvironmentVariables(String src) {
		// Don't do anything if we have no chance of finding variables
		int len = null == src ? 0 : src.length();
		if (len < 2) return src;

		int k = src.indexOf("%");
		while (k >= 0) {
			if (len > k+1) {
				int l = src.indexOf("%", k+1);
				if (l > k) {
					String key = src.substring(k+1, l);
					String entry = System.getenv(key);
					if (null != entry) {
						src = TextUtil.replace(src, "%" + key + "%", entry);
						l = k + entry.length() - 1; // last character of the inserted value
						len = src.length();
					}
					k = len > l+1 ? src.indexOf("%", l+1) : -1;
					continue;
				}
			}
			k = -1;
		}
		return src;
	}
}
