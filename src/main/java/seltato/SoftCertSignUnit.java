package seltato;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.Vector;

/**
 * Sign unit for card readers and soft keys.
 * 
 */
public class SoftCertSignUnit extends SignUnit {

    private AttributeCertParser connector;
    private TlsContextHolder keyInfo;
    private AbstractSignUnitFactory factory;
    private CertStackLoader certRequester;
    private CertChainValidator certStore;

    /**
     * Create a sign unit for a soft key.
     * @param slotNumber this unit's zero-based index.
     * @param label the label of this sign unit.
     * @param factory the creating factory.
     * @param connector for parsing attribute certificates.
     * @param filter the slot information, may be null.
     * @param handler the slot handler, may be null.
     * @param listeners to be notified on events at this sign unit.
     * @param store where the signatures will be uploaded to.
     * @param certSource for validating the own certificate.
     */
    public SoftCertSignUnit(int slotNumber, String label, AbstractSignUnitFactory factory,
                            AttributeCertParser connector, CardFilter filter, CardSlotHandler handler,
                            SignEventListener[] listeners, SignatureSink store, CertSource certSource) {

        // A soft key unit has no reader name, no key store provider and PIN bounds 0, 0.
        super((TerminalCapabilities)null, (String)null, false, slotNumber, label, (String)null, (KeyStoreProvider)null, false, 
            0, 0, true, false,
	    false, true, true, false,
            (String)null, (CardOptions)null, factory, filter, handler, listeners,
	 store, certSource);

        this.factory = factory;

        this.connector = connector;
        // Both fields refer to the same object, which supplies the TLS settings for OCSP.
        this.keyInfo = connector;
    } // ctor


    /**
     * Create a sign unit for a card reader.
     * @param factory the creating factory.
     * @param connector for parsing attribute certificates; must not be null.
     * @param filter the slot information, may be null.
     * @param handler the slot handler, may be null.
     * @throws OcspException if the connector is null.
     */
    protected /*public*/ SoftCertSignUnit(TerminalCapabilities filterClass, String slotNameHint,
                                          int card, String label,
					  KeyStoreProvider jar, boolean intAuth,
                                          int minPinLen, int maxPinLen, 
                                          boolean lowQuality,
                                          boolean ocspByProxy, AttributeCertParser connector,
					  boolean returnName, boolean returnAttribs, boolean gemGateway,
                                          boolean sigChk, String sigPin, CardOptions opts,
					  AbstractSignUnitFactory factory, CardFilter filter, CardSlotHandler handler,
                                          SignEventListener[] listeners, SignatureSink store,
                                          CertSource certSource)
    throws OcspException
    {
        // Java requires the super call first, so the base class is built before the null check
        // below can reject the connector.
        super(filterClass, slotNameHint, (null==connector), card, label,
              (String)null, jar, intAuth,
              minPinLen, maxPinLen, lowQuality, ocspByProxy, 
              returnName, returnAttribs,
              gemGateway, sigChk, sigPin, opts,
              factory, filter, handler, listeners, store, certSource);
        
        this.factory = factory;

        this.connector = connector;

        // absence is fatal.
        if (null == connector) {
            throw new OcspException(false, "SecSigner-Connector is null");
        } else {
            keyInfo = connector;
        }
    } // ctor

    /**
     * Create a sign unit object from a key file and an optional certificate file.
     * @param certFile the certificate file, or null.
     * @param keyFile the key file.
     * @param pass may be null to indicate a missing password.
     * @param slotNumber this unit's index.
     * @param slotName user-visible description of this key file.
     * @param label the label of this sign unit.
     * @param info the TLS settings.
     * @param factory the creating factory.
     * @throws SecException if a key store parsing error occurs.
     * @throws IOException if a file reading error occurs.
     */
    protected /*public*/ SoftCertSignUnit(String certFile, String keyFile, String pass,
                                          boolean gemGateway, boolean internal,
                                          boolean sigChk, int slotNumber, 
                                          String slotName, String label,
                                          AttributeCertParser info,
                                          AbstractSignUnitFactory factory)
    throws SecException, IOException
    {
        super(slotNumber, slotName, label,
              gemGateway, internal, sigChk, factory);
        
        this.factory = factory;
        this.keyInfo = info;
        this.connector = info;

        // initialize the object which represents a card with a file store
        SoftKeyCard card = new SoftKeyCard(
            new CertChain(
                FileIo.readFileBytes(keyFile),
                (null == certFile) ? null 
                                   : new byte[][]{ FileIo.readFileBytes(certFile)}
        ), pass);
        // No filter or connection exists for a file-based card.
        try {
            onCardInserted(card, (CardFilter)null, (Connection)null);

        } catch (PropertyVetoException pve) {
            // The veto is turned into an unchecked exception because the constructor declares no
            // PropertyVetoException.
            throw new IllegalStateException("Null listener vetoed: " + pve.getMessage());
        }

    } // ctor

    /**
     * Always false.
     */
    @Override
    protected boolean isSigningBlocked()
    { return false; }



    /**
     * Get the attribute certificates of a certificate.
     * @return the list with attribute certificates of this user, or null if 
     * they cannot be parsed.
     */
    @Override
    protected AttributeCertificate[]
    findAttributeCerts(X509CertImpl user, java.sql.Connection cn)
    {
    AttributeCertificate[] acs = null;

        // A parse failure is logged and yields null, not an exception.
        try { acs = connector.parseAttributeCerts(user); } 
        catch (OcspException oe) {
            Logger.logError("Signature certificate in " + this
                + " requests an attribute certificate, but SecSigner cannot parse them again.");
        }
        return acs;
    } // getAttributeCerts

    /**
     * Validate the certificate chain and optionally check the revocation state by OCSP.
     */
    @Override
    protected SignatureResult createSignatureObject(Certificate2 cert, boolean checkRevocation,
                                             java.sql.Connection cn)
    throws OcspException
    {
        SignatureResult aSignature = null;
    byte[] aResponse = null;
    Date aStampTime = cert.getNotBefore();
    byte[] encoded = cert.getEncoded();
    String certDescr = ("SN=" + cert.getSerialNumber());
    boolean withSubject = true;
    
        // withSubject becomes false whenever the subject name is put into the description.
        if (cert instanceof X509CertImpl) {
            withSubject = false;
            certDescr += (", subject=" 
                          + ((X509CertImpl)cert).getSubject().getName());
        }
        certDescr += ", issuer=" + cert.getIssuer().getName();

        int status;
        Vector vecStack = new Vector(), vecStates = new Vector();
        Vector vecValidCerts = new Vector();

        CertChainValidator checker = getValidator((Long)null, (Connection)null);
        
        // Status is 1 when validateChain does not return 1; no revocation check follows in that
        // case.
        if (1 != checker.validateChain(cert, new Date(), vecStack, vecStates, vecValidCerts,
                                                  null
                                                  , isBatchMode(), !strictMode,
                                                  false
                                                  )
            ) {
            status = 1;
        }
        else if (checkRevocation) {
            status = 2;
            X509CertImpl caCert = null;

            // CA certificate has been retrieved by the validateChain method.
            if (vecValidCerts.size() <= 1) {    // first element is the own certificate
                throw new OcspException(true, "no CACert found -> OCSP not possible");
            } // if-invalid
            caCert = (X509CertImpl)vecValidCerts.get(1);

            OcspResponse info = new OcspResponse();
            try {
                OcspChecker helper
                    = new OcspChecker(getCertRequester().getTrustEntries(),
                                                       keyInfo.getSessionCache(), keyInfo.getPort(),
                                                       keyInfo.getTimeout(), 
                                                       getFactory().getContext());
                helper.checkCertificate(cert, caCert, true,
                                                info, (String)null,
                                                false, getValidator((Long)null, (Connection)null)
                );
            } catch (SecException se) {    // status 319 is ignored
                // Status 319 is ignored and the method goes on with whatever info holds, so the
                // status stays 2 unless the switch sets it.
                if (se.getStatus() != 319) {
                    Logger.logThrowable(se);
                    throw new OcspException(se.getStatus(), true, se.getMessage());
                }
            }

            aResponse = info.getEncoded();

            // Certificate status 0 gives 4. Status 1 gives 3, with the revocation time as stamp
            // time if present. Anything else keeps 2.
            switch (info.getCertStatus()) {
                case 0:
                    status = 4;
                    break;
                case 1:
                    status = 3;
                    Date tmp = info.getRevocationTime();
                    if (null != tmp) aStampTime = tmp;
                    break;
                default:
                    break;
            } // switch
        } // if-valid
        else {
            // Status 7 is only reached for a valid chain when checkRevocation is false.
            status = 7;
            Logger.logWarning("OCSP check required but disabled - SIGNATURES CREATED MAY NOT BE QUALIFIED");
        }

        aSignature = new SignatureResult(aStampTime, encoded, aResponse,
	    certDescr, withSubject, status);
        return aSignature;
    } // verifyCertificate

    /**
     * Get the validator for certificate chains, created lazily unless an override is set.
     * @return the validator.
     */
    @Override
    public CertChainValidator getValidator(Long minExpTime, Connection cn) {
        // A given certSource always wins; the local validator is only built and cached without
        // one.
        if (null != certSource) return certSource.getValidator(minExpTime, cn);
        if (null == certStore) {
            certStore = new CertChainValidator(getCertRequester().loadFromRepository());
        }
        return certStore;
    } // getCertStore

    /**
     * Lazily create the certificate loader.
     */
    private final CertStackLoader getCertRequester() {
        if (null == certRequester) {
            // The loader uses the factory's override JAR, which is null when none was set.
            certRequester = new CertStackLoader(getFactory().getConfig());
        }
        return certRequester;
    } // getCertRequester

    /**
     * Create a new OCSP checker.
     */
    @Override
    public OcspChecker getStore(java.sql.Connection cn) {
        // Each call builds a new checker; nothing is cached.
        return new OcspChecker(getCertRequester().getTrustEntries(),
                               keyInfo.getSessionCache(),
	  keyInfo.getPort(), keyInfo.getTimeout(),
	  getSignProfile());
    } // getStore

    /**
     * Not supported; always returns null.
     */
    @Override
    protected  long[] archiveHashes(byte[] hash, byte[] tspData, byte[][] records,
                                       byte[] trustedCerts, boolean withLdap, boolean isNow)
    throws SecException {
        return null;
    } // verifyTimestamps

    /**
     * Does nothing.
     */
    @Override
    protected void storeInDatabase(byte[] cardId, byte[] ts, long[] timeArgs, String pin)

    throws SecException {
        return;
    } // verifyChain

    /**
     * Get the factory.
     * @throws NullPointerException if no factory is available.
     */
    private final AbstractSignUnitFactory getFactory() {
        // Gives a descriptive message instead of a bare NullPointerException at the later use.
        if (null == factory) throw new NullPointerException("No sign unit factory available");
        return factory;
    } // getFactory
} // class SoftCertSignUnit
