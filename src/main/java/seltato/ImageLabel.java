package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JLabel;

/**
 * A label that draws an image of the resource JAR under its text, e.g. a header bar or an entry of
 * the side panel. Selected, it shows its selected image, text colour and font.
 */
public class ImageLabel extends JLabel {

	private ResourceLoader resourceLoader;
	private Image image;
	private Image selectedImage;
	private boolean selected = false;
	private Color plainColor;
	private Color selectedColor;
	private Font plainFont;
	private Font selectedFont;

	/**
	 * Sets the resource JAR that the images are read from.
	 */
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * Shows the image with the given name from the resource JAR; nothing if it is not there.
	 * @param path Entry name, e.g. "gfx/nOb.gif".
	 */
	public void setImagePath(String path) {
		this.image = loadImage(path);
		repaint();
	}

	/**
	 * Sets the look of the selected label; the present text colour and font are the plain look.
	 * @param path Entry name of the selected image, or <code>null</code> for the plain image.
	 * @param color Text colour, or <code>null</code> for the plain one.
	 * @param font Font, or <code>null</code> for the plain one.
	 */
	void setSelectedLook(String path, Color color, Font font) {
		this.selectedImage = loadImage(path);
		this.plainColor = getForeground();
		this.plainFont = getFont();
		this.selectedColor = color;
		this.selectedFont = font;
	}

	/**
	 * Shows the label selected or not.
	 */
	public void setSelected(boolean selected) {
		if (selected != this.selected) {
			this.selected = selected;
			Color color = selected ? this.selectedColor : this.plainColor;
			Font font = selected ? this.selectedFont : this.plainFont;
			if (null != color) {
				setForeground(color);
			}
			if (null != font) {
				setFont(font);
			}
			repaint();
		}
	}

	private final Image loadImage(String path) {
		if (null == path || null == this.resourceLoader) {
			return null;
		}
		Image img = this.resourceLoader.getImage(path);
		if (null == img) {
			Logger.logWarning("Image " + path + " not found in the resource JAR.");
		}
		return img;
	}

	/** Draws the image, then the text. */
	@Override
	protected void paintComponent(Graphics g) {
		Image img = this.selected && null != this.selectedImage ? this.selectedImage : this.image;
		if (null != img) {
			g.drawImage(img, 0, 0, this);
		}
		super.paintComponent(g);
	}
}
