package seltato;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the parameters to use for creating a PDF signature.
 * 
 */

public final class SignatureParams implements Serializable {
	private static final long serialVersionUID = 20210226001L;

	/** RGB (0% red, 0% green, 0% blue) */
	public static final float[] BLACK = { 0.0f, 0.0f, 0.0f };

	/** RGB (95% red, 98% green, 99% blue) */
	public static final float[] LIGHT_BLUE = { 0.9490196f, 0.9725490f, 0.9882353f };

	/** RGB (95% red, 97% green, 100% blue) */
	public static final float[] PALE_BLUE = { 0.9490196f, 0.96862745f, 1.0f };

	/** RGB (60% red, 80% green, 100% blue) */
	public static final float[] MEDIUM_BLUE = { 0.6f, 0.8f, 1.0f };

	private boolean visible = true;
	private boolean readOnly = false;
	private boolean locked = false;
	private boolean disabled;

	private byte[] certificate;
	private boolean signed = true;
	private byte[] contents;
	private boolean hasAppearance = true;
	private boolean sealed = false;
	private byte[] appearanceData;
	private byte[] reference;
	private boolean wholePage = true;

	private boolean timestamped = false;

	private boolean ltvEnabled;

	private boolean showName = true;
	private boolean showDate = true;
	private String reason;
	private String signerName;
	private String location;
	private String contactInfo;
	private String fieldName;
	private String dateText;
	private int positionCode = 0;
	private int signatureCount;
	private int[] positions;
	private boolean useSecondary;
	private int rotation = 0;
	private boolean drawBorder = true;
	private String imageFile;
	private String fontName;
	private String customText;
	private String tooltip;
	private int fontSize = 10;
	private boolean showPageNumbers = true;
	private int labelFontSize = 12;
	private boolean usePercent = false;
	private float[] backgroundColor;
	private float[] fontColor;
	private byte[] signatureBytes;

	private int imageWidth = 220;
	private int imageHeight = 70;

	private int page = 1;

	private int template = 1;


	private HashMap<String, String> attributes;

	public SignatureParams() {
		this(null);
	}

	public SignatureParams(final SignatureParams params) {
		super();

		if (params != null) {
			visible = params.isVisible();
			readOnly = params.isReadOnly();
			locked = params.isLocked();
			if (params.getAppearanceData() != null) {
				byte[] d = params.getAppearanceData();
				appearanceData = new byte[ d.length ];
				System.arraycopy(d, 0, appearanceData, 0, d.length);
			}
			if (params.getCertificate() != null) {
				byte[] d = params.getCertificate();
				certificate = new byte[ d.length ];
				System.arraycopy(d, 0, certificate, 0, d.length);
			}
			signed = params.isSigned();
			if (params.getContents() != null) {
				byte[] d = params.getContents();
				contents = new byte[ d.length ];
				System.arraycopy(d, 0, contents, 0, d.length);
			}
			hasAppearance = params.hasAppearance();
			sealed = params.isSealed();
			if (params.getReference() != null) {
				byte[] d = params.getReference();
				reference = new byte[ d.length ];
				System.arraycopy(d, 0, reference, 0, d.length);
			}
			wholePage = params.isWholePage();
			timestamped = params.isTimestamped();
			ltvEnabled = params.isLtvEnabled();
			fieldName = params.getFieldName();
			reason = params.getReason();
			signerName = params.getSignerName();
			location = params.getLocation();
			dateText = params.getDateText();
			showName = params.isShowName();
			showDate = params.isShowDate();
			page = params.getPage();
			positionCode = params.getPositionCode();
			rotation = params.getRotation();
			imageWidth = params.getImageWidth();
			imageHeight = params.getImageHeight();
			drawBorder = params.isDrawBorder();
			backgroundColor = params.getBackgroundColor();
			fontColor = params.getFontColor();
			customText = params.getCustomText();
			tooltip = params.getTooltip();
			fontSize = params.getFontSize();
			showPageNumbers = params.isShowPageNumbers();
			labelFontSize = params.getLabelFontSize();
			usePercent = params.isUsePercent();
			imageFile = params.getImageFile();
			fontName = params.getFontName();
		}

	}

	/**
	 * use the pdf signature annotation while signing
	 * 
	 * @param signatureVisibile true, if signature annotation should be active
	 */
	public void setVisible(boolean signatureVisibile) {
		this.visible = signatureVisibile;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * the pdf signature annotation should be readonly while signing
	 * 
	 * @return true, if signature annotation should be readonly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * the pdf signature annotation should be displayed but disabled while signing
	 * (default: false)
	 * 
	 * @return true, if signature annotation should be disabled
	 */
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * get the reason for signing the document as text
	 * 
	 * @return reason for signing the document
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * 
	 * @param signerName the name displayed on the signature annotation
	 */
	public void setSignerName(final String signerName) {
		this.signerName = signerName;
	}

	/**
	 * 
	 * @return name of the signature holder formatted for signature display
	 */
	public String getSignerName() {
		return signerName;
	}

	/**
	 * get the location of the signing action as text
	 * 
	 * @return location of the signing action
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * get the contact info of the signer
	 * 
	 * @return contact info of the signer
	 */
	public String getContactInfo() {
		return contactInfo;
	}

	/**
	 * should the signers name be displayed
	 * 
	 * @return true, if the signers name should be displayed
	 */
	public boolean isShowName() {
		return showName;
	}

	/**
	 * should the signing date be displayed
	 * 
	 * @return true, if the signing date should be displayed
	 */
	public boolean isShowDate() {
		return showDate;
	}

	public int getPage() {
		return page;
	}

	/**
	 * get the name of form field that will be "filled" with the signature when
	 * signing
	 * 
	 * @return name of the form field
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * get the date and time of the signing action as text
	 * 
	 * @return date and time of the signing action
	 */
	public String getDateText() {
		return dateText;
	}

	public int getPositionCode() {
		return positionCode;
	}

	public int[] getPositions() {
		return positions;
	}

	/**
	 * get the splitted representation of the siganture position
	 * 
	 * @return int array with values: page, x-pos, y-pos
	 */
	public int[] getPositionParts() {

		/** index 0 contains one less than the page to be signed */
		final int pageToBeSigned = (this.positionCode / 10000) - 1;
		final String coord = String.valueOf(positionCode < 0 ? 10000 - positionCode : positionCode);

		/** value of p1 is x and p2 is y */
		int p1 = 0, p2 = 0;

		// Standard value is 0
		try {
			final int leng = coord.length();
			if (leng > 4) {
				p1 = Integer.parseInt(coord.substring(leng - 4, leng - 2));
				p2 = Integer.parseInt(coord.substring(leng - 2));
			}

		} catch (final NumberFormatException e) {
			Logger.logWarning("Error parsing PDF signatures position: " + coord + " " + e.getMessage());
		}

		return new int[] { pageToBeSigned, p1, p2 };
	}

	/**
	 * get the width of the signature image
	 * 
	 * @return width of the signature image
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * get the height of the signature image
	 * 
	 * @return height of the signature image
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * get the optional rotation for the signature annotation
	 * 
	 * @return rotation
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * should a border be drawn around the pdf signature
	 * 
	 * @return true if border be drawn, false otherwise
	 */
	public boolean isDrawBorder() {
		return drawBorder;
	}

	/**
	 * get the image file of the signature annotation
	 * 
	 * @return name of image file
	 */
	public String getImageFile() {
		return imageFile;
	}

	public String getFontName() {
		return fontName;
	}

	/**
	 * get the custom text of the signature annotation
	 * 
	 * @return custom text
	 */
	public String getCustomText() {
		return customText;
	}

	public String getTooltip() {
		return tooltip;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getLabelFontSize() {
		return labelFontSize;
	}

	/**
	 * if the pdf authenticator's page property gives page number as percent value
	 * of total page numbers
	 * 
	 * @return true, if the pdf by using percental page numbers
	 */
	public boolean isUsePercent() {
		return usePercent;
	}

	/**
	 * should page numbers be shown
	 * 
	 * @return true, if page numbers shall be shown, otherwise false
	 */
	public boolean isShowPageNumbers() {
		return showPageNumbers;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public boolean isSigned() {
		return signed;
	}

	public byte[] getContents() {
		return contents;
	}

	/**
	 * the contents value of the signature
	 * 
	 * @param contents
	 */
	public void setContents(byte[] contents) {
		this.contents = contents;
	}

	public boolean hasAppearance() {
		return hasAppearance;
	}

	public boolean isSealed() {
		return sealed;
	}

	public byte[] getAppearanceData() {
		return appearanceData;
	}

	/**
	 * @param appearanceData the image (JPEG or PNG) shown in the signature annotation
	 */
	public void setAppearanceData(byte[] appearanceData) {
		this.appearanceData = appearanceData;
	}

	/**
	 * @return the mode choosing the parts of the signer's name shown, see
	 *         {@link SignatureTextBuilder#buildSignatureText}
	 */
	public int getTemplate() {
		return template;
	}

	public byte[] getReference() {
		return reference;
	}

	public boolean isWholePage() {
		return wholePage;
	}

	public boolean isTimestamped() {
		return timestamped;
	}

	public boolean isLtvEnabled() {
		return ltvEnabled;
	}

	/**
	 * the background color of the signature annotation
	 * 
	 * @return null if background color shall not be used
	 */
	public float[] getBackgroundColor() {
		return backgroundColor;
	}

	public float[] getFontColor() {
		return fontColor;
	}

	public byte[] getSignatureBytes() {
		return signatureBytes;
	}

	/**
	 * the signature data
	 * 
	 * @param signatureBytes
	 */
	public void setSignatureBytes(byte[] signatureBytes) {
		this.signatureBytes = signatureBytes;
	}

	/**
	 * the number of signatures
	 * 
	 * @return
	 */
	public int getSignatureCount() {
		return signatureCount;
	}

	public boolean isUseSecondary() {
		return useSecondary;
	}

	public HashMap<String, String> getAttributes() {
		return attributes;
	}

}
