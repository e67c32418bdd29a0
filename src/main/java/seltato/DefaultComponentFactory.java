package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * The component factory of a session: side panel entries in the "welroren.select.*" look of the
 * settings, buttons with the images of the resource JAR.
 */
public class DefaultComponentFactory implements ComponentFactory {

	/** Height of the dialog buttons. */
	private static final int BUTTON_HEIGHT = 24;

	private ResourceLoader resourceLoader;
	private ReaderSettings settings;

	/**
	 * Creates the factory.
	 * @param resourceLoader Resource JAR with the images, may be <code>null</code>.
	 * @param settings Settings, may be <code>null</code> for the product's look.
	 */
	public DefaultComponentFactory(ResourceLoader resourceLoader, ReaderSettings settings) {
		this.resourceLoader = resourceLoader;
		this.settings = (null == settings) ? new ReaderSettings(new ConfigSource(new Properties())) : settings;
	}

	/**
	 * Creates the factory of a named component set.
	 * @param resourceLoader Resource JAR with the images, may be <code>null</code>.
	 * @param settings Settings, may be <code>null</code> for the product's look.
	 * @param name Name of the component set, <code>null</code> for the default one.
	 */
	public DefaultComponentFactory(ResourceLoader resourceLoader, ReaderSettings settings, String name) {
		this(resourceLoader, settings);
	}

	@Override
	public ImageLabel createButton(int kind, String text, int width, int height) {
		boolean link = 3 == kind;
		ImageLabel label = new ImageLabel();
		label.setResourceLoader(this.resourceLoader);
		setLabelText(label, text);
		boolean bold = 0 == kind ? this.settings.isSelectTopFontBold()
				: link ? this.settings.isSelectExtraFontBold(false) : this.settings.isSelectFontBold();
		label.setFont(label.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
		Color color = this.settings.getSelectFontColor(Color.white);
		if (link) {
			color = this.settings.getSelectExtraFontColor(color);
		} else if (2 == kind) {
			color = this.settings.getSelectSiggFunctionFontColor(color);
		}
		label.setForeground(color);
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setBorder(link
				? new EmptyBorder(this.settings.getSelectExtraAlignFontTop(), this.settings.getSelectExtraAlignFontLeft(),
						this.settings.getSelectExtraAlignFontBottom(), this.settings.getSelectExtraAlignFontRight())
				: new EmptyBorder(this.settings.getSelectAlignFontTop(), this.settings.getSelectAlignFontLeft(),
						this.settings.getSelectAlignFontBottom(), this.settings.getSelectAlignFontRight()));
		label.setSize(width, height);
		label.setSelectedLook(null, this.settings.getSelectHighlightFontColor(),
				label.getFont().deriveFont(this.settings.isSelectCurrentFontBold(true) ? Font.BOLD : Font.PLAIN));
		return label;
	}

	/**
	 * Creates a link of the side panel: an entry with an image under its text and a hand cursor.
	 * @param imagePath Entry name of the image in the resource JAR.
	 * @param selectedImagePath Entry name of the image of the selected link, or <code>null</code>.
	 * @param color Text colour, or <code>null</code> for the colour of the kind.
	 * @param kind Kind of the entry, see {@link #createButton(int, String, int, int)}.
	 * @param text Text of the link.
	 * @param width Width.
	 * @param height Height.
	 * @return The link, sized.
	 */
	public ImageLabel createImageLink(String imagePath, String selectedImagePath, Color color, int kind,
			String text, int width, int height) {
		ImageLabel label = createButton(kind, text, width, height);
		label.setImagePath(imagePath);
		if (null != color) {
			label.setForeground(color);
		}
		label.setSelectedLook(selectedImagePath, this.settings.getSelectHighlightFontColor(), label.getFont());
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return label;
	}

	/**
	 * Sets the text of a label of the side panel, in capitals if the settings say so, in the entry font.
	 */
	public void setLabelText(JLabel label, String text) {
		label.setText(null != text && this.settings.isSelectFontCapitals() ? text.toUpperCase() : text);
		int size = this.settings.getSelectFontSize();
		label.setFont(new Font("Dialog", Font.PLAIN, 0 < size ? size : 12));
	}

	@Override
	public ActionButton createButton(String imagePath, String rolloverImagePath, String text, int width) {
		ActionButton button = new ActionButton();
		button.setText(text);
		Image image = getImage(imagePath);
		if (null != image) {
			button.setIcon(new ImageIcon(image));
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			image = getImage(rolloverImagePath);
			if (null != image) {
				button.setRolloverIcon(new ImageIcon(image));
			}
		}
		button.setSize(width, BUTTON_HEIGHT);
		return button;
	}

	@Override
	public ActionButton createButton(int width) {
		return createButton(null, null, Messages.getMessage(91000038), width);
	}

	@Override
	public ActionButton createDefaultButton(int width) {
		ActionButton button = createButton(null, null, "OK", width);
		button.setButtonType(ActionButton.DEFAULT);
		return button;
	}

	@Override
	public Font getPlainFont(Font font) {
		return font.deriveFont(Font.PLAIN);
	}

	@Override
	public Font getItalicFont(Font font) {
		return font.deriveFont(Font.ITALIC);
	}

	@Override
	public Font getBoldFont(Font font) {
		return font.deriveFont(Font.BOLD);
	}

	@Override
	public Font getSmallBoldFont(Font font) {
		return font.deriveFont(Font.BOLD);
	}

	private final Image getImage(String path) {
		return (null == path || null == this.resourceLoader) ? null : this.resourceLoader.getImage(path);
	}
}
