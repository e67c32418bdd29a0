package seltato;

import java.awt.Font;
import java.io.ByteArrayInputStream;

/**
 * The font program embedded in a PDF font (FontFile, FontFile2, FontFile3), loaded as an AWT font.
 */
class FontProgram
{
	private Font font;
	private boolean twoByteCodes;

	/**
	 * Loads an embedded font program.
	 *
	 * @param pdfFont the PDF font holding it
	 * @param fontType the font type (PdfFont.fontTypeName)
	 * @param hasEncoding whether the font dictionary gives an encoding
	 * @param encodingType the base encoding
	 * @param symbolic whether the font is symbolic
	 * @param fontFileKey the key of the font file in the font descriptor
	 * @param data the decoded font file
	 * @return the font program
	 * @throws Exception if Java cannot read the font file
	 */
	static FontProgram create(PdfFont pdfFont, int fontType, boolean hasEncoding, int encodingType,
		boolean symbolic, String fontFileKey, byte[] data) throws Exception
	{
		FontProgram program = new FontProgram();
		program.twoByteCodes = fontType == 4 || fontType == 5 || fontType == 7; // CID fonts
		program.font = Font.createFont("FontFile2".equals(fontFileKey) ? Font.TRUETYPE_FONT : Font.TYPE1_FONT,
			new ByteArrayInputStream(data));
		return program;
	}

	/**
	 * Returns whether the font's character codes have two bytes.
	 */
	boolean usesTwoByteCodes()
	{
		return twoByteCodes;
	}

	/**
	 * Releases the font.
	 */
	void release()
	{
		font = null;
	}
}
