package seltato;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;

/**
 * Data of the standard fonts: the Helvetica widths of WinAnsiEncoding, and the fonts a resource JAR brings.
 */
public class StandardFontData
{
	/** The Helvetica widths of the characters 32 to 255 in 1/1000 em (Adobe AFM, WinAnsiEncoding). */
	public static final int[] charWidths = {
		278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278, // 32
		556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, // 48
		1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778, // 64
		667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556, // 80
		333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556, // 96
		556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584, 350, // 112
		556, 350, 222, 556, 333, 1000, 556, 556, 333, 1000, 667, 333, 1000, 350, 611, 350, // 128
		350, 222, 222, 333, 333, 350, 556, 1000, 333, 1000, 500, 333, 944, 350, 500, 667, // 144
		278, 333, 556, 556, 556, 556, 260, 556, 333, 737, 370, 556, 584, 333, 737, 333, // 160
		400, 584, 333, 333, 333, 556, 537, 278, 333, 333, 365, 556, 834, 834, 834, 611, // 176
		667, 667, 667, 667, 667, 667, 1000, 722, 667, 667, 667, 667, 278, 278, 278, 278, // 192
		722, 722, 778, 778, 778, 778, 778, 584, 778, 722, 722, 722, 722, 667, 667, 611, // 208
		556, 556, 556, 556, 556, 556, 889, 500, 556, 556, 556, 556, 278, 278, 278, 278, // 224
		556, 556, 556, 556, 556, 556, 556, 584, 611, 556, 556, 556, 556, 500, 556, 500 }; // 240

	/**
	 * Registers the TrueType fonts (*.ttf entries) of a resource JAR with the graphics environment.
	 *
	 * @param jar the resource JAR
	 */
	public static void register(ResourceLoader jar)
	{
		for (String name : jar)
		{
			if (name.toLowerCase().endsWith(".ttf"))
			{
				try
				{
					Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(jar.getEntry(name)));
					GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
				}
				catch (Exception ex)
				{
					Logger.logError("Cannot register the font " + name + ": " + ex.getMessage());
				}
			}
		}
	}
}
