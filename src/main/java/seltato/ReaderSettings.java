package seltato;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Provides typed access to the settings held by a ConfigSource object.
 * In order to use this class, it has to be initialized with a ConfigSource object.
 */
public class ReaderSettings {

	/**
	 * This field is null until init runs, and every getter reads through it.
	 */
	private ConfigSource properties;
	
	/**
	 * This flag is set only at the end of a successful init and is never cleared.
	 */
	private boolean initialized;
	
	private byte[] encodedData = null;
	
	/**
	 * Creates an instance and initializes it with the given properties.
	 * @param properties Passes the properties source to the instance.
	 */
	public ReaderSettings(final ConfigSource properties) {
		// The properties argument must not be null, because init calls getRawData on it.
		init(properties);
	}
	
	/**
	 * May only be called by subclasses.
	 */
	protected ReaderSettings() {
	}

	/**
	 * @param properties The property source for the instance.
	 * @throws IllegalStateException if the instance gets initialized twice.
	 */
	public void init(final ConfigSource properties) {
		// init may run at most once per instance. A second call throws even if the first was given
		// a different source.
		if (this.initialized) {
			throw new IllegalStateException("Cannot call initWithProperties twice.");
		}
		// properties is assigned before getRawData is called, so it stays set even if that call
		// throws.
		this.properties = properties;
		// properties must not be null, or this call throws NullPointerException. If getRawData
		// throws, initialized stays false, so init may be called again.
		this.encodedData = properties.getRawData();
		this.initialized = true;
	}
	
	/**
	 * Checks whether the instance has been initialized.
	 * @return True, if the instance has been initialized; false otherwise.
	 */
	public boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * Returns the properties source.
	 * @return The ConfigSource object.
	 */
	protected ConfigSource getProperties() {
		return this.properties;
	}

	/**
	 * Loads further properties from the given data into the properties source.
	 * @param data The properties data to load.
	 * @throws IOException if the data cannot be read.
	 */
	public void load(final byte[] data) throws IOException {
		// This needs an initialized instance. New keys are added to the same source the getters
		// read, so later lookups see them.
		final InputStream is = new ByteArrayInputStream(data);
		this.properties.load(is);
		// The close is skipped if load throws. ByteArrayInputStream holds no system resource, so
		// nothing is left open.
		is.close();
	}

	/**
	 * Each getter reads the source on every call, so values added later by load are picked up
	 * without caching.
	 */
	public String getLanguage() { return this.getProperties().getProperty("welroren.language", "de"); }
	public String getRegion() { return this.getProperties().getProperty("welroren.region", "DE"); }
	public int getButtonAlignFont() { return this.getProperties().getInt("welroren.buttons.alignfont", -1); }
	public boolean isButtonAllowPlainText() { return this.readBoolean("welroren.buttons.allowplaintext", true); }
	public boolean isButtonAllowScaleText() { return this.readBoolean("welroren.buttons.allowscaletext", true); }
	public boolean isButtonBoldFont() { return this.readBoolean("welroren.buttons.boldfont", false); }
	public boolean isButtonCapitals() { return this.readBoolean("welroren.buttons.capitals", false); }
	public Color getButtonFontColor() { return this.getProperties().getColor("welroren.buttons.fontcolor", Color.WHITE); }
	public int getButtonFontSize() { return this.getProperties().getInt("welroren.buttons.fontsize", 11); }
	public int getButtonLabelFontSize() { return this.getProperties().getInt("welroren.buttons.labelfontsize", 12); }
	public int getButtonMinimalFontSize() { return this.getProperties().getInt("welroren.buttons.minimalfontsize", 5); }
	public boolean isButtonWideFocus() { return this.readBoolean("welroren.buttons.widefocus", false); }
	public Color getButtonOverFontColor() { return this.getProperties().getColor("welroren.buttons.overfontcolor", Color.WHITE); }
	public Color getDialogHeaderFontColor() { return this.getProperties().getColor("welroren.dialogheader.fontcolor", new Color(255, 255, 255)); }
	public int getDialogHeaderFontSize() { return this.getProperties().getInt("welroren.dialogheader.fontsize", 12); }
	public int getDialogHeaderFontX() { return this.getProperties().getInt("welroren.dialogheader.fontx", 12); }
	public int getDialogHeaderFontY() { return this.getProperties().getInt("welroren.dialogheader.fonty", 22); }
	public Color getDialogBackgroundColor() { return this.getProperties().getColor("welroren.dialog.background.color", new Color(255, 255, 255)); }
	public int getDialogBogenObenHeight() { return this.getProperties().getInt("welroren.dialog.bogen.oben.height", 29); }
	public Color getDialogFirstBottomPanelColor() { return this.getProperties().getColor("welroren.dialog.firstbottompanel.color", new Color(0x003366)); }
	public boolean isDialogFirstBottomPanelShow(){ return this.readBoolean("welroren.dialog.firstbottompanel.show", true); }
	public Color getDialogFirstTopPanelColor() { return this.getProperties().getColor("welroren.dialog.firsttoppanel.color", new Color(0x003366)); }
	public boolean isDialogFirstTopPanelShow() { return this.readBoolean("welroren.dialog.firsttoppanel.show", true); }
	public Color getDialogForegroundColor() { return this.getProperties().getColor("welroren.dialog.foreground.color", new Color(0x000000)); }
	public Color getDialogHighlightColor() { return this.getProperties().getColor("welroren.dialog.highlight.color", new Color(0x000000)); }
	public int getFlagAlignLeft() { return this.getProperties().getInt("welroren.flag.align.left", 17); }
	public int getFlagAlignTop() { return this.getProperties().getInt("welroren.flag.align.top", 1); }
	public boolean isSmartCardAllowAlternateReader() { return this.readBoolean("welroren.initsmartcarddialog.allowAlternateReader", true); }
	public Color getSmartCardBalkColor() { return this.getProperties().getColor("welroren.initsmartcarddialog.balkcolor", new Color(0x0000ff)); }
	public Color getSmartCardDialogBgColor() { return this.getProperties().getColor("welroren.initsmartcarddialog.dlgbgcolor", new Color(0xffffff)); }
	public Color getSmartCardLineColor() { return this.getProperties().getColor("welroren.initsmartcarddialog.linecolor", new Color(0xc0c0c0)); }
	public Color getSmartCardTextBgColor() { return this.getProperties().getColor("welroren.initsmartcarddialog.textbgcolor", new Color(0xffffff)); }
	public Color getSmartCardTextColor() { return this.getProperties().getColor("welroren.initsmartcarddialog.textcolor", new Color(0x000000)); }
	public Color getOkButtonColor() { return this.getProperties().getColor("welroren.okdialog.buttoncolor", new Color(0x353b87)); }
	public Color getOkButtonTextColor() { return this.getProperties().getColor("welroren.okdialog.buttontext", new Color(0xffffff)); }
	public Color getOkDialogBgColor() { return this.getProperties().getColor("welroren.okdialog.dlgbgcolor", new Color(0xffffff)); }
	public Color getOkHeaderBgColor() { return this.getProperties().getColor("welroren.okdialog.headerbgcolor", new Color(0xffffff)); }
	public Color getOkHeaderTextColor() { return this.getProperties().getColor("welroren.okdialog.headertext", new Color(0x000000)); }
	public Color getOkLineColor() { return this.getProperties().getColor("welroren.okdialog.linecolor", new Color(0xc0c0c0)); }
	public int getOkLineHeight() { return this.getProperties().getInt("welroren.okdialog.line.height", 1); }
	public boolean isOkSaveOption() { return this.readBoolean("welroren.okdialog.saveoption", false); }
	public Color getPinButtonColor() { return this.getProperties().getColor("welroren.pindialog.buttoncolor", new Color(0x353b87)); }
	public Color getPinButtonTextColor() { return this.getProperties().getColor("welroren.pindialog.buttontext", Color.blue); }
	public String getPinDefaultHeader() { return this.getProperties().getProperty("welroren.pindialog.defaultheader", "gfx/h_login.gif"); }
	public Color getPinDialogBgColor() { return this.getProperties().getColor("welroren.pindialog.dlgbgcolor", new Color(0xffffff)); }
	public Color getPinLineColor() { return this.getProperties().getColor("welroren.pindialog.linecolor", new Color(0xc0c0c0)); }
	public Color getPinInstructionColor() { return this.getProperties().getColor("welroren.pindialog.lPinInstructioncolor", new Color(0x003399)); }
	public Color getPinTextBgColor() { return this.getProperties().getColor("welroren.pindialog.textbgcolor", new Color(0xffffff)); }
	public Color getPinTextColor() { return this.getProperties().getColor("welroren.pindialog.textcolor", new Color(0x000000)); }
	public int getSelectAlignFontBottom() { return this.getProperties().getInt("welroren.select.alignfont.bottom", 0); }
	public int getSelectAlignFontLeft() { return this.getProperties().getInt("welroren.select.alignfont.left", 27); }
	public int getSelectAlignFontRight() { return this.getProperties().getInt("welroren.select.alignfont.right", 13); }
	public int getSelectAlignFontTop() { return this.getProperties().getInt("welroren.select.alignfont.top", 4); }
	public Color getSelectBackgroundColor() { return this.getProperties().getColor("welroren.select.background", new Color(0x003366)); }
	public Color getSelectBottomPanelColor() { return this.getProperties().getColor("welroren.select.bottompanel.color", new Color(0x003366)); }
	public int getSelectBottomPanelHeight() { return this.getProperties().getInt("welroren.select.bottompanel.height", 2); }
	public boolean isSelectBottomPanelShow() { return this.readBoolean("welroren.select.bottompanel.show", true); }
	public Color getSelectDialogSpacerColor() { return this.getProperties().getColor("welroren.select.dialogpanelspacer.color", new Color(0xffffff)); }
	public boolean isSelectDialogSpacerShow() { return this.readBoolean("welroren.select.dialogpanelspacer.show", true); }
	public Color getSelectDisabledFontColor() { return this.getProperties().getColor("welroren.select.disabledfontcolor", new Color(0x687495)); }
	public int getSelectExtraAlignFontBottom() { return this.getProperties().getInt("welroren.select.extra.alignfont.bottom", 0); }
	public int getSelectExtraAlignFontLeft() { return this.getProperties().getInt("welroren.select.extra.alignfont.left", 30); }
	public int getSelectExtraAlignFontRight() { return this.getProperties().getInt("welroren.select.extra.alignfont.right", 13); }
	public int getSelectExtraAlignFontTop() { return this.getProperties().getInt("welroren.select.extra.alignfont.top", 6); }
	public boolean isSelectFontBold() { return this.readBoolean("welroren.select.font.bold", false); }
	public boolean isSelectFontCapitals() { return this.readBoolean("welroren.select.font.capitals", false); }
	public int getSelectFontGap() { return this.getProperties().getInt("welroren.select.fontgap", 3); }
	public int getSelectFontSize() { return this.getProperties().getInt("welroren.select.fontsize", 0); }
	public Color getSelectHighlightFontColor() { return this.getProperties().getColor("welroren.select.highlightfontcolor", new Color(0xffcc2b)); }
	public Color getSelectLeftPanelColor() { return this.getProperties().getColor("welroren.select.leftpanel.color", new Color(0xffffff)); }
	public int getSelectLeftPanelHeight() { return this.getProperties().getInt("welroren.select.leftpanel.height", 47); }
	public int getSelectLogoLeft() { return this.getProperties().getInt("welroren.select.logo.left", 15); }
	public int getSelectLogoWidth() { return this.getProperties().getInt("welroren.select.logo.width", 151); }
	public int getSelectLogoHeight() { return this.getProperties().getInt("welroren.select.logo.height", 47); }
	public boolean isSelectNumbering() { return this.readBoolean("welroren.select.numbering", false); }
	public Color getSelectPanelBackground() { return this.getProperties().getColor("welroren.select.panelbackground", new Color(0x003366)); }
	public boolean isSelectTopFontBold() { return this.readBoolean("welroren.select.topfont.bold", false); }
	public boolean isUsePinPad() { return this.readBoolean("welroren.usepinpad", true); }
	public boolean useDecryptCert() { return this.readBoolean("welroren.pkcs7.usedecryptcert", false); }
	public boolean readAuthDecryptCerts() { return this.readBoolean("welroren.readauthdecryptcerts", true); }
	/**
	 * productValue is returned only when the key is unset. A value set to an empty string is
	 * returned as it is.
	 */
	public String getPinPrompt(final String productValue) { return this.getProperties().getProperty("welroren.pinprompt", productValue); }
	public boolean isLogFileActive() { return this.readBoolean("log.fileactive", true); }
	/**
	 * Any exception from the check falls back to the default name, including the
	 * NullPointerException thrown for a null name, so this never returns a rejected name.
	 */
	public String getLogFileName() {
		final String defaultLogFileName = "signclient.log";
		// '%' is accepted here but '/' and ':' are not, so a directory cannot be given through
		// this key.
		String logFileName = TextUtil.normalize(this.getProperties().getProperty("log.filename", defaultLogFileName));
		try {
			// Only plain file names with a ".log" extension are accepted; '%' is allowed.
			this.validateFileNameStrict(logFileName, "log", false, true);
		} catch (final Exception e) {
			System.err.println("The log file name defaults to " + defaultLogFileName
					+ " because the configured name cannot be used: " + e.getMessage());
			logFileName = defaultLogFileName;
		}
		return logFileName;
	}
	public String getLogDir() { return TextUtil.normalize(this.getProperties().getProperty("log.dir")); }
	public boolean isLogFileNameAlter() { return this.readBoolean("log.filenamealter", true); }
	public boolean isLogFileNameDate() { return this.readBoolean("log.filenamedate", false); }
	public boolean isLogGzip() { return this.readBoolean("log.gzip", true); }
	/**
	 * The default comes from the caller, so the same key can yield different values at different
	 * call sites.
	 */
	public int getLogMaxType(final int defaultValue) { return this.getProperties().getInt("log.maxlogtype", defaultValue); }
	public boolean isSupportReaderCtApi() { return this.readBoolean("welroren.supportreaderctapi", true); }
	public boolean isSupportReaderPcsc() { return this.readBoolean("welroren.supportreaderpcsc", true); }
	public String[] getExcludedPcscReaders() {
		// Empty tokens are dropped, so "A, ;B" gives ["A", "B"]. An unset key gives an empty
		// array, never null.
		final Vector r = new Vector();
		
		final String excludedPcscReaders = this.getProperties().getProperty("welroren.excludedreaderspcsc");
		if (null != excludedPcscReaders) {
			// Reader names are separated by ',' or ';'.
			final StringTokenizer st = new StringTokenizer(excludedPcscReaders, ",;");
			while (st.hasMoreTokens()) {
				final String s = st.nextToken().trim(); // Note that trim() trims both front and back of the token.
				if (s.length() > 0) {
					r.add(s);
				}
			}
		}
		return (String[]) r.toArray(new String[0]);
	}
	public boolean isDebugReader() { return this.readBoolean("welroren.debugreader", false); }
	public boolean isSupportReaderPcscWithoutSecurePin() { return this.readBoolean("welroren.supportreaderpcscwithoutsecurepin", true); }
	public boolean isSupportReaderPkcs11() { return this.readBoolean("welroren.supportreaderpkcs11", true); }
	public boolean isRememberReaderPkcs11() { return this.readBoolean("welroren.rememberreaderpkcs11", true); }
	public boolean isSupportReaderIpc() { return this.readBoolean("welroren.supportreaderipc", false); }
	// Cyberjack IPC configuration
	public String getCyberJackIpcConfigPath() { return this.getProperties().getProperty("secsignerapi.cyberjack.ipc.config.path"); }
	public boolean isSupportReaderCyberJack() { return this.readBoolean("welroren.supportreadercptai.cyberjack", true); }
	public boolean isSupportReaderKaanKobil() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.kaan", "welroren.supportreaderctapi.kobil" }, true); }
	public boolean isSupportReaderTowitokoChipdrive() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.towitoko", "welroren.supportreaderctapi.chipdrive" }, true); }
	public boolean isSupportReaderTowitokoPinpad() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.towitokopinpad", "welroren.supportreaderctapi.chipdrivepinpad" }, true); }
	public boolean isSupportReaderChipdriveDesktop() { return this.readBoolean("welroren.supportreaderctapi.chipdrivedesktop", true); }
	public boolean isSupportReaderOrga() { return this.readBoolean("welroren.supportreaderctapi.orga", true); }
	public boolean isSupportReaderCardman() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.cardman", "welroren.supportreaderctapi.omnikey" }, true); }
	public boolean isSupportReaderOmnikey8751() { return this.readBoolean("welroren.supportreaderctapi.omnikey8751", true); }
	public boolean isSupportReaderCelectronic() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.celectroniccom", "welroren.supportreaderctapi.cardstarcom", "welroren.supportreaderctapi.cardstarmedic2com" }, true); }
	public boolean isSupportReaderCherry() { return this.readBoolean("welroren.supportreaderctapi.cherry", true); }
	public boolean isSupportReaderScmHealth() { return this.readBoolean("welroren.supportreaderctapi.scmhealth", true); }
	public boolean isSupportReaderTelematics() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.telematics", "welroren.supportreaderctapi.germantelematics" }, true); }
	public boolean isSupportReaderHypercom() { return this.readBoolean("welroren.supportreaderctapi.hypercom", true); }
	public boolean isSupportReaderCardstar() { return this.readAnyBoolean(new String[] { "welroren.supportreaderctapi.celectronic", "welroren.supportreaderctapi.cardstar", "welroren.supportreaderctapi.cardstarmedic2" }, true); }
	public boolean isSignatureCertChoiceOne() { return 1 == this.getSignatureCertChoice(); }
	public boolean isSignatureCertChoiceTwo() { return 2 == this.getSignatureCertChoice(); }
	/**
	 * A value of 0, the default, or any value other than 1 or 2 makes both
	 * isSignatureCertChoiceOne and isSignatureCertChoiceTwo false.
	 */
	private final int getSignatureCertChoice() { return this.getProperties().getInt("welroren.tcoscard.signaturecertificatechoice", 0); }
	public boolean isAllowPseudonym() { return this.readBoolean("welroren.cert.allowpseudonym", true); }
	public boolean isSmimeCap() { return this.readBoolean("welroren.pkcs7.smimecap", false); }
	public int getCertExpireWarnDays() { return this.getProperties().getInt("welroren.cert.expirewarndays", 30); }
	public int getDialogHeaderHeight() { return this.getProperties().getInt("welroren.dialog.headerheight", 29); }
	public int getDialogStatusPanelHeight() { return this.getProperties().getInt("welroren.dialog.statuspanel.height", 29); }
	public int getSelectBottomPanelTop() { return this.getProperties().getInt("welroren.select.bottompanel.top", 0); }
	public boolean isDialogStatusPanelShow() { return this.readBoolean("welroren.dialog.statuspanel.show", true); }
	public boolean isSelectLeftPanelShow() { return this.readBoolean("welroren.select.leftpanel.show", false); }
	public int getOcspCacheTimeLimit() { return this.getProperties().getInt(new String[] { "secappserver.ocsp.cachetimelimit", "welroren.ocsp.cachetimelimit" }, 15); }
	public int getOcspTimeTolerance() { return this.getProperties().getInt("welroren.ocsp.timetolerance", 60); }
	public int getOcspReadTimeout() { return this.getProperties().getInt("welroren.ocsp.readtimeout", 30); }
	public int getOcspRetryThresholdMillis() { return this.getProperties().getInt("welroren.ocsp.connecterror.retrythresholdmillis", 1000); }
	public boolean isJdkUrlConnectionEnabled() { return this.readJdkUrlConnection(true); }

	/**
	 * Check the value for the use of java.net.URLConnection. This method can be overridden in derived classes.
	 * @param productValue The value used when the property is not set.
	 * @return productValue when the property is not set, otherwise whether it is "on".
	 */
	protected boolean readJdkUrlConnection(final boolean productValue) {
		
		// This initial value is always overwritten by one of the two branches below.
		boolean retValue = false;
		
		final String jdkurlconnection = this.getProperties().getProperty("welroren.jdkurlconnection");

		if (null == jdkurlconnection) {
			retValue = productValue;
		} else {
			// Any value other than "on" disables the property.
			retValue = jdkurlconnection.equalsIgnoreCase("on");
		}
		
		return retValue;
	}

	/**
	 * @return The configured minimum TLS minor protocol version, 1 by default.
	 */
	public int getTlsMinVersionMinor() {
		return this.getProperties().getInt("welroren.tls.minversionminor", 1);
	}

	/**
	 * @return The configured maximum TLS minor protocol version, Integer.MAX_VALUE by default.
	 */
	public int getTlsMaxVersionMinor() {
		// Integer.MAX_VALUE is the default, so an unset key places no upper limit on the minor
		// version.
		return this.getProperties().getInt("welroren.tls.maxversionminor", Integer.MAX_VALUE);
	}
	
	public Color getButtonFocusColor() { return this.getProperties().getColor("welroren.buttons.focuscolor"); }
	public boolean isSelectExtraFontBold(final boolean productValue) {
		// Like readJdkUrlConnection, this does not trim or warn: a set value other than "on" gives
		// false.
		final String extrafontbold = this.getProperties().getProperty("welroren.select.extrafontbold");
		if (null != extrafontbold) {
			return extrafontbold.equalsIgnoreCase("on");
		}
		return productValue;
	}
	public Color getFlagColor(final Color productValue) { return this.getProperties().getColor("welroren.flag.color", productValue); }
	public String getOkDefaultHeader() { return this.getProperties().getProperty("welroren.okdialog.defaultheader", "gfx/hinweis.gif"); }
	public int getOkLineWidth(final int productValue) { return this.getProperties().getInt("welroren.okdialog.line.width", productValue); }
	public int getOkLineX(final int productValue) { return this.getProperties().getInt("welroren.okdialog.line.x", productValue); }
	public int getOkLineY(final int productValue) { return this.getProperties().getInt("welroren.okdialog.line.y", productValue); }
	public Color getOkTextBgColor(final Color productValue) { return this.getProperties().getColor("welroren.okdialog.textbgcolor", productValue); }
	public Color getOkTextColor(final Color productValue) { return this.getProperties().getColor("welroren.okdialog.textcolor", productValue); }
	public Color getSelectExtraFontColor(final Color productValue) { return this.getProperties().getColor("welroren.select.extrafontcolor", productValue); }
	public Color getSelectFontColor(final Color productValue) { return this.getProperties().getColor("welroren.select.fontcolor", productValue); }
	public boolean isSelectCurrentFontBold(final boolean productValue) {
		// A set value other than "on", including one with surrounding spaces, gives false without
		// a warning.
		final String fontBold = this.getProperties().getProperty("welroren.select.font.current.bold");
		if (null != fontBold) {
			return fontBold.equalsIgnoreCase("on");
		}
		return productValue;
	}
	public Color getSelectSiggFunctionFontColor(final Color productValue) {
		return this.getProperties().getColor("welroren.select.siggfunctionfontcolor", productValue);
	}
	public String getProxyAutoConfUrl() { return this.getProperties().getProperty("proxy.autoconfurl"); }
	public String getProxyHttpsBypass() { return this.getProperties().getProperty("proxy.https.bypass"); }
	public String getProxyHttpsList() { return this.getProperties().getProperty("proxy.https.list"); }
	public boolean isProxyNeverAskUser() { return this.readBoolean("proxy.password.neveraskuser", false); }
	public boolean isProxyMaintainSystemProperties() { return this.readBoolean("proxy.maintain.systemproperties", false); }
	public String getConfigDir() { return TextUtil.normalize(this.getProperties().getProperty("welroren.configdir")); }
	public String getConfigSubdirName() {
		final String s = this.getProperties().getProperty("welroren.configsubdirname");
		// This falls back to ".signclient" whenever TextUtil.isEmpty accepts the configured value.
		return TextUtil.isEmpty(s) ? ".signclient" : s;
	}

	public boolean isValidateCertChain() {
		// Only "off" disables the check; case is ignored but spaces are not. Any other value,
		// including a misspelling, keeps validation on.
		return !this.getProperties().getProperty("secsignerapi.validatecertchain", "on").equalsIgnoreCase("off");
	}

	public boolean isCheckRevocation() {
		// When "secsignerapi.checkrevocation" is set, it decides on its own and
		// "secsignerapi.checkocsp" is ignored. For example, checkrevocation=on with checkocsp=off
		// gives true.
		final String revocationStr = this.getProperties().getProperty("secsignerapi.checkrevocation");
		if (null != revocationStr) {
			return !revocationStr.equalsIgnoreCase("off");
		}
		return !this.getProperties().getProperty("secsignerapi.checkocsp", "on").equalsIgnoreCase("off");
	}

	/**
	 * Return the configuration key for the given card reader.
	 * 
	 * @param index The index of the card reader to provide the key for.
	 * @return The configuration key for the card reader.
	 */
	public String buildCardReaderKey(final int index) {
		// The index is appended in decimal without padding, so index 3 gives
		// "secsignerapi.cardreader.3".
		return "secsignerapi.cardreader." + index;
	}
	
	public String getCardReader(final int index) {
		return this.getProperties().getProperty(this.buildCardReaderKey(index));
	}
	public String getSigPin(final String defaultValue) {
		// The argument is not a fallback: it becomes the last part of the key, and null is
		// returned when that key is unset.
		return this.getProperties().getProperty("secsignerapi.sigpin." + defaultValue);
	}
	public String getSoftCertKeyFile(final int index) {
		return this.getProperties().getProperty("secsignerapi.softcert." + index + ".keyfilename");
	}
	public String getSoftCertCertFile(final int index) {
		return this.getProperties().getProperty("secsignerapi.softcert." + index + ".certfilename");
	}
	public String getSoftCertPassword(final int index) {
		// The decrypt call is an argument, so it runs on every call, even when the plain
		// ".password" entry is set. That plain entry takes precedence whenever it exists.
		return this.getProperties().getProperty("secsignerapi.softcert." + index + ".password",
				PasswordCrypt.decrypt(this.getProperties().getProperty("secsignerapi.softcert." + index + ".encrpassword")));
	}
	public String getJvmVersion() { return this.getProperties().getProperty("welroren.jvm.version"); }	
	/**
	 * Get the name of the resource (that is, the name of the jar file with resources).
	 * @return The (possibly relative or fully qualified) path to the jar file with resources.
	 * @throws IOException if the configured name is not acceptable.
	 */
	public String getResource() throws IOException { return this.loadResource(false); }
	
	/**
	 * Read and check the name of the resource jar file.
	 * @param path When true, "/" and ":" are allowed in the name.
	 * @throws IOException if the configured name is not acceptable.
	 */
	public String loadResource(final boolean path) throws IOException {
		// When "welroren.resource" is unset, the check throws an unchecked NullPointerException
		// rather than IOException.
		final String jar = this.properties.getProperty("welroren.resource");		
		this.validateFileName(jar, "jar", path);
		return jar;
	}
	public String getExtraPinWarning() { return this.getProperties().getProperty("welroren.extrapinwarning", ""); }
	public String getFalsePinWarning(final String productValue) {
		return this.getProperties().getProperty("welroren.falsepinwarning", productValue);
	}
	public int getPinPadTimeoutFirstDigit() { return this.getProperties().getInt("welroren.pinpad.timeoutfirstdigit", 99); }
	public int getPinPadTimeoutSuccessiveDigits() { return this.getProperties().getInt("welroren.pinpad.timeoutsuccessivedigits", 10); }
	public boolean isCheckNonSignatureCertForSigning() { return this.readBoolean("welroren.checknonsignaturecertforsigning", true); }
	public int getWarningExtraHeight() { return this.getProperties().getInt("welroren.dialogs.warning.extraheight", 0); }

	/**
	 * Return the value of the given key in the configuration under consideration
	 * of the default value given if the configuration key does not exist.
	 * The configuration value can be "on" or "off".
	 * In case of an invalid setting the default value is used.
	 */
	protected boolean readBoolean(final String property, final boolean defaultValue) {
		// Every "on"/"off" getter that uses a single key goes through here, so overriding
		// parseBoolean changes all of them at once.
		return parseBoolean(this.getProperties(), property, defaultValue);
	}

	/**
	 * Parse a boolean property given as "on" or "off".
	 * @param properties The properties source.
	 * @param prop The property name, also used for error messages.
	 * @param defaultValue The default value.
	 * @return The parsed value or the default value if unset or invalid.
	 */
	protected boolean parseBoolean(final ConfigSource properties, final String prop, final boolean defaultValue) {
		// Whitespace is trimmed at both ends and case is ignored. Any other value, including an
		// empty string, is logged and replaced by defaultValue.
		final String valueStr = properties.getProperty(prop);
		if (null != valueStr) {
			final String trimmed = valueStr.trim();
			if (trimmed.equalsIgnoreCase("on")) { return true; }
			if (trimmed.equalsIgnoreCase("off")) { return false; }
			Logger.logWarning("Property value for '" + prop + "' is not valid: '" + trimmed + "'. The default value '" + defaultValue + "' will be used instead.");
		}
		return defaultValue;
	}

	/**
	 * Return the value of the given key in the configuration under consideration
	 * of the default value given if the configuration key does not exist.
	 * The configuration value can be "on" or "off".
	 *
	 * In case we are looking for a boolean option which has several equivalent properties, this method can be used with an array of property names.
	 * The first valid setting wins; conflicting later settings are reported and ignored, invalid values are reported and skipped.
	 * @return The value of the first valid setting, or defaultValue if there is none.
	 */
	protected boolean readAnyBoolean(final String[] keys, final boolean defaultValue) {
		// The first key with a valid value decides the result. A later key agreeing with it is
		// silent, and a later key contradicting it is logged and ignored. For example, kaan=off
		// and kobil=on give false with a warning, while kaan=yes and kobil=on log "yes" as invalid
		// and give true. A null or empty key array, or no valid value, gives defaultValue.
		if (null == keys) {
			return defaultValue;
		}
		boolean seen = false;
		boolean value = defaultValue;
		// This list grows as the loop runs, so a conflict warning names only the keys read up to
		// that point.
		String keysStr = "";
		for (int i = 0; i < keys.length; ++i) {
			keysStr += (i > 0 ? ", " : "") + keys[i];
			final String valueStr = this.getProperties().getProperty(keys[i]);
			if (null != valueStr) {
				// All spaces are removed, not only outer ones, so "o n" counts as "on".
				// parseBoolean only trims the ends.
				final String on = TextUtil.replace(valueStr, " ", "");
				if (on.equalsIgnoreCase("on")) {
					// This branch is taken when nothing valid has been seen yet, or the earlier
					// valid value was already true.
					if (!seen || value) {
						seen = true;
						value = true;
					} else {
						Logger.logWarning("Incompatible values for equivalent properties '"
								+ keysStr
								+ "' have been set. Using value '" + value + "'.");
					}
				} else if (on.equalsIgnoreCase("off")) {
					if (!seen || !value) {
						seen = true;
						value = false;
					} else {
						Logger.logWarning("Incompatible values for equivalent properties '"
								+ keysStr
								+ "' have been set. Using value '" + value + "'.");
					}
				} else {
					Logger.logWarning("Property value for '" + keys[i] + "' is not valid: '" + on + "'.");
				}
			}
		}
		return value;
	}

	/**
	 * Perform some security checks on a file name. This method can be called by subclasses.
	 * @param fileName String that contains the file name. Must not be null or throws an unchecked NullPointerException.
	 * @param extension Extension according to which the file name is either valid or not (w/o trailing dot).
	 * @param path When true, allow "/" and ":".
	 * @throws IOException if the file name is not acceptable.
	 */
	protected void validateFileName(final String fileName, final String extension, final boolean path) throws IOException {
		this.validateFileNameStrict(fileName, extension, path, false);
	}

	/**
	 * Perform some security checks on a file name. This method can be called by subclasses.
	 * @param fileName String that contains the file name. Must not be null or throws an unchecked NullPointerException.
	 * @param extension Extension according to which the file name is either valid or not (w/o trailing dot).
	 * @param path When true, allow "/" and ":".
	 * @param percent Allow "%".
	 * @throws IOException if the file name is not acceptable.
	 */
	protected void validateFileNameStrict(final String fileName, final String extension, final boolean path, final boolean percent) throws IOException {
		// The name may contain only ASCII letters, digits, '_', '-' and at most one '.', plus '/'
		// and ':' when path is set and '%' when percent is set. Because only one dot is allowed
		// and the name must end with "." + extension, that one dot is the extension dot. For
		// example, "signclient.log" passes, "a.b.log" and "../x.log" fail on the second dot, and
		// "x log" fails on the space. Characters are checked before the extension, so a name with
		// both faults reports the character.
		if (null == fileName) {
			throw new NullPointerException("No file name to check for illegal values configured.");
		}
		// This tracks whether a dot has already been seen, so the second one is rejected as soon
		// as it is reached.
		boolean dot = false;
		for (int i = 0; i < fileName.length(); ++i) {
			final char c = fileName.charAt(i);
			/*
			 * Check whether we found yet another dot in the file name, which is illegal!
			 */
			if ('.' == c) {
				if (dot) {
					throw new IOException("The configured file name \"" + fileName + "\" contains more than one dot.");
				}
				dot = true;
			}
			if (('.' == c) || ('0' <= c && c <= '9') || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
					|| '_' == c || '-' == c
					|| (path && (('/' == c) || (':' == c)))
					|| (percent && ('%' == c))) {
				continue;
			}
			throw new IOException("The configured file name \"" + fileName + "\" contains the illegal character '" + c
					+ "'.");
		}
		// An empty name passes the loop and fails here, because it cannot end with the extension.
		// Only the file name is lower-cased, so "A.LOG" matches "log".
		final String extension2 = '.' + extension;
		if (!fileName.toLowerCase().endsWith(extension2)) {
			throw new IOException("The configured file name \"" + fileName
					+ "\" does not end with \"" + extension2 + "\".");
		}
	}

}
