/*
 * Client session that authenticates a smart card holder to a SecRouter over HTTPS and performs
 * card-based signing and encryption. The constructor loads the resource JAR, the settings, the
 * language resources and the trusted server certificates, and creates the CardReaderManager
 * through which all card operations pass. loginAtSecRouter runs the challenge exchange: it sends
 * the card's authentication certificate, signs the returned challenge with the card and returns
 * the session cookie. Every router call goes through sendMessage, which posts an encoded message,
 * checks the server's TLS certificates and rejects error result codes. sessionId is shared state:
 * the router overwrites it during login and later requests send it back.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.SwingUtilities;

import welroren.secauthenticator.SecAuthenticator;

public class SeltaToSession extends BaseWelroRen implements
		CertificateSource, Session {

	private String jarName;
	private ClientSettings settings2;
	private int port;
	private String host;
	private String targetPath;
	/**
	 * Exact certificate encodings configured as trusted; wrapping them in ByteArrayKey lets the
	 * set compare them by content.
	 */
	private HashSet<ByteArrayKey> trustedCertificates;
	/**
	 * Built lazily by getCertValidator and kept for later calls.
	 */
	private CertChainValidator certValidator;
	private CardReaderManager cardManager;

	private SecAuthenticator authenticator;
	private String sessionId;
	/**
	 * Fixed at construction: true only if an initial session id was supplied, which decides
	 * whether login sends that id to the router.
	 */
	private boolean hasSession;

	public SeltaToSession(SecAuthenticator secAuthenticator,
			Properties properties, String basePath,
			String jarFileName, DialogFactory dialogFactory)
			throws SecException {
		// Passes no priority properties, URL, initial session id or target path, so the full
		// constructor's defaults apply: the SecRouter host comes from the settings alone and the
		// target path is "/".
		this(secAuthenticator, properties, null, basePath,
				jarFileName, null, dialogFactory, null, null);
	}

	public SeltaToSession(SecAuthenticator secAuthenticator,
			Properties properties, Properties priorityProperties,
			String basePath, String jarFileName, URL url,
			DialogFactory dialogFactory, String initialSessionId,
			String initialTargetPath) throws SecException {
		super(new ClientSettings(
				(properties == null) ? new ConfigSource()
						: new ConfigSource(properties), priorityProperties),
				basePath, url, (jarFileName == null) ? "SecAuthenticator.jar"
						: jarFileName, dialogFactory);
		Logger.logNotice("SecAuthenticator version " + ProductInfo.getVersion());

		this.jarName = ((jarFileName == null) ? "SecAuthenticator.jar"
				: jarFileName);
		// The resource JAR has to be loaded here, before the language resources, the validator and
		// the certificate lookups use getConfig or loadResource.
		loadJarResource();

		if (null != priorityProperties) {
			Logger.logNotice("Priority properties:");
			priorityProperties.list(System.out);
		}

		Logger.logNotice("SecAuthenticator started with session ID "
				+ initialSessionId + " and target path " + initialTargetPath);
		this.authenticator = secAuthenticator;
		this.hasSession = (null != initialSessionId);
		this.sessionId = initialSessionId;
		this.targetPath = ((initialTargetPath == null) ? "/" : initialTargetPath);
		// Must be assigned before loadDefaultProperties, which loads into settings2.
		this.settings2 = ((ClientSettings) getContext());
		if (null == properties) {
			loadDefaultProperties();
		}
		Messages.setLanguage(this.settings2.getLanguage());
		String language = this.settings2.getLanguage();
		String country = this.settings2.getRegion();
		new OidResources(getConfig(), language, country);

		BaseDialog2.setConfig(this);

		this.port = this.settings2.getSecRouterPort();
		// A negative port brings up a dialog, but the constructor keeps going with that port.
		if (this.port < 0) {
			getGuiFactory().createDialog(
					getParentWindow(),
					getString(93130001)).setVisible(
					true);
		}
		// The URL's host is passed to the settings only when a URL was given.
		this.host = this.settings2.getSecRouterHost((null == url) ? null : url.getHost());
		int index = 0;
		this.trustedCertificates = new HashSet<>();
		// Reads trusted certificate names by index 0, 1, 2 and so on, stopping at the first null.
		// Entries that fail to load are logged and skipped, and duplicate encodings collapse in
		// the set.
		while (true) {
			String certName = this.settings2.getTlsCertificate(index);
			if (null == certName) {
				break;
			}

			byte[] certBytes = null;
			try {
				certBytes = loadResource(certName);
			} catch (Exception e) {
				Logger.logThrowable(e);
				Logger.logWarning("Trusted SecRouter certificate " + certName
						+ " not found in download location: "
						+ e);
			}
			if (null != certBytes) {
				Logger.logFine("Loaded trusted SecPKI server certificate "
						+ certName);
				this.trustedCertificates.add(new ByteArrayKey(certBytes));
			}
			index++;
		}

		if (this.trustedCertificates.isEmpty()) {
			Logger.logNotice("No SecRouter server trusted TLS certificate configured.");
		} else {
			Logger.logNotice(this.trustedCertificates.size()
					+ " trusted SecPKI server TLS certificates configured.");
		}

		this.cardManager = new CardReaderManager(this);
	}

	private final void loadDefaultProperties() throws SecException {
		try {
			byte[] propertyBytes = loadResource("SecAuthenticator.properties");
			this.settings2.load(propertyBytes);
		} catch (IOException e) {
			throw new SecException(
					"Could not load properties SecAuthenticator.properties from program archive "
							+ this.jarName + ": " + e);
		}
	}

	/**
	 * Empty override; the constructor loads the JAR itself through loadJarResource.
	 */
	@Override
	protected void loadResourceJar() throws SecException {
	}

	private final void loadJarResource() throws SecException {
		try {
			// Any failure, including one while reading the bytes, becomes a SecException that
			// aborts construction.
			setResourceJar(new ResourceLoader(readJarBytes()));
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SecException("Cannot load " + this.jarName
					+ " as JAR resource: " + e.getMessage());
		}
	}

	private final byte[] readJarBytes() throws IOException {
		Logger.logNotice("Using " + this.jarName + " as resource JAR.");
		return new FileIo().readClasspathFile(this.jarName);
	}

	public final ClientSettings getSettings() {
		return this.settings2;
	}

	public void registerListener(SignEventListener listener) {
		this.cardManager.addListener(listener);
	}

	public void disconnect() {
		this.cardManager.resetAll();
	}

	public CardApplication getSmartCard() throws SecException {
		return this.cardManager.getFirstUnitState();
	}

	public boolean isCardInserted() {
		return this.cardManager.hasReadyUnit();
	}

	@Override
	public boolean isAvailable() {
		return isCardInserted();
	}

	@Override
	public boolean isLoaded() {
		return isCardInserted();
	}

	public void connect(boolean reconnect, String preferredReader)
			throws SecException, IOException {
		boolean exclusive = false;
		boolean verbose = false;
		boolean keepOpen = false;
		boolean checkPin = true;
		boolean readCertificates = true;
		CardSlotHandler slotHandler = null;
		CertSource certSource = null;
		TerminalCapabilities capabilities = null;
		String pin = null;
		CardOptions options = null;

		// An explicit reader name wins; otherwise the last used reader stored in the data
		// directory is used.
		String readerName = preferredReader != null ? preferredReader : CardReaderManager
				.readLastUsedReader(getDataDir());
		this.cardManager.connect(capabilities, reconnect,
				readerName, keepOpen, checkPin, readCertificates, exclusive, verbose, pin, options, slotHandler, certSource);
	}

	public String getReaderName() {
		return this.cardManager.getLastUsedReader();
	}

	public boolean hasCard() {
		return this.cardManager.hasConnectorProperties();
	}

	public CardInfo[] getCardInfos() throws SecException {
		return this.cardManager.listCardReaders();
	}

	@Override
	public ConnectorConfig getConnectorConfig() {
		return this.cardManager.loadConnectorProperties();
	}

	@Override
	public void saveConnectorConfig() {
		this.cardManager.saveConnectorProperties();
	}

	public void loginWithCard(CertChain certChain, String pin)
			throws SecException, IOException {
		this.cardManager.connectTo(certChain, pin, (CardSlotHandler) null, (CertSource) null);
	}

	public void selectSmartCard(String pin) throws SecException {
		// Verifies the PIN against the first signature unit (index 0) only.
		this.cardManager.getSignatureUnit(0).verifyAuthOrDecryptPin(this.cardManager, true, pin, false);
	}

	public byte[] processData(byte[] data,
			byte[] additionalData, Digest digest,
			boolean detached, boolean interactive) throws SecException {
		// Signs only the data with the authentication key; the other parameters are not passed on.
		return this.cardManager
				.signWithAuthKey(data, interactive);
	}

	public X509CertImpl[] getCertificates() throws SecException {
		return new X509CertImpl[] { this.cardManager.getAuthCertificate() };
	}

	public int getDaysUntilCertificateExpiry() {
		try {
			long now = new Date().getTime();
			X509CertImpl[] certificates = getCertificates();
			X509CertImpl certificate = null;
			if (null != certificates) {
				certificate = certificates[0];
			}
			if (null == certificate) {
				return -1;
			}
			// Division truncates toward zero, so 36 hours left gives 1 and 36 hours past gives -1,
			// the same value returned on failure.
			long days = (certificate.getNotAfter().getTime() - now)
					/ 1000L / 3600L / 24L;
			return (int) days;
		} catch (Exception e) {
			Logger.logThrowable(e);
		}
		return -1;
	}

	/**
	 * Returns true when login failed and an error dialog was shown, false on success.
	 */
	public boolean connectOrShowError(String secSignId) {
		boolean interactive = false;

		String errorMessage = null;
		try {
			loginAtSecRouter(secSignId, interactive);
		} catch (SecException e) {
			errorMessage = e.getMessage();
			Logger.logError("tlsConnectAndShowNextPage failed: " + errorMessage);
			// Status 9 also tells the router and the authenticator that the login was cancelled;
			// any other status is only logged.
			switch (e.getStatus()) {
			case 9:
				cancelLogin();
				break;
			default:
				Logger.logThrowable(e);
			}
		}
		if (errorMessage != null) {
			ErrorDialog errorDialog;
			if (secSignId == null) {
				errorDialog = getGuiFactory().createInfoDialog(
						getParentWindow(),
						"Anmeldefehler",
						"Ihre Anmeldung konnte nicht durchgeführt werden: " + errorMessage);
			} else {
				errorDialog = getGuiFactory()
						.createInfoDialog(
								getParentWindow(),
								"SecSign ID Zuordnungsfehler",
								"Ihre SecSign ID \"" + secSignId
										+ "\" konnte nicht zugeordnet werden: "
										+ errorMessage);
			}
			// Started before setVisible so that the ten-second timer runs even if setVisible
			// blocks until the dialog is closed.
			new ErrorDialogCloser(errorDialog).start();
			errorDialog.setVisible(true);
		}
		return errorMessage != null;
	}

	public String loginAtSecRouter(String secSignId, boolean interactive)
			throws SecException {
		Logger.logNotice("Start login at SecRouter " + this.host + ":"
				+ this.port);

		// Throws if the card manager has no authentication certificate, so a card must be
		// connected first.
		X509CertImpl authCertificate = this.cardManager.getAuthCertificate();
		byte[] encodedCertificate = authCertificate.getEncoded();
		Logger.logNotice("Sending the authentication certificate SN="
				+ authCertificate.getSerialNumber() + " of "
				+ authCertificate.getSubject().getName() + " to SecRouter.");
		GetChallengeResponse challengeResponse = (GetChallengeResponse) sendMessage(new GetChallengeRequest(
				this.hasSession ? this.sessionId : null, encodedCertificate));

		byte[] challenge = challengeResponse.getChallenge();

		this.sessionId = challengeResponse.getSessionId();
		Logger.logNotice("SecAuthenticator session ID set by SecRouter to "
				+ this.sessionId);
		byte[] signedChallenge;
		try {
			signedChallenge = processData(challenge, null, null, false, interactive);
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SecException(
					"Cannot sign the session ID from SecRouter: "
							+ e.getMessage());
		}
		// The SecSign ID is saved only after the challenge was signed, so a failed signature
		// leaves the saved ID unchanged.
		if (null != secSignId) {
			storePrevSecSignId(secSignId);
		}
		Logger.logNotice("Returning the signed challenge value to SecRouter.");
		SecRouterMsg response = sendMessage(new VerifySignedChallengeRequest(
				this.sessionId, signedChallenge, this.targetPath));

		if ((response instanceof VerifySignedChallengeResponse)) {
			String sessionCookie = ((VerifySignedChallengeResponse) response)
					.getSubject();
			Logger.logNotice("Received the session cookie from SecRouter.");
			return sessionCookie;
		}
		// Any response type other than VerifySignedChallengeResponse gives null instead of a
		// cookie.
		return null;
	}

	public CreateSecSignIdAuthSessionResponse loginWithSecSignId(
			String secSignId, String serverName, Integer serverPort) {
		try {
			Logger.logNotice("Start SecSign ID login at SecRouter " + this.host
					+ ":" + this.port + " with SecSign ID \"" + secSignId
					+ "\" of SecSign ID server " + serverName + ":"
					+ serverPort);
			// Missing or empty arguments throw here and are reported by the catch below, like send
			// failures; the caller then gets null.
			if ((null == secSignId) || (secSignId.length() < 1)) {
				throw new SecException(
						"SecSign ID login not possible since no SecSign ID given.");
			}
			if ((null == serverName) || (serverName.length() < 1)) {
				throw new SecException(
						"SecSign ID login not possible since no SecSign ID server name given.");
			}
			if (null == serverPort) {
				throw new SecException(
						"SecSign ID login not possible since no SecSign ID server port given.");
			}
			CreateSecSignIdAuthSessionResponse response = (CreateSecSignIdAuthSessionResponse) sendMessage(new CreateSecSignIdAuthSessionRequest(
					this.sessionId, secSignId, serverName, serverPort
							.intValue()));

			storePrevSecSignId(secSignId);
			return response;
		} catch (Exception e) {
			Logger.logThrowable(e);
			getGuiFactory()
					.createInfoDialog(
							getParentWindow(),
							"SecSign ID login error",
							"SecSign ID login could not be started: "
									+ e.getMessage()).show();
		}
		return null;
	}

	public GetSecSignIdAuthSessionStateResponse queryLoginSession(
			boolean endSession) {
		try {
			Logger.logNotice("Querying the state of the SecSign ID login session "
					+ this.sessionId
					+ " at SecRouter "
					+ this.host
					+ ":"
					+ this.port + ".");

			// If the query fails, an info dialog is shown and then System.exit ends the process,
			// so the return null below is never reached.
			return (GetSecSignIdAuthSessionStateResponse) sendMessage(new GetSecSignIdAuthSessionStateRequest(
					this.sessionId, endSession, this.targetPath));
		} catch (Exception e) {
			Logger.logThrowable(e);
			getGuiFactory().createInfoDialog(getParentWindow(),
					"SecSign ID login error",
					"SecSign ID login failed: " + e.getMessage())
					.show();
			System.exit(0);
		}
		return null;
	}

	public void cancelLoginSession() {
		try {
			Logger.logNotice("Canceling the SecSign ID login session "
					+ this.sessionId + " at SecRouter " + this.host + ":"
					+ this.port + ".");

			sendMessage(new CancelSecSignIdAuthSessionRequest(this.sessionId));
		} catch (Exception e) {
			Logger.logThrowable(e);
			Logger
					.logError("Could not cancel the SecSign ID login session "
							+ this.sessionId + " at SecRouter " + this.host
							+ ":" + this.port + ": "
							+ e.getMessage());
		}
	}

	/**
	 * Fails with a SecException at each stage: sending, certificate check, decoding, or a result
	 * code other than 1.
	 */
	public SecRouterMsg sendMessage(SecRouterMsg message)
			throws SecException {
		Logger.logFine("Sending a message of type "
				+ message.getName() + " to SecRouter " + this.host
				+ ":" + this.port);

		int timeout = 60;
		Map headers = null;
		HttpRequest client;
		try {
			client = new UrlConnectionHttpClient("https://" + this.host
					+ ":" + this.port + "/~~~SecRouterMsg~~~", timeout, headers,
					message.getEncoded(), "application/octet-stream", new TrustedCertVerifier(getConfig(), this.trustedCertificates));
			client.sendRequest();
		} catch (IOException e) {
			throw new SecException("Could not send a message to SecRouter: "
					+ e.getMessage());
		}
		try {
			// Checks the server certificates after the request is sent and before the response is
			// decoded, so nothing is parsed from a server that is not accepted.
			checkTlsCertificates(this.host, client
					.getCertificates());
		} catch (Exception e) {
			String error = "Could not get SecRouter's HTTPS certificate: "
					+ e.toString();
			Logger.logThrowable(e);
			Logger.logError(error);
			throw new SecException(error);
		}
		SecRouterMsg response;
		try {
			response = SecRouterMsg.decode(client
					.readResponse(false).getData());
		} catch (Exception e) {
			String error = "Could not read or parse the response message from SecRouter: "
					+ e.toString();
			Logger.logThrowable(e);
			Logger.logError(error);
			throw new SecException(error);
		}
		Logger.logFine("Received a message of type "
				+ response.getName() + " from SecRouter.");
		// Only responses carrying a result code are checked; other message types are returned as
		// they are.
		if ((response instanceof SRResultCodeResponse)) {
			SRResultCodeResponse resultResponse = (SRResultCodeResponse) response;
			if (resultResponse.getResultCode() != 1) {
				Logger.logError("SecRouter returned an error message. "
						+ "Return code "
						+ resultResponse.getResultCode()
						+ ": " + resultResponse.getMessage());

				throw new SecException(resultResponse.getMessage());
			}
		}

		return response;
	}

	private final void checkTlsCertificates(String hostName,
			X509CertImpl[] certificates) throws SecException {
		if ((null == certificates) || (certificates.length < 1)) {
			throw new SecException("No SecRouter https certificate to check.");
		}

		X509CertImpl serverCertificate = null;
		X509CertImpl[] chainCertificates = null;
		try {
			// Index 0 is the server certificate and the rest form the chain; with 3 certificates
			// the chain holds entries 1 and 2.
			serverCertificate = certificates[0];

			chainCertificates = new X509CertImpl[certificates.length - 1];
			for (int i = 1; i < certificates.length; i++) {
				chainCertificates[(i - 1)] = certificates[i];
			}
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SecException(
					"Could not parse SecRouter's TLS certificates: "
							+ e.getMessage());
		}

		// Accepts at once when the server certificate's bytes equal one configured trusted
		// certificate.
		if ((null != this.trustedCertificates)
				&& (this.trustedCertificates.contains(new ByteArrayKey(
						certificates[0].getEncoded())))) {
			Logger.logNotice("SecRouter's certificate of "
					+ serverCertificate.getSubject().getName()
					+ " is identical to a configured trusted certificate.");

			return;
		}

		boolean hasTrustedCertificates = (null != this.trustedCertificates)
				&& (!this.trustedCertificates.isEmpty());
		// Chain validation is tried only when no trusted certificates are configured; if some are
		// configured, a server certificate not among them falls through to the error.
		if (!hasTrustedCertificates) {
			CertChainValidator validator = getCertValidator();
			if (null != validator) {
				Vector errors = new Vector();
				Vector notes = new Vector();

				boolean checkRevocation = false;
				boolean requireCa = true;
				boolean onlineCheck = false;
				validator.add(chainCertificates);
				// Accepted only if validation returns 1 and a subject alternative name matches the
				// host name; the revocation and online checks are off and a CA is required.
				if (1 != validator.validateChain(serverCertificate,
						new Date(), errors, notes, checkRevocation, requireCa,
						onlineCheck)) {
					Logger
							.logWarning("SecRouter certificate of "
									+ serverCertificate.getSubject().getName()
									+ " not accepted during certificate chain validation.");
					for (int i = 0; i < errors.size(); i++) {
						Logger
								.logWarning((String) errors
										.get(i));
					}
				} else {
					String[] subjectNames = serverCertificate.getSubjectAltNames();
					for (int i = 0; i < subjectNames.length; i++) {
						if (TrustedCertVerifier.matchesHostName(hostName,
								subjectNames[i])) {
							Logger.logFine("SecRouter certificate of "
									+ serverCertificate.getSubject().getName()
									+ " contains the subject name \""
									+ subjectNames[i] + "\" "
									+ "which matches the connected host name \""
									+ hostName + "\".");

							return;
						}
					}

					Logger.logWarning("SecRouter certificate of "
							+ serverCertificate.getSubject().getName()
							+ " does not contain a subject name matching the connected host name \""
							+ hostName + "\".");
				}
			}
		}

		// The message and whether the certificate itself is logged depend on whether trusted
		// certificates were configured.
		String error = hasTrustedCertificates ? "SecRouter sent untrusted certificate "
				: "SecRouter's certificate not accepted, because no trusted certificate was configured or the configured URL failed. See above in the log.";

		Logger
				.logError(error
						+ (hasTrustedCertificates ? serverCertificate.toString() : ""));
		throw new SecException(error);
	}

	private final CertChainValidator getCertValidator() {
		ResourceLoader resourceLoader = getConfig();
		// Built once from the certificate repository of the resource loader; stays null while no
		// loader exists.
		if ((null == this.certValidator) && (null != resourceLoader)) {
			CertChainResult chainResult = new CertStackLoader(
					resourceLoader).loadFromRepository();

			this.certValidator = new CertChainValidator(chainResult);
		}

		return this.certValidator;
	}

	public byte[] encryptData(byte[] data) throws SecException {
		Random random = this.cardManager.getRandom();

		int cipherId = getSettings().getCipherId();
		// The only recipient is the card's own decryption certificate, so only that card can
		// decrypt the result.
		byte[][] recipientCertificates = new byte[1][];
		recipientCertificates[0] = this.cardManager.getDecryptCertificate().getEncoded();
		return EncryptionUtil.encrypt(data, recipientCertificates, random,
				cipherId);
	}

	public byte[] decryptData(byte[] data, boolean interactive)
			throws SecException {
		EncryptedData encryptedData = null;
		try {
			AsnSequence sequence = (AsnSequence) DerCodec
					.readObjectFromBytes(data);

			ContentInfo contentInfo = new ContentInfo(sequence);
			encryptedData = (EncryptedData) contentInfo.getDecodedContent();
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SecException(
					"The encrypted data could not be decoded: "
							+ e.getMessage());
		} catch (OutOfMemoryError e) {
			Logger.logThrowable(e);
			throw new SecException(
					"Not enough memory available to decode the encrypted data: "
							+ e.getMessage());
		}

		int recipientIndex = -1;
		X509CertImpl decryptCertificate = this.cardManager
				.getDecryptCertificate();
		// Takes the first recipient whose issuer and serial number both match the card's
		// decryption certificate.
		for (int j = 0; j < encryptedData.getRecipientCount(); j++) {
			Logger.logNotice("Wanted issuer="
					+ encryptedData.getRecipientIssuer(j).getName() + ", SN="
					+ encryptedData.getRecipientSerialNumber(j));
			if ((decryptCertificate.getIssuer().equals(
					encryptedData.getRecipientIssuer(j)))
					&& (decryptCertificate.getSerialNumber().equals(
							encryptedData.getRecipientSerialNumber(j)))) {
				recipientIndex = j;
				break;
			}
		}
		if (0 > recipientIndex) {
			throw new SecException(
					"The encrypted data are not encrypted for the inserted smart card but for issuer="
							+ decryptCertificate.getIssuer().getName() + ", SN="
							+ decryptCertificate.getSerialNumber());
		}

		// Key agreement data present: ECDH, otherwise the content key is decrypted directly
		byte[] keyAgreementData = encryptedData.getKeyAgreementData(recipientIndex);
		byte[] contentKey;
		if (null != keyAgreementData) {
			// The card turns the key agreement data into a shared secret, which this recipient
			// entry then uses to derive the content key.
			byte[] sharedSecret = this.cardManager.decryptData(keyAgreementData,
					interactive);
			try {
				contentKey = encryptedData.deriveContentKey(recipientIndex,
						sharedSecret);
			} catch (Exception e) {
				Logger.logThrowable(e);
				throw new SecException("ECDH decryption failed: "
						+ e.getMessage());
			}
		} else {
			contentKey = this.cardManager.decryptData(encryptedData
					.getEncryptedKey(recipientIndex), interactive);
		}
		try {
			return encryptedData.decryptContent(contentKey);
		} catch (Exception e) {
			Logger.logThrowable(e);
			throw new SecException("Decryption failed: "
					+ e.getMessage());
		}
	}

	public void cancelLogin() {
		Logger.logNotice("SecAuthenticator cancelled");
		// Without a session id the router is not told, but the authenticator is cancelled anyway.
		if (null == this.sessionId) {
			Logger
					.logError("Could not inform the SecRouter that the user cancelled the log-in.");

		} else {
			boolean cancelled = true;

			String error = null;
			try {
				sendMessage(new AbortLoginRequest(this.sessionId, cancelled, error));
			} catch (Exception e) {
				Logger
						.logError("Could not inform the SecRouter that the user cancelled the log-in: "
								+ e.getMessage());
			}
		}
		// Runs even if notifying the router failed.
		this.authenticator.cancel();
	}

	public void reportError(String error) {
		Logger.logNotice("SecAuthenticator error: " + error);

		if (null == this.sessionId) {
			Logger
					.logError("Could not inform the SecRouter about the error occurred here in SecAuthenticator since no session ID is known.");

		} else {
			boolean cancelled = false;
			try {
				// Sends the same abort request as cancelLogin, but with cancelled false and the
				// error text; the authenticator is not cancelled.
				sendMessage(new AbortLoginRequest(this.sessionId, cancelled, error));
			} catch (Exception e) {
				Logger
						.logError("Could not inform the SecRouter about the error occurred here in SecAuthenticator: "
								+ e.getMessage());
			}
		}
	}

	private final String getPrevSecSignIdFile() {
		// The file sits in the data directory, so storePrevSecSignId and loadPrevSecSignId share
		// it.
		return getDataDir() + File.separator + "seltaToPrevSecSignID.txt";
	}

	private final void storePrevSecSignId(String secSignId) {
		String fileName = getPrevSecSignIdFile();
		try {
			// Stored as UTF-8 bytes and read back in the same encoding by loadPrevSecSignId.
			FileIo.writeFile(new File(fileName), secSignId
					.getBytes("UTF-8"));
		} catch (Exception e) {
			Logger
					.logError("Could not read or decode the previously used SecSign ID username stored in "
							+ fileName + ": " + e.getMessage());
		}
	}

	public String loadPrevSecSignId() {
		File file = new File(getPrevSecSignIdFile());
		if (file.exists()) {
			try {
				return new String(FileIo
						.readFileBytes(file), "UTF-8");
			} catch (Exception e) {
				Logger
						.logError("Could not read or decode the previously used SecSign ID username stored in "
								+ file.getAbsolutePath()
								+ ": "
								+ e.getMessage());
			}
		}

		// Also returned when the file exists but cannot be read or decoded.
		return null;
	}

	/**
	 * Hides the given error dialog after ten seconds.
	 */
	class ErrorDialogCloser extends Thread {
		private ErrorDialog dialog;

		public ErrorDialogCloser(ErrorDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {
			try {
				sleep(10000L);
			} catch (InterruptedException e) {
				Logger
						.logError("Sleep interrupted before closing SecAuthenticator's error message dialog: "
								+ e.getMessage());

			}
			// An interrupted sleep still goes on to hide the dialog.
			Logger.logNotice("Closing SecAuthenticator's error message dialog.");

			// The dialog is hidden on the Swing event thread, not on this worker thread.
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					SeltaToSession.ErrorDialogCloser.this.dialog
							.setVisible(false);
				}
			});
		}
	}
}
