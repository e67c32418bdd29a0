package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * parses a ToUnicode CMap stream to map characters to chars
 */
public class ToUnicodeCMap
{
	private String[] codeToUnicode;
	private LinkedHashMap<Character, Integer> unicodeToCode;
	
	/**
	 * Parsing happens in the constructor; malformed bfchar lines raise ParseException.
	 */
	public ToUnicodeCMap(byte[] data) throws ParseException
	{
		parseCMap(data);
	}
	
	private final void parseCMap(byte[] data) throws ParseException
	{
		String text = new String(data, StandardCharsets.UTF_8);
		int mode = 0; // 0=normal,1=parse bfchar block,
		int toCode = -1;
		@SuppressWarnings("unused")
		int fromCode = -1;
		// install new unicode mapper
		codeToUnicode = new String[65536];
		unicodeToCode = new LinkedHashMap<Character, Integer>();
		// read lines
		StringTokenizer linetokenizer = new StringTokenizer(text, "\r\n");
		String s = "";
		while (linetokenizer.hasMoreTokens()) {
			String line = linetokenizer.nextToken();
			// This runs before the mode test, so the closing line of a bfchar block is never
			// parsed as a pair.
			if (line.indexOf("endbf") != -1) {
				mode = 0; // end bfchar / bfrange block
			}
			if (mode == 1) {
				// reading a beginbfchar block
				//   <20>             <0048>
				//   <be>             <4823>
				StringTokenizer tokenizer = new StringTokenizer(line, " <>[]");
				// The first token is the character code and the second its Unicode value; "<20>
				// <0048>" maps code 32 to U+0048.
				String o = tokenizer.nextToken();
				int code;
				try {
					// Codes must lie in 0 to 65535 to index codeToUnicode.
					code = Integer.parseInt(o, 16);
				} catch (NumberFormatException e) {
					throw new ParseException("Char num " + o + " is no integer in Unicode mapping", 0);
				}
				if (!tokenizer.hasMoreTokens()) {
					throw new ParseException("Missing Unicode number for char " + o, 0);
				}
				o = tokenizer.nextToken();
				try {
					toCode = Integer.parseInt(o, 16);
				} catch (NumberFormatException e) {
					Logger.logFine("Unicode num " + o + " is no integer in Unicode mapping");
				}
				// the two nums are char,unicode
				codeToUnicode[code] = String.valueOf((char) toCode);
				Character uc = (char) toCode;
				// In bfchar the first code seen for a character wins the reverse lookup; bfrange
				// entries overwrite it.
				if (!unicodeToCode.containsKey(uc)) unicodeToCode.put(uc, code);
				continue;
			}
			if (line.indexOf("beginbfchar") != -1) {
				mode = 1;
				continue;
			}
			// bfrange takes strings without whitespace as args
			if (line.indexOf("beginbfrange") != -1) {
				boolean eor = false;
				s = "";
				// Lines up to endbfrange are joined and all whitespace removed, so one range may
				// span several lines.
				while (linetokenizer.hasMoreTokens() && !eor) {
					String tok = linetokenizer.nextToken();
					if (tok.indexOf("endbfrange") == -1) {
						// concat all bfrange retrieved lines
						s += tok.trim();
					} else eor = true;
				}
				s = s.replaceAll("\\s", "");
				// Each range yields a start, an end, then a start value or a '[' token followed by
				// one value per code.
				StringTokenizer tokenizer = new StringTokenizer(s, "<>");
				while (tokenizer.hasMoreTokens()){
					String tok = tokenizer.nextToken();
					// Malformed numbers here throw NumberFormatException, not ParseException.
					int sourceStart = Integer.parseInt(tok, 16);
					tok = tokenizer.nextToken();
					int sourceEnd = Integer.parseInt(tok, 16);
					tok = tokenizer.nextToken();
					if (tok.charAt(0) == '['){
						// The list stops early if tokens run out.
						for (int i = sourceStart; i < sourceEnd + 1 && tokenizer.hasMoreTokens(); i++){
							tok = tokenizer.nextToken();
							int u = Integer.parseInt(tok, 16);
							String un = String.valueOf((char) u);
							codeToUnicode[i] = un;
							unicodeToCode.put((char) u, i);
						}
						// skip the closing ']'
						tok = tokenizer.nextToken();
						continue;
					}
					// For range 0000 to 0100 with start value 0x4100, code 0x00FF maps to 0x41FF
					// and code 0x0100 back to 0x4100.
					long unicodes = Long.parseLong(tok, 16);
					int uni = 0;
					for (int i = sourceStart; i < sourceEnd+1; i++){
						codeToUnicode[i] = String.valueOf((char) (unicodes + uni));
						unicodeToCode.put((char) (unicodes + uni), i);
						// wrap at the maximum of the lower byte
						if (++uni > 255) uni = 0;
					}
				}
				mode = 0; // reset
				continue;
			}
		}
	}
	
	/**
	 * used for writing Unicode text into PDF
	 * @param unicode character to look up
	 * @return the mapped character code, or the character itself if unmapped
	 */
	public int getCode(char unicode)
	{
		Integer code = unicodeToCode.get(unicode);
		// Unmapped characters are returned as their own code.
		if (code != null) return code.intValue();
		return unicode; // seems to be a standard mapping
	}
}
