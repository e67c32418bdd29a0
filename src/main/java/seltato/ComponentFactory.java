package seltato;

import java.awt.Font;

/**
 * Makes the buttons, labels and fonts of the dialogs in the look that the settings and the resource JAR give.
 */
public interface ComponentFactory {

	/**
	 * Creates an entry of the side panel.
	 * @param kind 0 heading, 1 entry, 2 function entry, 3 link.
	 * @param text Text of the entry.
	 * @param width Width.
	 * @param height Height.
	 * @return The entry, sized.
	 */
	public ImageLabel createButton(int kind, String text, int width, int height);

	/**
	 * Creates a button with an image under its text.
	 * @param imagePath Entry name of the image in the resource JAR, or <code>null</code>.
	 * @param rolloverImagePath Entry name of the image shown under the mouse, or <code>null</code>.
	 * @param text Text of the button.
	 * @param width Width.
	 * @return The button, sized.
	 */
	public ActionButton createButton(String imagePath, String rolloverImagePath, String text, int width);

	/**
	 * Creates the cancel button of a dialog.
	 * @param width Width.
	 * @return The button, sized.
	 */
	public ActionButton createButton(int width);

	/**
	 * Creates the OK button of a dialog, its default button.
	 * @param width Width.
	 * @return The button, sized.
	 */
	public ActionButton createDefaultButton(int width);

	/** Returns the font for plain text, given the product's font. */
	public Font getPlainFont(Font font);

	/** Returns the font for italic text, given the product's font. */
	public Font getItalicFont(Font font);

	/** Returns the font for bold text, given the product's font. */
	public Font getBoldFont(Font font);

	/** Returns the font for small bold text, given the product's font. */
	public Font getSmallBoldFont(Font font);
}
