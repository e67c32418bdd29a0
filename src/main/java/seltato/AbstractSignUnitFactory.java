package seltato;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Instances of this class find smart cards on a computer and at a
 * gematik connector to create SignUnit instances.
 * 
 */
public abstract class AbstractSignUnitFactory extends CardDriverFactory implements SessionContext {
    private ResourceLoader m_jar;               // resources of the server JAR
    private ResourceLoader jarOverride;        // optional resource JAR from the configuration
    private ReaderSettings readerConfig;   // configured reader settings
    private LinkedList<SignUnit> signUnits;  // the found sign units, null if no search is running
    private ConnectorClient m_connectorCardQuery;  // lists the cards at the connector

    /**
     * The only constructor.
     * @param props configured settings
     * @param parser for parsing attribute certificates, if available.
     * @param initDrivers passed to the driver initialisation.
     * @param serverJar the name of the server JAR with the static resources; may be null.
     * @throws OcspException if the server JAR cannot be loaded or parsed.
     */
    public AbstractSignUnitFactory(ReaderSettings props, AttributeCertParser parser,
                                   boolean initDrivers, String serverJar) throws OcspException {
        super(parser);
        // obtain the configured settings
        this.readerConfig = props;

        // Without a server JAR the fonts, the OIDs and the override JAR are all skipped, so m_jar
        // stays null and getSignerIcon and readDriverFromJar return null.
        if (serverJar != null)
        {// register the fonts and set language and region for OIDs
            byte[] bytes = null;
            // Any read failure aborts the constructor with an OcspException, so the drivers are
            // never loaded for this instance.
            try {//read the server jar bytes
                bytes = FileIo.readFileBytes(serverJar);
                Logger.logNotice("Loaded the server's JAR file as resource JAR from the working directory.");
            } catch (Exception ex) {
                Logger.logThrowable(ex);
                throw new OcspException(false, "Could not load SecSignerServer's JAR: " + ex.getMessage());
            }

            // The OIDs and fonts of the server JAR are set up first, so the override JAR's fonts
            // are registered after them.
            try {
                ResourceLoader localJar;
                // create JAR from the bytes which were read
                localJar = new ResourceLoader(bytes);
                // keep the handle to load resources from JAR
                initOids(localJar);
                // register fonts loaded from the JAR
                FontUtils.register(localJar);

                //-- optionally override settings with the configured resource jar
                String resJar = props.getResource();
                // The configured resource JAR is only considered when a server JAR was given.
                if (null != resJar) {
                    ResourceLoader resLoader = new ResourceLoader(resJar);
                    setOverrideJar(resLoader);
                    // register fonts loaded from the resource JAR override
                    FontUtils.register(resLoader);
                }
            } catch (IOException ex) {
                Logger.logThrowable(ex);
                throw new OcspException(false, "Could not parse the content of the SecPKI server JAR: " + ex.getMessage());
            }

        } // if-JAR
        // enable smart card interface (PKCS#11 drivers)
        loadDrivers(initDrivers);
    } // ctor

    /**
     * Search for the configured smart card readers and collect associated SignUnit
     * instances, followed by the configured soft cert sign units.
     * @param config the settings listing the card readers and soft cert files.
     * @param filterClass for excluding specific cards; may be null.
     * @param defaultReader the reader name used if no first reader is configured; may be null.
     * @param optionalFirst true to initialise the first sign unit even without a configured reader name.
     * @param continueOnError true to continue with remaining card readers after a failure
     * of an initCardReader call, and to add the soft cert sign units.
     * @param minPinLength minimum length of a PIN code on the card.
     * @param maxPinLength maximum length of a PIN code on the card.
     * @param sigPin a known PIN code for automatic signing; may be null to indicate missing PIN.
     * @param opts card options.
     * @param handler for the slot information and slot listeners, may be null.
     * @param listener handler for the sign unit events, may be null.
     * @param store where the signatures will be uploaded to.
     * @param certSource for validating the own certificate at initialization; may be null.
     * @return the list with all SignUnit instances created.
     * @throws OcspException if a card reader fails and continueOnError is false.
     */
    public SignUnit[] getSignUnits(ReaderSettings config, TerminalCapabilities filterClass,
                                   String defaultReader, boolean optionalFirst, boolean continueOnError,
                                   int minPinLength, int maxPinLength, boolean lowQuality,
                                   boolean ocspByProxy, boolean returnName, boolean returnAttribs,
                                   boolean gemGateway, boolean sigChk,
                                   String sigPin, CardOptions opts, CardSlotHandler handler, 
                                   SignEventListener listener, SignatureSink store,
                                   CertSource certSource)
    throws OcspException
    {
    // i is the slot number shared by the card readers and the soft cert units that follow them.
    int i = 0;
    String slotName;
        String listName = null;
    SignUnit inst = null;
    CardFilter slotInfo = null;

        // initialize all SignUnits at all card readers
        signUnits = new LinkedList<SignUnit>();
        // Runs until the first index with no configured reader, so a gap in the reader keys ends
        // the search.
        do {

            // read the property - i=0 falls back to the default reader:
            slotName = config.getCardReader(i);
            // Only index 0 falls back to defaultReader; later indexes need an explicit entry.
            if (null == slotName && i == 0) slotName = defaultReader;

            // no more readers configured
            if (null == slotName) {
                String message = "No entry \"" + config.buildCardReaderKey(i) + "\" in property file. "
                                 + i + " smart card readers configured.";
                boolean finished = true;

                // A missing first reader is only worth a warning if it is not optional; with
                // optionalFirst the loop goes on and creates a unit with a null reader name.
                if (i == 0)
                    if (optionalFirst)
                        finished = false;    // the optional first sign unit is initialised without a reader name
                    else
                        Logger.logWarning(message);
                else
                    Logger.logFine(message);

                if (finished) {
                    // Soft cert files are only read when continueOnError is true. They stop at the
                    // first index j without a key file and take slot numbers after the readers.
                    // Example: readers 0 and 1 leave i at 2, so soft certs 0 and 1 get slots 2 and
                    // 3.
                    for (int j = 0; continueOnError &&
                                    null != config.getSoftCertKeyFile(j); j++) {
                        try {
                            String keyFile = config.getSoftCertKeyFile(j);
                            String label = new File(keyFile).getName();
                            Logger.logNotice("Initialising soft cert signature unit " + j + "/" + i
                                             + " with label " + label);
                            String password = config.getSoftCertPassword(j);

                            SoftCertSignUnit inst2 = new SoftCertSignUnit(config.getSoftCertCertFile(j),
                            keyFile, password,
                            returnName, returnAttribs, gemGateway, i,
                            label, null, getConfig2(), this);

                            Logger.logNotice("Soft cert signature unit " + j + "/" + i + " ok.");
                            signUnits.add(inst2);
                        } catch (Exception e) {    // don't give up because of these files
                            Logger.logThrowable(e);
                            Logger.logError("Could not initialise soft cert signature unit " + j + "/" + i + ": " + e);
                        }
                        i++;
                    }
                    // Leaves the do-while; this is the only normal exit of the loop.
                    break;    // no reader found -> exit while() loop
                }
            } // if-no entry

            // query card information for the target slot
            if (null != handler) slotInfo = handler.getSlotInfo(i);

            listName = slotName;    // smartcard reader label
            try {
                inst = new SoftCertSignUnit(filterClass, slotName, i, listName,
                    driverRef, continueOnError, minPinLength, maxPinLength,
                    lowQuality, ocspByProxy, getConfig2(), returnName,
                    returnAttribs, gemGateway, sigChk, sigPin,
                    opts, this, slotInfo, handler,
                    collectHandlers(handler, listener, i),
                    store, certSource);

                // cancelSearches may set signUnits to null at any time; checking before the add
                // turns a cancel into an exception instead of a NullPointerException.
                if (null == signUnits)    // cancel request?
                    throw new OcspException(false, "getSignUnits interrupted, because the search was canceled.");
                // The unit is added before initCardReader, so cancelSearches can stop it while it
                // initialises, and it stays in the result even if initialisation fails.
                signUnits.add(inst);

                inst.initCardReader();
            } catch (OcspException e) {

                Logger.logThrowable(e);
                String msg = "Could not initialise card reader " + i + ": " + e;
                Logger.logWarning(msg);

                // A cancel is always rethrown, even when continueOnError is true.
                if (!continueOnError || null == signUnits)
                    throw e;

                reportError(msg);
            }
            i++;
        } while (true);

        // A cancel during the last iteration is only noticed here.
        if (null == signUnits)    // cancel request?
            throw new OcspException(false, "getSignUnits interrupted, because the search was canceled.");
        SignUnit[] aResult = new SignUnit[signUnits.size()];
        aResult = signUnits.toArray(aResult);
        // Null marks that no search is running, which makes cancelSearches do nothing.
        signUnits = null;    // end of search
        return aResult;
    } // getSignUnits

    /**
     * Create a sign unit for the first suitable smart card at a Connector.
     * @param filterClass for excluding gematik cards which were already tried; may be null.
     * @param preferredCard the name of the card to use; may be null to accept any card.
     * @param conInfo the Connector access details.
     * @param continueOnError true to log errors instead of throwing them.
     * @param minPinLength minimum length of a PIN code on the card.
     * @param maxPinLength maximum length of a PIN code on the card.
     * @param sigPin a known PIN code for automatic signing; may be null to indicate missing PIN.
     * @param opts card options.
     * @param handler for the slot information and slot listeners, may be null.
     * @param listener handler for the sign unit events, may be null.
     * @param store where the signatures will be uploaded to.
     * @param certSource for validating the own certificate at initialization; may be null.
     * @return the list with all SignUnit instances created.
     * @throws OcspException if the Connector is not active, or on errors when continueOnError is false.
     */
    public SignUnit[] getConnectorSignUnits(TerminalCapabilities filterClass, String preferredCard,
                                            ConnectorConfig conInfo, boolean continueOnError,
                                            int minPinLength, int maxPinLength, boolean lowQuality,
                                            boolean ocspByProxy, boolean returnName, boolean returnAttribs,
                                            boolean gemGateway, boolean sigChk, String sigPin, 
                                            CardOptions opts, CardSlotHandler handler, SignEventListener listener,
                                            SignatureSink store, CertSource certSource)
    throws OcspException
    {
    CardInfo[] aInfos = null;
    int i = 0;
    SignUnit inst = null;
    CardFilter slotInfo = null;
    String listName = null;

        // initialize all SignUnits at all card readers
        signUnits = new LinkedList<SignUnit>();

        // Unlike getCards, an absent or inactive Connector is an error here, not an empty result.
        if (null != conInfo && conInfo.isConnectorActive()) {

            Logger.logNotice("Asking the gematik connector about detected smart cards.");
		try {
			// The query client is cached, so a changed conInfo only takes effect after
			// clearCardCache.
			aInfos = getCardQuery(conInfo).getCards();
        	} catch (Exception e) {
            	Logger.logThrowable(e);
            	String cause = "Could not query the cards available at the Connector: " + e;
            	Logger.logError(cause);

            	// With continueOnError, aInfos stays null and the result is an empty array.
            	if (!continueOnError)
                	throw new OcspException(true, cause);

            	reportError(cause);
		}
            if (null != aInfos) for (CardInfo aInfo : aInfos) {

                // The exclusion list lets repeated calls move on to the next card after one was
                // tried.
                if (null != filterClass && filterClass.isExcludedName(aInfo.getCardHandle())) {
                    continue;    // already tried
                }

                String cardName = aInfo.getName();
                Logger.logNotice("Trying the card of \"" + aInfo.getDisplayName() + 
                                 "\" with handle \"" + aInfo.getCardHandle() + "\"."
                );
                // The handle is excluded before the preferred-card check and before creation. A
                // skipped or failing card is therefore also skipped by later calls that share
                // filterClass.
                if (null != filterClass) {
                    filterClass.addExcludedName(aInfo.getCardHandle());
                }

                // The loop breaks after the first card it processes, so i is still 0 here and
                // every card is matched against preferredCard.
                if (i == 0) {
                    // skip cards other than the preferred one
                    if (null != preferredCard && !preferredCard.equals(cardName)) {
                        String message = "Skipping the card \"" + cardName + "\" since it is not the ";
                        message += "preferred card \"" + preferredCard + "\".";

                        Logger.logNotice(message);
						continue;
                    }
                    // The label is the preferred name, which is null when any card is accepted.
                    listName = preferredCard;
                }

                // query card information for the target slot
                if (null != handler) slotInfo = handler.getSlotInfo(i);

                String localName = listName;
                try {
                    inst = new ConnectorCardUnit(filterClass, aInfo, listName, i,
                        localName, driverRef, continueOnError, minPinLength,
                        maxPinLength, lowQuality, ocspByProxy, getConfig2(),
                        returnName, returnAttribs, gemGateway,
                        sigChk, sigPin, opts,
                        this, slotInfo, handler,
                        collectHandlers(handler, listener, i), store,
                        certSource);

                    if (null == signUnits)    // cancel request?
                        throw new OcspException(false, "getSignUnits at Connector interrupted, "
                                                + "because the search was canceled.");
                    signUnits.add(inst);

                } catch (OcspException e) {

                    Logger.logThrowable(e);
                    String msg = "Could not initialise card readers at connector " + i + ": " + e;
                    Logger.logWarning(msg);

                    // A cancel is always rethrown, even when continueOnError is true.
                    if (!continueOnError || null == signUnits)
                        throw e;

                    reportError(msg);
                }
                i++;
                // Only the first card that passes the filters is used. If its creation fails with
                // continueOnError, the result is empty and no further card is tried.
                break;    // process just the first suitable card
            }
        }
        else {

            String cause = "A gematik connector is not active in the configuration dialog.";
	    throw new OcspException(false, cause);
        }

        if (null == signUnits)    // cancel request?
            throw new OcspException(false, "getSignUnits at Connector interrupted, because the search was canceled.");
        SignUnit[] aResult = new SignUnit[signUnits.size()];
        aResult = signUnits.toArray(aResult);
        signUnits = null;    // end of search
        return aResult;
    } // getConnectorSignUnits

    /**
     * Create the single instance of SoftCertSignUnit to enable its attached soft key.
     * @param chain the key and certificate data of the soft key.
     * @param password the password of the soft key, or null.
     * @param handler for the slot information and slot listeners, may be null.
     * @param listener handler for the sign unit events, may be null.
     * @param store where the signatures will be uploaded to.
     * @param certSource for validating the own certificate at initialization.
     * @return an array with the active SoftCertSignUnit object.
     * @throws OcspException if an error occurs.
     */
    public SignUnit[] getSoftKeySignUnits(CertChain chain, String password,
                                          CardSlotHandler handler, SignEventListener listener,
                                          SignatureSink store, CertSource certSource)
    throws OcspException
    {
    final CardFilter slotInfo;
        try {
            // A soft key always occupies slot 0.
            if (null != handler) slotInfo = handler.getSlotInfo(0);
            else slotInfo = null;

            SoftKeyCard token = new SoftKeyCard(chain, password);
            String name = token.getSignCertificate().getSubject().getName();
            SignUnit[] aResult = new SignUnit[1];
            SoftCertSignUnit inst = new SoftCertSignUnit(0, name, this, getConfig2(),
                slotInfo, handler, collectHandlers(handler, listener, 0),
                store, certSource);
            aResult[0] = inst;
            // The card is inserted after the unit is built, so listeners see the event; a veto
            // aborts with an OcspException and nothing is returned.
            inst.onCardInserted(token, slotInfo, (Connection) null);
            return aResult;
        } catch (SecException e) {
            Logger.logThrowable(e);
            throw new OcspException(true, "Error at soft key init: " + e.getMessage());
        } catch (PropertyVetoException e) {
            Logger.logThrowable(e);
            Logger.logError("Veto at soft key init: " + e.getMessage());
            throw new OcspException(false, e.getMessage());
        }
    } // getSoftKeySignUnits

    /**
     * Query all cards at a Connector.
     * @param conInfo the Connector access details.
     * @return the list with all card information from the Connector, or null if
     * no Connector is active.
     * @throws IOException on network errors.
     * @throws ParseException on response parsing errors.
     * @throws SecException on other query problems.
     */
    public CardInfo[] getCards(ConnectorConfig conInfo)
    throws IOException, ParseException, SecException
    {
        CardInfo[] aResult = null;

        // Returns null rather than throwing when no Connector is active.
        if (null != conInfo && conInfo.isConnectorActive()) {
            aResult = getCardQuery(conInfo).getCards();
        }
        return aResult;
    } // getCards

    /**
     * Lazy instantiate the card query client for the Connector.
     * @param conInfo all the Connector access details.
     * @return the cached ConnectorClient instance.
     * @throws IOException, ParseException, SecException
     */
    private final ConnectorClient getCardQuery(ConnectorConfig conInfo)
    throws IOException, ParseException, SecException
    {
        // Created once with the first conInfo and the TLS bounds read at that moment; later calls
        // reuse it until clearCardCache.
        if (null == m_connectorCardQuery) {
            int minor = readerConfig.getTlsMinVersionMinor();
            int maxor = readerConfig.getTlsMaxVersionMinor();
            m_connectorCardQuery = new ConnectorClient(conInfo,
                                                      getConfig2().getSessionCache(),
                                                      minor, maxor
            );
        } // if (new)
        return m_connectorCardQuery;
    } // getCardQuery

    /**
     * Drop the cached card query client; the next query creates a new one.
     */
    public void clearCardCache()
    {
        m_connectorCardQuery = null;
    } // clearCardCache

    /**
     * Collect the listener and the slot listener of the handler.
     * @param handler may be null.
     * @param listener may be null.
     * @param slot the slot number.
     * @return the non-null listeners.
     */
    private final SignEventListener[] collectHandlers(CardSlotHandler handler,
                                                      SignEventListener listener, int slot)
    {
    SignEventListener[] aResult;
    LinkedList<SignEventListener> ring = new LinkedList<SignEventListener>();

        // The general listener comes first, then the listener of the slot.
        if (null != listener) ring.add(listener);
        if (null != handler) {
            handler.getSlotInfo(slot);
            SignEventListener first = handler.getListener(slot);
            if (null != first) ring.add(first);
        }

        // The zero-length array only gives the element type; toArray allocates a new one. With no
        // listeners the result is empty, never null.
        aResult = new SignEventListener[0];
        aResult = ring.toArray(aResult);
        return aResult;
    } // collectHandlers

    /**
     * Cancel a running smart card search and stop the card readers found so far.
     */
    public void cancelSearches() {

        Logger.logInfo("Canceling all smart card search threads.");

        if (null != signUnits) {

            // The iterator is taken before the field is cleared, so the units found so far can
            // still be stopped while a running search sees null at its next check.
            Iterator<SignUnit> it = signUnits.iterator();
            signUnits = null;    // a running search sees the cancel request
            while (it.hasNext()) {
                SignUnit unit = it.next();

                Logger.logInfo("Canceling smart card search thread in " + unit);
                unit.stopCardReader();
            } // while
        } // if
    } // cancelSearches

    /**
     * Get the configuration directory: the configured one as absolute path,
     * or the configured subdirectory of the home directory.
     */
    @Override
    protected String getDriverDirectory()
    {
    String configDir, absPath, configDirName, context;

        // A configured directory wins and is made absolute; otherwise the configured subdirectory
        // of the home directory is used.
        configDir = getContext().getConfigDir();
        if (null == configDir) {
            context = getHomeDirectory();
            configDirName = getContext().getConfigSubdirName();
            context = context + File.separator +
            configDirName;
        } else {
            File file = new File(configDir);
            absPath = file.getAbsolutePath();
            if (null == absPath) context = configDir;
            else context = absPath;
        } // if-toplevel CONFIG dir found

        return context;
    } // getDriverDirectory

    /**
     * Get the user profile directory on Windows, otherwise the user.home system property.
     */
    private static String getHomeDirectory()
    {
    String context = null;

        // USERPROFILE is only tried on Windows. If it is unset or cannot be read, user.home is
        // used.
        if (System.getProperty("os.name").indexOf("Windows") >= 0)
        {
            try {

                context = System.getenv("USERPROFILE");

            } catch (Throwable exception) {
                String message = "Cannot query USERPROFILE: " + exception.getMessage();

                Logger.logWarning(message);
            } // try
        } // if-Windows

        if (context == null) context = System.getProperty("user.home");

        return context;
    } // getHomeDirectory

    /**
     * Keep the resource JAR and initialise the OID resources.
     * @param localJar
     */
    protected void initOids(ResourceLoader localJar)
    {
        // m_jar is kept even if the OID setup below fails; that failure is only logged.
        m_jar = localJar;

        // set the requested language and region;
        String language = readerConfig.getLanguage();
        String region = readerConfig.getRegion();
        try {
            // The OidResources object is not kept; only its construction is needed.
            new OidResources(m_jar, language, region);
        } catch (SecException e) {
            Logger.logError("Cannot init OIDs: " + e.getMessage());
            Logger.logThrowable(e);
        }
    } // initOids

    /**
     * Get the resource JAR override, or null.
     */
    @Override
    public ResourceLoader getConfig()
    {
        return jarOverride;
    } // getConfig

    /**
     * Set the resource JAR override.
     * @param jar
     */
    public void setOverrideJar(ResourceLoader jar)
    {
        jarOverride = jar;
    } // setOverrideJar

    /**
     * Read the signer icon image from the resource JAR.
     * @return the image bytes, or null if no JAR is available.
     */
    @Override
    protected byte[] getSignerIcon() {
        byte[] aResult = null;

        if (null != m_jar) aResult = m_jar.getEntry("welroren/pdf/resources/gfx/signericon.jpg");
        return aResult;
    } // getSignerIcon
    
    /**
     * Read a file from the driver subdirectory of the resource JAR.
     * @param path the JAR file name local to the driver subdirectory.
     * @return the file content, or null if no JAR is available.
     */
    @Override
    protected byte[] readDriverFromJar(String path) {
        // Driver files live under "driver/" in the JAR; "x.dll" is read as "driver/x.dll".
        return (null==m_jar)?null:m_jar.getEntry("driver/"+path);
    } // readDriverFromJar
    
    /**
     * Access the configured settings.
     */
    @Override
    public ReaderSettings getContext() { return readerConfig; }
    
    /**
     * Not available in this factory.
     * @return always null.
     */
    @Override
    public ComponentFactory getStore() { return null; }

    
    @Override
    protected abstract void reportError(String msg);
} // class AbstractSignUnitFactory
