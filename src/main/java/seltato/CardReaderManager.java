package seltato;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

/**
 * Manages the smart card signature units and the card reader configuration.
 */
public class CardReaderManager
implements ListenerMarker, SignatureSink, SignEventListener, AttributeCertParser, ComponentFactory2 {

	/**
	 * Created on first need by connect or listCardReaders and then kept; cancelSearch and
	 * clearCardCache only reach this instance.
	 */
	private ServerSignUnitFactory signUnitFactory;
	/**
	 * Null until connect or connectTo sets it, and again after releaseSignatureUnits. Index 0 is
	 * the unit used for auth signing, decryption and the auth and decrypt certificates.
	 */
	private SignUnit[] signatureUnits;
	/**
	 * Encoded attribute certificates searched by parseAttributeCerts; null means none, and
	 * clearCertificates sets it back to null.
	 */
	private Vector<byte[]> certificates = null;
	// Callback methods of known interesting listeners.
	private Vector<CompletionListener> listeners = new Vector<CompletionListener>();
	private Vector<SignatureSink> certListeners = new Vector<SignatureSink>();
	/**
	 * Cached by loadConnectorProperties; saveConnectorProperties sets it back to null so the next
	 * read goes to the file again.
	 */
	private ConnectorConfig connectorProperties;
	/**
	* Provides configuration, resources and GUI services.
	*/
	private BaseWelroRen settings;

	/** Constructor containing local configuration details */
	public	CardReaderManager(BaseWelroRen settings){
			this.settings = settings;
	}

	/**
	* Check whether the given file contents fits to the expected driver version's checksum.
	* @param stream from which the driver contents are read.
	* @param fileName selects the expected checksum and is used for logging.
	* @return true if file contents passed checksum test.
	* @throws IOException if the file contents could not be read.
	*/
	public static boolean verifyDriverFile(InputStream stream, String fileName) throws IOException {
	// The name is matched by suffix, so a full path may be passed. No listed name is a suffix of
	// another, so the order of the branches does not change the outcome. A name not listed leaves
	// expected null.
	Sha256Digest2 md = new Sha256Digest2();
	md.updateStream(stream);
	byte[] cs = md.digest();
	byte[] expected = null;
	if(fileName.endsWith("secctapi.dll")){
		expected = DriverChecksums.SECCTAPI_DLL;
	} else if(fileName.endsWith("secctapi64.dll")){
		expected = DriverChecksums.SECCTAPI64_DLL;
	} else if(fileName.endsWith("libsecCtApiLux86.so")){
		expected = DriverChecksums.LIB_SEC_CT_API_LUX86_SO;
	} else if(fileName.endsWith("libsecCtApiLux86_64.so")){
		expected = DriverChecksums.LIB_SEC_CT_API_LUX86_64_SO;
	} else if(fileName.endsWith("libsecCtApiMacOSX.jnilib")){
		expected = DriverChecksums.LIB_SEC_CT_API_MACOSX;
	} else if(fileName.endsWith("libsecPcscMacOSX.jnilib")){
		expected = DriverChecksums.LIB_SEC_PCSC_MACOSX;
	} else if(fileName.endsWith("secpkcs11.dll")){
		expected = DriverChecksums.SECPKCS11_DLL;
	} else if(fileName.endsWith("secpkcs11_64.dll")){
		expected = DriverChecksums.SECPKCS11_64_DLL;
	} else if(fileName.endsWith("secpcsclib.dll")){
		expected = DriverChecksums.SECPCSCLIB_DLL;
	} else if(fileName.endsWith("secpcsclib64.dll")){
		expected = DriverChecksums.SECPCSCLIB64_DLL;
	} else if(fileName.endsWith("libsecpcsc.so")){
		expected = DriverChecksums.LIBSECPCSC_SO;
	} else if(fileName.endsWith("libsecpcsc64.so")){
		expected = DriverChecksums.LIBSECPCSC64_SO;
	}
	boolean result = ArrayUtil.areEqual(cs, expected);
	if(!result){
		Logger.logError("Mismatch "+ fileName + " " + Asn1Dump.dump(cs) + " to " + Asn1Dump.dump(expected));
	}
	return result;
	}

	/**
	* Check downloaded driver file contents against the expected checksum.
	* @param contents of download.
	* @param fileName without path. Used for the checksum lookup and the error message.
	* @throws IOException if the file contents do not pass the checksum test.
	*/
	public static void verifyDriverBytes(byte[] contents, String fileName) throws IOException {
		// Turning a false result into an exception lets installDrivers stop before the damaged
		// bytes are saved.
		if(!verifyDriverFile(new ByteArrayInputStream(contents), fileName)){
			throw new IOException("The downloaded smart card driver file \"" + 
				fileName +  "\" is damaged.");
		}
	}

	/** Clear certificates, cancel searches and release the signature units. */
	public void resetAll(){
		clearCertificates();
		cancelSearch();
		releaseSignatureUnits();
	}

	/**
	* Cancel slot searches immediately and ignore the rest of a scheduled search.
	*/
	private final void cancelSearch(){
		if(signUnitFactory==null){
			Logger.logNotice("No search to cancel, because there is no sign unit factory yet.");
		}else{
			signUnitFactory.cancelSearches();
		}
	}

	/**
	 * Forget the attribute certificates collected so far.
	 */
	public void clearCertificates(){
		certificates = null;
	}

	/**
	* Close all signature units and forget them.
	*/
	private final synchronized void releaseSignatureUnits(){
		// The first failing close ends the loop and is only logged; the finally block forgets the
		// array in every case, so a later call finds nothing to close.
		try {
			if(null != signatureUnits) {
				for(int i = 0; i < signatureUnits.length; i++)
					signatureUnits[i].closeSignUnit();
			}
		}catch(Exception x){
			Logger.logError(x.toString());
			return;
		}finally{
			signatureUnits = null;
		}
	}

	/**
	* Install the smart card drivers from scdriver.jar, unless they are present already.
	* @param factory for configuration.
	* @param handler for progress callbacks.
	* @return true if the drivers could be installed.
	* @throws IOException if installation failed.
	*/
	private final boolean installDrivers(ServerSignUnitFactory factory, CardSlotHandler handler)
	throws IOException {
	// step counts the progress callbacks. Slot 0 shows the file being handled, slot 1 success and
	// slot 2 failure.
	int step = 1;
	// Drivers already present are neither checked nor rewritten; checksums are only verified on a
	// fresh install.
	if(factory.areDriversPresent()){
		if(null!=handler) handler.setSlotLabel(1, "OK");
		return true;
	}
	Logger.logNotice("Loading smart card driver files");
	boolean nonConform = true;
	// os.name must equal "Linux" or "Mac OS X" exactly; any other value installs the Windows
	// files.
	String os = System.getProperty("os.name");
	System.getProperty("os.arch");
	handler.setSlotLabel(0, "scdriver.jar");
	byte[] driverJarBytes = settings.loadResource("scdriver.jar");
	handler.onCardInserted(step++);
	ResourceLoader driverJar;
	try {
		driverJar = new ResourceLoader(driverJarBytes);
	} catch(IOException x){
		throw new IOException("Cannot unpack driver JAR: " + x.getMessage());
	}

	if("Linux".equals(os)) {
		handler.setSlotLabel(0, "libsecCtApiLux86.so");
		handler.onCardInserted(step++);
		byte[] libsecCtApiLux86 = driverJar.getEntry("libsecCtApiLux86.so");
		// Each entry is verified before it is saved, so a damaged entry ends the install with an
		// IOException and is never written. Files saved before it stay in the data directory.
		verifyDriverBytes(libsecCtApiLux86, "libsecCtApiLux86.so");
		settings.saveFile(libsecCtApiLux86, settings.getDataDir()+ File.separator + "libsecCtApiLux86.so");
		handler.setSlotLabel(0, "libsecCtApiLux86_64.so");
		handler.onCardInserted(step++);
		byte[] libsecCtApiLux86_64 = driverJar.getEntry("libsecCtApiLux86_64.so");
		verifyDriverBytes(libsecCtApiLux86_64, "libsecCtApiLux86_64.so");
		settings.saveFile(libsecCtApiLux86_64, settings.getDataDir()+ File.separator + "libsecCtApiLux86_64.so");
		handler.setSlotLabel(0, "libsecpcsc.so");
		handler.onCardInserted(step++);
		byte[] libsecpcsc = driverJar.getEntry("libsecpcsc.so");
		verifyDriverBytes(libsecpcsc, "libsecpcsc.so");
		settings.saveFile(libsecpcsc, settings.getDataDir()+ File.separator + "libsecpcsc.so");
		handler.setSlotLabel(0, "libsecpcsc64.so");
		handler.onCardInserted(step++);
		byte[] libsecpcsc64 = driverJar.getEntry("libsecpcsc64.so");
		verifyDriverBytes(libsecpcsc64, "libsecpcsc64.so");
		settings.saveFile(libsecpcsc64, settings.getDataDir()+ File.separator + "libsecpcsc64.so");

	} else if("Mac OS X".equals(os)) {
		handler.setSlotLabel(0, "libsecCtApiMacOSX.jnilib");
		handler.onCardInserted(step++);    			
		byte[] libsecCtApiMacOSX = driverJar.getEntry("libsecCtApiMacOSX.jnilib");
		verifyDriverBytes(libsecCtApiMacOSX, "libsecCtApiMacOSX.jnilib");
		settings.saveFile(libsecCtApiMacOSX, settings.getDataDir()+ File.separator + "libsecCtApiMacOSX.jnilib");
		handler.setSlotLabel(0, "libsecPcscMacOSX.jnilib");
		handler.onCardInserted(step++);    			
		byte[] libsecPcscMacOSX = driverJar.getEntry("libsecPcscMacOSX.jnilib");
		verifyDriverBytes(libsecPcscMacOSX, "libsecPcscMacOSX.jnilib");
		settings.saveFile(libsecPcscMacOSX, settings.getDataDir()+ File.separator + "libsecPcscMacOSX.jnilib");
	} else { // defaulting to Windows in case of doubt.
		handler.setSlotLabel(0, "secctapi.dll");
		byte[] secctapi = driverJar.getEntry("secctapi.dll");
		verifyDriverBytes(secctapi, "secctapi.dll");
		settings.saveFile(secctapi, settings.getDataDir()+ File.separator + "secctapi.dll");
		handler.onCardInserted(step++);
		handler.setSlotLabel(0, "secctapi64.dll");
		byte[] secctapi64 = driverJar.getEntry("secctapi64.dll");
		verifyDriverBytes(secctapi64, "secctapi64.dll");
		settings.saveFile(secctapi64, settings.getDataDir()+ File.separator + "secctapi64.dll");
		handler.onCardInserted(step++);
		handler.setSlotLabel(0, "secpkcs11.dll");
		byte[] secpkcs11 = driverJar.getEntry("secpkcs11.dll");
		verifyDriverBytes(secpkcs11, "secpkcs11.dll");
		settings.saveFile(secpkcs11, settings.getDataDir()+ File.separator + "secpkcs11.dll");
		handler.onCardInserted(step++);
		handler.setSlotLabel(0, "secpkcs11_64.dll");
		byte[] secpkcs11_64 = driverJar.getEntry("secpkcs11_64.dll");
		verifyDriverBytes(secpkcs11_64, "secpkcs11_64.dll");
		settings.saveFile(secpkcs11_64, settings.getDataDir()+ File.separator + "secpkcs11_64.dll");
		handler.onCardInserted(step++);
		handler.setSlotLabel(0, "secpcsclib.dll");
		byte[] secpcsclib = driverJar.getEntry("secpcsclib.dll");
		verifyDriverBytes(secpcsclib, "secpcsclib.dll");
		settings.saveFile(secpcsclib, settings.getDataDir()+ File.separator + "secpcsclib.dll");
		handler.onCardInserted(step++);
		handler.setSlotLabel(0, "secpcsclib64.dll");
		byte[] secpcsclib64 = driverJar.getEntry("secpcsclib64.dll");
		verifyDriverBytes(secpcsclib64, "secpcsclib64.dll");
		settings.saveFile(secpcsclib64, settings.getDataDir()+ File.separator + "secpcsclib64.dll");
		handler.onCardInserted(step++);
	}
	// The written drivers are looked up again. If they are still not found, false is returned and
	// connect reports error 608. nonConform holds the success result: it is true unless this check
	// fails.
	if(!factory.areDriversPresent()){
		handler.setSlotLabel(2, "nonconforming drivers");
		nonConform = false;
	}else{
		try {
			// A failing enableSearch also yields false, so connect treats it like a bad checksum.
			factory.enableSearch();
		} catch(Exception x){
			Logger.logError("Card reader drivers incorrect, although checked before: " + x.getMessage());
			return false;
		}
		handler.setSlotLabel(1, "Installation OK");
	}
	return nonConform;
	}

	/**
	* @return true if at least one signature unit is ready.
	*/
	public boolean hasReadyUnit(){
	// A unit only counts as ready once it has certificates.
	if(null == signatureUnits) return false;
	for(int i = 0; i < signatureUnits.length; i++){
		if(signatureUnits[i].hasCertificates()) return true;
	}
	return false;
	}

	/**
	* Install the card drivers if needed and create the signature units, either through
	* the connector or through the locally attached card readers.
	* Unless the connector is used, the used reader names are stored in 'scReader.conf'.
	* @param conMode if <code>true</code>, get the signature units through the connector.
	* @param slotHandler receives the progress; if null, a progress window is shown.
	* @throws ConnectorException if the driver checksum is bad.
	* @throws IOException if the drivers could not be loaded.
	*/
	public void connect(TerminalCapabilities filterClass, boolean conMode, String reader, boolean returnName, boolean returnAttribs, boolean gemGateway, boolean ocspByProxy, boolean sigChk, String sigPin, CardOptions opts, CardSlotHandler slotHandler, CertSource certSource)
	throws ConnectorException, IOException {
	Logger.logNotice(settings.getString(12000000));
	ReaderSettings props = settings.getContext();
	if(null==signUnitFactory)
		signUnitFactory = new ServerSignUnitFactory(props, settings.getConfig(), this);
	int minPinLength = 0;
	int maxPinLength = 0;
	boolean lowQuality = false;
	boolean optionalFirst = true;
	boolean continueOnError = false;
	CombinedService progressWindow = null;
	// Without a caller-supplied handler, a progress dialog is created here and disposed in the
	// finally block below. createDialogFor must return a CombinedServiceImpl for that cast to
	// succeed.
	if(null == slotHandler){
		slotHandler = progressWindow =
		settings.createDialogFor(settings.getParentWindow());
	}
	if(!installDrivers(signUnitFactory, slotHandler)){
		throw new ConnectorException(608, "Bad driver checksum.");
	}
	try {
		signatureUnits = (conMode)?
		signUnitFactory.getConnectorSignUnits(filterClass, reader, loadConnectorProperties(), continueOnError, minPinLength, maxPinLength, lowQuality, ocspByProxy, returnName, returnAttribs, gemGateway, sigChk, sigPin, opts, slotHandler, this, this, certSource)
		:  signUnitFactory.getSignUnits(props, filterClass, reader, optionalFirst, continueOnError, minPinLength, maxPinLength, lowQuality, ocspByProxy, returnName, returnAttribs, gemGateway, sigChk, sigPin, opts, slotHandler, this, this, certSource);
	} finally {
		if(null != progressWindow) ((CombinedServiceImpl) progressWindow).dispose();
	}
	// Reader names are written only for locally attached readers; connector mode leaves
	// scReader.conf unchanged.
	if(!conMode) storeLastUsedReader();
	}

	/**
	* Create the signature units for the given soft key certificate chain.
	* @param chain to use for signing.
	* @throws ConnectorException if the soft key was not accepted.
	*/
	public void connectTo(CertChain chain, String password, CardSlotHandler slotHandler, CertSource certSource)
	throws ConnectorException {
	ReaderSettings props = settings.getContext();
	// This factory is not stored in signUnitFactory, so cancelSearch and saveConnectorProperties
	// do not reach it.
	signatureUnits = new ServerSignUnitFactory(props, settings.getConfig(), this).getSoftKeySignUnits(chain, password, slotHandler, this, this, certSource);
	}

	public CardInfo[] listCardReaders() throws ConnectorException {
	ReaderSettings props = settings.getContext();
	if(null==signUnitFactory)
		signUnitFactory = new ServerSignUnitFactory(props, settings.getConfig(), this);
	try {
		// Any failure, including runtime exceptions, is logged in full and rethrown as a
		// ConnectorException that carries only the message.
		return signUnitFactory.getCards(loadConnectorProperties());
	}catch(Exception x){
		Logger.logThrowable(x);
		throw new ConnectorException("Could not get the list of available smart cards from the connector: "+ x.getMessage());
	}
	}

	// -- SSL parameters --
	@Override
	public TlsSessionCache getSessionCache() { return settings.getSessionCache(); }

	@Override
	public int getPort() { return settings.getPort(); }

	@Override
	public int getTimeout() { return settings.getTimeout(); }

	// -- card reader details --

	/**
	* Read the last used card reader name. It is stored in 'scReader.conf'.
	* @return the reader's name, or null if none.
	*/
	public String getLastUsedReader(){
	return readLastUsedReader(settings.getDataDir());
	}

	/**
	* Read the last used card reader name. It is stored in 'scReader.conf'.
	* @param path directory containing scReader.conf
	* @return the reader's description, or null if none.
	*/
	public static String readLastUsedReader(String path){
	// Only the first line is returned, although storeLastUsedReader writes one line per unit. An
	// empty file yields null, and a missing or unreadable file is logged and also yields null.
	String lastReader = null;
	try {
		String fileName = path+File.separator+"scReader.conf";
		RandomAccessFile scReaderConfig = new RandomAccessFile(fileName, "r");
		lastReader = scReaderConfig.readLine();
		scReaderConfig.close();
	}
	catch(FileNotFoundException x){
		Logger.logNotice("No card reader configuration found. Start search for card reader: " + x.getMessage());
	} catch(IOException x){
		Logger.logError("IOError when reading card reader configuration file. Start search for card reader: " + x.getMessage());
	}
	return lastReader;
	}

	/**
	* Write the descriptions of the used card readers to 'scReader.conf'.
	*/
	private final void storeLastUsedReader(){
	if(null == signatureUnits) return;
	// write smart card reader configuration to file
	try {
		// write last used smart card reader
		new File(settings.getDataDir()).mkdirs();
		// The file is truncated on open. If no unit reports a name, or all names are skipped, it
		// ends up empty and readLastUsedReader then returns null. The mkdirs call above lets the
		// first run create the directory.
		FileOutputStream scReaderConfig = new FileOutputStream(settings.getDataDir()+File.separator+"scReader.conf");
		for(int i = 0; i < signatureUnits.length; i++){
			String lastReader = signatureUnits[i].getCardName();
			if(null != lastReader){
				// The PKCS#11 test is a case-insensitive substring match on the card name. A name
				// like "My pkcs#11 token" is skipped while isRememberReaderPkcs11 is false.
				if(!settings.getContext().isRememberReaderPkcs11()
					&& lastReader.toLowerCase().contains("PKCS#11".toLowerCase())){
					Logger.logNotice("Do not store last used PKCS#11 reader in 'scReader.conf' as configured."); 
				} else {
					// Lines end with CRLF, which RandomAccessFile.readLine accepts as a line end
					// when reading.
					scReaderConfig.write((lastReader+"\r\n").getBytes("UTF-8"));
					Logger.logNotice("Store last used reader '" + lastReader + "' in 'scReader.conf'."); 
				}
			}
		}
		scReaderConfig.close();
	}
	catch(Exception x){
		Logger.logError("IOError when writing card reader configuration file. " + x.getMessage());
	}
	}

	// -- card reader properties --

	/**
	* @return true if connector properties are loaded and the connector is active.
	*/
	public boolean hasConnectorProperties(){
	ConnectorConfig props = loadConnectorProperties();
	// loadConnectorProperties always returns an object; a missing file gives an empty one.
	return (null!=props) && props.isConnectorActive();
	}

	/**
	* Read the directory of 'connectorAccess.properties' from 'connectorAccessPropertiesPath.txt'.
	* @return that directory, or the data directory if the file cannot be read.
	*/
	private final String readConnectorPropertiesPath(){
	String fileName = settings.getDataDir()+File.separator+"connectorAccessPropertiesPath.txt";
	String path = settings.getDataDir();
	try {
		BufferedReader scReaderConfig = new BufferedReader(new FileReader(fileName));
		// The first line is taken verbatim as the directory, without trimming.
		path = scReaderConfig.readLine();
		scReaderConfig.close();
	}
	catch(FileNotFoundException x){
		Logger.logNotice("No custom path to the gematik-connector access properties found. Will look for it in secMgrBrowser.getConfigDir(): " + x.getMessage());
	} catch(IOException x){
		Logger.logThrowable(x);
		Logger.logError("IOError when reading the file containing the path to the gematik-connector access properties. Will look for it in secMgrBrowser.getConfigDir(): " + x.getMessage());
	}
	return path;
	}

	/**
	* Read the connector access properties. They are stored in 'connectorAccess.properties',
	* where the path of this file is stored in 'connectorAccessPropertiesPath.txt'.
	*/
	public ConnectorConfig loadConnectorProperties(){
	// Loaded once. A missing or unreadable file is logged and leaves an empty config cached until
	// saveConnectorProperties clears it, so a file created in between is not seen.
	if(null == connectorProperties){
		connectorProperties = new ConnectorConfig();
		FileReader reader;
		String fileName = readConnectorPropertiesPath()+File.separator+"connectorAccess.properties";
		try {
			reader = new FileReader(fileName);
			connectorProperties.load(reader);
			Logger.logNotice("Gematik-connector access properties read from " + fileName);
			reader.close();
		} catch(FileNotFoundException x){
			Logger.logNotice("No gematik-connector access properties found. Will use locally attached card readers: " + x.getMessage());
		} catch(IOException x){
			Logger.logThrowable(x);
			Logger.logError("IOError when reading the gematik-connector access properties. Will use locally attached card readers: " + x.getMessage());
		}
	}
	return connectorProperties;
	}

	/**
	* Write the connector access properties. They are stored in 'connectorAccess.properties',
	* where the path of this file is stored in 'connectorAccessPropertiesPath.txt'.
	*/
	public void saveConnectorProperties(){
	ConnectorConfig props = loadConnectorProperties();
	String fileName = readConnectorPropertiesPath()+File.separator+"connectorAccess.properties";
	try {
		new File(settings.getDataDir()).mkdirs();
		FileWriter writer = new FileWriter(fileName);
		props.store(writer, "Parameters used by WelroRen clients to access a gematik specified connector for smart card access.");
		writer.close();
		Logger.logNotice("Gematik-connector access properties written to " + fileName);
	}
	catch(Exception x){
		Logger.logThrowable(x);
		Logger.logError("Could not write the connector access properties to " + fileName + ": " + x.getMessage());
	}
	// The cache and the factory's card cache are dropped even if writing failed, so the next load
	// reads whatever is on disk.
	connectorProperties = null; // reload
	if(null != signUnitFactory) 
		signUnitFactory.clearCardCache();

	}

	/**
	* Get the signature unit with the given index.
	* @param index of the signature unit.
	*/
	public SignUnit getSignatureUnit(int index)
	throws ConnectorException {
	if(null == signatureUnits)
		throw new ConnectorException("No signature units are available yet.");
	// Only the upper bound is checked; a negative index reaches the array access and throws
	// ArrayIndexOutOfBoundsException.
	if(signatureUnits.length <= index)
		throw new ConnectorException("Only " + signatureUnits.length
		+ " signature units are available. Index " + index + " does not exist.");
	return signatureUnits[index];
	}

	/**
	* Get the smart card connected to SignatureUnit #0.
	*/
	public CardApplication getFirstUnitState() throws ConnectorException {
		return	getSignatureUnit(0).getCardSession();
	}

	/**
	* Get an instance of the cards random generator.
	* @return the random generator of the first signature unit that is not a fallback,
	* else that of the last fallback unit having one, or null.
	*/
	public Random getRandom(){
	Random smartRandom = null;
	if(null != signatureUnits){
		for(int i = 0; i < signatureUnits.length; i++){
			Random smCardRandom = signatureUnits[i].getRandom();
			if(null != smCardRandom){
				// A card unit's generator is returned at once. A soft cert unit's is only kept as
				// a fallback, and a later soft unit overrides an earlier one.
				if(!signatureUnits[i].isSoftCertUnit()) return smCardRandom;
				smartRandom = smCardRandom;
			}
		}
	}
	return smartRandom;
	}

	/**
	* Use SignatureUnit #0 to sign the given message hash.
	* @param sha1 message hash value calculated elsewhere.
	* @throws ConnectorException if connection to the card reader fails.
	*/
	public byte[] signWithAuthKey(byte[] sha1, boolean prompt)
	throws ConnectorException {
	if(null == signatureUnits)
		throw new ConnectorException("Cannot sign with auth key, because no signature units are available yet.");
	if(signatureUnits.length < 1)
		throw new ConnectorException("Cannot sign with auth key, because 0 signature units are available yet.");
	try {
		return signatureUnits[0].signAuth(sha1, this, prompt);
	} catch(OcspException x){
		Logger.logError("signWithAuthKey failed: " + x.getMessage());
		Logger.logThrowable(x);
		// The OcspException status is carried over into the ConnectorException.
		throw new ConnectorException(x.getStatus(), x.getMessage());
	}
	}

	/**
	* Use SignatureUnit #0 to decrypt the given data.
	* @param crypted message.
	* @throws ConnectorException if connection to the card reader fails.
	*/
	public byte[] decryptData(byte[] crypted, boolean prompt)
	throws ConnectorException {
	if(null == signatureUnits) throw new ConnectorException("Cannot decrypt, because no signature units are available yet.");
	if(signatureUnits.length < 1) throw new ConnectorException("Cannot decrypt, because 0 signature units are available yet.");
	try {
		return signatureUnits[0].decrypt(crypted, this, prompt);
	} catch(OcspException x){
		Logger.logError("decrypt failed: " + x.getMessage());
		Logger.logThrowable(x);
		throw new ConnectorException(x.getStatus(), x.getMessage());
	}
	}

	/**
	* @return the given user certificate's Attribute Certificates, if any.
	* Search the known certificates to find those with a matching serial number,
	* and return all such certificates wrapped in an array. In case of none,
	* return an empty array.
	* @param cert non-null.
	*/
	@Override
	public AttributeCertificate[] parseAttributeCerts(X509CertImpl cert) throws OcspException {
	BigInteger serial = cert.getSerialNumber();
	LinkedList list = new LinkedList();
	// One unparsable entry aborts the whole search with an OcspException, even if other entries
	// would match.
	if(null != certificates){
		Iterator it = certificates.iterator();
		AttributeCertificate attrCert = null;
		while(it.hasNext()){
			try {
				attrCert = new AttributeCertificate((byte[])it.next());
			}catch(Exception xx){
				Logger.logThrowable(xx);
				throw new OcspException(false, "Cannot parse attribute cert: " + xx);
			}
			// Only the base serial number is compared; the issuer is not part of the match.
			if(attrCert.getBaseSerialNumber().equals(serial)) list.add(attrCert);
		}
	}
	return (AttributeCertificate[])list.toArray(new AttributeCertificate[list.size()]);
	}

	/**
	* Get the authentication certificate using SignatureUnit #0.
	* @throws ConnectorException if connection to the card reader fails.
	*/
	public X509CertImpl getAuthCertificate() throws ConnectorException {
	Logger.logNotice(settings.getString(12000008));
	if(null == signatureUnits) throw new OcspException(true, "Cannot get auth cert, because no signature units are available yet.");
	if(signatureUnits.length < 1) throw new OcspException(true, "Cannot get auth cert, because 0 signature units are available yet.");
	return signatureUnits[0].getAuthCert();
	}

	public X509CertImpl getDecryptCertificate() throws OcspException {
	Logger.logNotice(settings.getString(12000008));
	if(null == signatureUnits) throw new OcspException(true, "Cannot get decrypt cert, because no signature units are available yet.");
	if(signatureUnits.length < 1) throw new OcspException(true, "Cannot get decrypt cert, because 0 signature units are available yet.");
	return signatureUnits[0].getDecryptCert();
	}

	// -- ComponentFactory implementation --

	@Override
	public InputDialog createComponent(X509CertImpl cert, Integer soWarningAfter, Integer pinWarningAfter, String k, boolean useKeyAlps, boolean useCardProg, boolean useCardReader){
	return settings.getGuiFactory().createSignDialog(settings.getParentWindow(), cert, soWarningAfter, pinWarningAfter, k, useKeyAlps, useCardProg, useCardReader);
	}

	// -- label implementation --

	@Override
	public ErrorDialog createLabel(String executable, String locName){
	return settings.getGuiFactory().createInfoDialog(settings.getParentWindow(), executable, locName);
	}

	// -- SignatureSink implementation --

	@Override
	public void handleCertificates(byte[] signingCert, byte[] authCert, byte[] decryptCert) throws PropertyVetoException {
		Iterator it = certListeners.iterator();
		while(it.hasNext()){
			SignatureSink listener = (SignatureSink)it.next();
			// A listener throwing PropertyVetoException stops delivery to the remaining listeners.
			listener.handleCertificates(signingCert, authCert, decryptCert);
		}
	}

	// -- SignEventListener implementation --

	@Override
	public void handleEvent(SignUnit unit, CardApplication c, CardFilter s) throws PropertyVetoException {
		// A null card session shows a message dialog instead. Otherwise only listeners that also
		// implement SignEventListener get the event.
		if(null == c) {
			settings.getGuiFactory().createDialog(settings.getParentWindow(), settings.getString(12000009)).setVisible(true);
		} else {
			Iterator listenerIt = listeners.iterator();
			while(listenerIt.hasNext()){
			CompletionListener browserController = (CompletionListener)listenerIt.next();
			if(browserController instanceof SignEventListener){
				SignEventListener browserSignEventHandler = (SignEventListener)browserController;
				browserSignEventHandler.handleEvent(unit, c, s);

				}
			}
		}
	}

	// -- CompletionListener implementation --

	/**
	* Forget the certificates and notify all listeners.
	*/
	@Override
	public void onComplete(){
	clearCertificates();
	// Certificates are cleared before the listeners run, so parseAttributeCerts returns empty
	// arrays during and after onComplete.
	for(int i = 0; i < listeners.size(); i++)
		listeners.elementAt(i).onComplete();
	}

	/**
	* Add a class that wants to get called when the status of the signatureUnits changes.
	* A listener of the same class that was added before is replaced.
	*/
	public void addListener(CompletionListener thread){
	// Replacement is by exact runtime class, not subclass. The new listener goes to the end, so
	// the order follows the last add.
	for(int i = 0; i < listeners.size(); i++){
		if(listeners.elementAt(i).getClass().equals(thread.getClass())){
			listeners.removeElementAt(i);
			break;
		}
	}
	listeners.addElement(thread);
	}

}
