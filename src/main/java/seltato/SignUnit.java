/*
 * Connects one card reader slot or soft key store to the signing workflow. Card events load the
 * certificates and start a clearance thread, and PIN verification plus setClearedToSign enable
 * signing. signDocument then turns a sign request into an XML, CMS or PDF-embedded signature made
 * with the card's key. Threaded units receive request pools through addSignRequests; the inner
 * sign thread drains them one document at a time while isEnabled holds, counts each against the
 * clearance count and archives the result. Card session, certificates, PIN flags and remaining
 * clearances are shared state that onCardRemoved and closeSignUnit reset. CMS and XML signatures
 * are verified right after signing, and the CMS path retries a failed check.
 */
package seltato;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import welroren.windows.WinTools;

/**
 * A card reader or soft cert sign unit. It holds the session to the inserted card and
 * the certificates read from it and signs documents with the card's keys.
 * If it is threaded, an own sign thread serves the queued sign requests.
 */
abstract public class SignUnit implements ConnectorMarker, ValidatorFactory, ListenerMarker, CardListener, CertificateSource 
{
   /**
    * Slot of the reader that holds the card; in soft cert mode getCardSerialNumber returns it in
    * hex instead of asking the card.
    */
   private int                   slotNumber;
   /**
    * Names this unit in toString and in the IO and parse error texts of createSignature.
    */
   private String                readerName;

   /**
    * Thread serving the queued sign requests
    */
   private SignThread            signThread;
   private boolean               started = false;
   private boolean               closing = false;
   /**
    * Used to send alerts and to get the sign profile
    */
   private CardDriverFactory                mailer;
   /**
    * Counter of signatures that failed in a row
    */
   private int                   failedSignatureCount;
   /**
    * Shall the decrypt cert be put into the signer info?
    */
   private boolean               useDecryptCert;
   /** If true, a signature whose revocation check fails is not accepted */
   boolean                       strictMode;
   /**
    * Passed as the batch flag to validateSignature when createSignature checks a fresh CMS
    * signature, and returned by isBatchMode.
    */
   boolean                       batchMode;
   /**
    * Handed to validateSignature in the verification step of createSignature.
    */
   boolean                       validateRevocation;
   /**
    * Shall the certificates be read from an identity card
    */
   private boolean               readCertificates;
   /**
    * Handed, together with cardOptions, to the SmartCardApi built in initCardReader.
    */
   private String                alias;
   private CardOptions            cardOptions;

   /**
    * Queue of the sign requests waiting for this sign unit
    */
   private volatile LinkedList<SearchState> signRequestQueue = new LinkedList<>();
   /**
    * certificate for the signature
    */
   private X509CertImpl          signingCert;
   /**
    * certificate for the authentication
    */
   private X509CertImpl          authCert;
   /**
    * certificate for decryption
    */
   private X509CertImpl          decryptCert;
   /**
    * Attribute certificates from the card. Set by onCardInserted().
    */
   private AttributeCertificate[]   attributeCerts;
   /**
    * Earliest expiry date of the certificates of this sign unit.
    */
   private Date                  certExpiry;
   /**
    * Set through <b>setSignatureTime(java.util.Date)</b>
    */
   private Date                  signatureTime;
   /**
    * Created by initCardReader, asked to check its readers by hasCertificates, stopped by
    * stopCardReader and disconnected and nulled by closeSignUnit; null before initialization.
    */
   private SmartCardApi          smartCardApi;
   /**
    * The session to the inserted card, null if no card is inserted.
    */
   private CardApplication        cardSession;
   /**
    * Was the PIN verified ? <br>
    * True: yes, the card can sign several times after one PIN check.<br>
    * False: yes, but the card can sign only once after a PIN check.<br>
    * null: no.
    */
   private Boolean               pinVerified;
   /**
    * PIN as stored for a card that signs only once after a PIN check.
    */
   private String                storedPin;
   /**
    * Set by setClearedToSign() after the PIN has been verified.
    */
   private boolean               clearedToSign = false;
   /**
    * Handed to every GetSigClearanceThread that loadCertificates or lockSignUnit starts.
    */
   private boolean               clearanceAllowed = false;
   /**
    * Set from outside through setClearanceCheckThread; terminated on card removal, when
    * countSignature exhausts the clearance count, and in closeSignUnit.
    */
   private SigClearanceCheckThread    clearanceCheckThread;
   /**
    * A thread which gets the signature clearance of this SignUnit
    */
   private GetSigClearanceThread  sigClearanceThread;
   /**
    * Card driver name
    */
   private String                cardName;
   /**
    * Passed to the SmartCardApi in initCardReader; null for units built with the minimal
    * constructor.
    */
   private TerminalCapabilities        terminalCaps;
   /**
    * Shall PCSC be used? Set by constructor.
    */
   private boolean               usePcsc = false;
   /**
    * Passed to the SmartCardApi in initCardReader; null for units built with the minimal
    * constructor.
    */
   private KeyStoreProvider       driverPaths;
   /**
    * Sig clearance time limit in minutes. 0 for no limit.
    */
   private int                   clearanceLimit;

   /**
    * True, iff this SignUnit has a thread serving requests
    */
   private boolean               threadedSigning;

   /**
    * Number of signatures allowed for one clearance. 0 for no limit.
    */
   private int                    clearanceCount;
   /**
    * Nbr of signatures remaining, if <b>clearanceCount</b> is not 0
    */
   private int                    remainingClearances;
   /**
    * OCSP response of the signing certificate
    */
   private byte[]                 ocspResponse;

   /**
    * Shall the random generator of the card be created on card insertion ?
    */
   private boolean                createRandomOnInsert;
   
   /**
    * Created lazily by getRandom from the card session and dropped in onCardRemoved, so the next
    * card gets its own generator.
    */
   private Random                 random;
   
   /** Shall secure PIN entry be used? */
   private boolean                usePinPad;
   /** PIN prompt text */
   private String                 pinPrompt;
   
   /**
    * Receives progress from loadCertificates: each step reports 0 with a label when it starts, 1
    * with OK on success and 2 with no text on failure. May be null.
    */
   private CardFilter             readerSession;
   
   /**
    * Given to the card random generator; after a generator is created, recordOperation(101) is
    * called on it. May be null.
    */
   private CardSlotHandler              slotHandler;
   
   /**
    * Informed when a card has been inserted or removed.
    */
   private SignEventListener[]            eventListeners;
   
   /**
    * Gets the certificates read from the card
    */
   private SignatureSink    signatureSink;
   
   /**
    * Backs isAvailable and isLoaded; when it is null, both return false.
    */
   protected CertSource certSource;
   
   /**
    * In soft cert mode, private keys are not held on smart cards.
    */
   boolean softCertMode = false;
   
   private String label;
   
   /**
    * Creates a new card reader. If threaded, a new thread serving the sign requests is started.
    * @param   slotNumber Number of slot in which a card is inserted
    */
   protected SignUnit(TerminalCapabilities terminalCaps, String driverName, boolean usePcsc, int slotNumber, String readerName, String label,
         KeyStoreProvider driverPaths, boolean threadedSigning,
         int clearanceLimit, int clearanceCount, boolean clearanceAllowed,
         boolean createRandomOnInsert, boolean strictMode, boolean batchMode, boolean validateRevocation, boolean readCertificates,
         String alias, CardOptions options, CardDriverFactory mailer, CardFilter readerSession, CardSlotHandler slotHandler,
         SignEventListener[] listeners, SignatureSink sigSink, CertSource certSource)
   {
      this.slotNumber = slotNumber;
      this.readerName = readerName;
      this.mailer = mailer;
      failedSignatureCount = 0;
      this.strictMode = strictMode;
      this.batchMode = batchMode;
      this.validateRevocation = validateRevocation;
      this.readCertificates = readCertificates;
      this.alias = alias;
      this.label = label;
      this.cardOptions = options;
      this.certSource = certSource;
      this.terminalCaps = terminalCaps;
      // The profile comes from the mailer, which is assigned a few lines above; if there is no
      // profile, useDecryptCert and usePinPad keep their default false.
      ReaderSettings sigProf = getSignProfile();
      if (sigProf != null) {
         useDecryptCert = sigProf.useDecryptCert();
         usePinPad = sigProf.isUsePinPad() ;
      }
      // With no profile, the default prompt text is used; otherwise the profile is asked for its
      // prompt, with that default text as the argument.
      pinPrompt = null == sigProf ? Messages.getMessage( 12000011 ): sigProf.getPinPrompt( Messages.getMessage( 12000011 ));
      // Only a threaded unit gets a sign thread. It is started here and waits on signRequestQueue
      // until addSignRequests feeds it.
      if (threadedSigning) {
         signThread = new SignThread(this);
         // Identification of the sign thread in thread dumps
         signThread.setName("Sign-" + ThreadNameUtil.threadName(signThread) + ">" + ThreadNameUtil.currentThreadName());
         signThread.start();
      }
      this.cardName = driverName;
      this.usePcsc = usePcsc;
      this.driverPaths = driverPaths;
      this.threadedSigning = threadedSigning;
      this.clearanceLimit = clearanceLimit;
      this.clearanceCount = clearanceCount;
      this.clearanceAllowed = clearanceAllowed;
      this.createRandomOnInsert = createRandomOnInsert;
      this.readerSession = readerSession;
      this.slotHandler = slotHandler;
      this.eventListeners = listeners;
      this.signatureSink = sigSink;
   }

   /**
    * Creates a minimal threaded SignUnit.
    */
   protected SignUnit(int slotNumber, String readerName, String label, boolean strictMode, boolean batchMode, boolean validateRevocation, CardDriverFactory mailer)
   {
      // Delegates with every optional collaborator null and every optional flag false, threaded
      // signing on, and clearance limit and count 0. By the field docs, that means no time limit
      // and no count limit.
      this((TerminalCapabilities) null, (String) null, false, slotNumber, readerName, label, (KeyStoreProvider) null,
            true, 0, 0, false, 
            false, strictMode, batchMode, validateRevocation, false,
            (String) null, (CardOptions) null, mailer, (CardFilter) null, (CardSlotHandler) null,
            (SignEventListener[]) null, (SignatureSink) null, (CertSource) null);
   }


   /**
    * Initializes the card reader. If not threaded, the reader is connected at once.
    * @throws OcspException
    */
   protected void initCardReader() throws OcspException
   {
      Logger.logNotice("Init card reader " + this);
      // A reinitialized reader counts signature failures from zero again.
      failedSignatureCount =0;
      // A fresh SmartCardApi is created on each call. It receives this unit along with the driver,
      // PCSC, path and profile settings and the certificate reading options.
      smartCardApi = new SmartCardApi(terminalCaps, cardName, usePcsc, this, readerSession, driverPaths, (WinTools) null,
            getSignProfile(), readCertificates, alias, cardOptions);
      // A non-threaded unit connects here right away; a threaded one does not connect in this
      // method. A connect failure is rethrown as an OcspException with the same status and the
      // flag set to true.
      if (!threadedSigning) {
         try {
            smartCardApi.connectReader(!threadedSigning);
         }
         catch (SecException eng1) {
            Logger.logThrowable(eng1);
            throw new OcspException(eng1.getStatus(), true, eng1.getMessage());
         }
      }
   }

   /**
    * @return the card's name or "&lt;no reader available&gt;".
    */
   public String getCardName()
   {
      return ( cardSession == null)? "<no reader available>" : cardSession.getCardName();
   }

   /**
    * Returns the card's serial number, in soft cert mode the slot number in hex.
    * @return the serial number if a card is inserted, null otherwise
    */
   public String getCardSerialNumber() throws SecException

   {
      // In soft cert mode the card is not asked; for example, slot 26 yields "1a". Without a card
      // session the result is null in both modes.
      return cardSession==null ? null : 
         (softCertMode ? Integer.toHexString(getSlotNumber()) : cardSession.getSerialNumber());
   }

   /**
    * Returns the signature certificate of the inserted card.
    * @return  the signature certificate of the inserted card.
    * @throws OcspException if there is no signature certificate
    */
   public X509CertImpl getSigningCert() throws OcspException
   {
      // A missing signing certificate is reported as a missing card, even when a card session
      // exists but its certificate could not be read.
      if (null == signingCert)
      {
         throwCardNeeded( "" );
      }
      return signingCert;
   }

   /**
    * Returns the authentication certificate of the inserted card.
    * @return  the auth certificate, may be null
    * @throws OcspException if no card is inserted
    */
   public X509CertImpl getAuthCert() throws OcspException
   {
      // Unlike getSigningCert, only a missing card session throws here; a card without an
      // authentication certificate simply yields null.
      if (null == cardSession)
      {
         throwCardNeeded( "" );
      }
      return authCert;
   }

   /**
    * Returns the decryption certificate of the inserted card.
    * @return  the decrypt certificate, may be null
    * @throws OcspException if no card is inserted
    */
   public X509CertImpl getDecryptCert() throws OcspException
   {
      if (null == cardSession)
      {
         throwCardNeeded( "" );
      }
      return decryptCert;
   }

   /**
    * Throws an Exception in case no card is inserted in this card reader.
    * @throws OcspException  if no card is inserted in this card reader.
    */
   protected void checkCardInserted() throws OcspException
   {
      if (null == cardSession)
      {
         throwCardNeeded( Messages.getMessage( 13000033 ));
      }
   }

   /**
    * @return true if this sign unit must not sign now
    * @throws OcspException
    */
   abstract protected boolean isSigningBlocked() throws OcspException;
   
   /**
    * Returns the attribute certificates of the signing certificate.
    */
   abstract protected AttributeCertificate[] findAttributeCerts(X509CertImpl signingCert, Connection dbc);

   /**
    * Returns the attribute certificates found for the signing certificate
    * followed by the attribute certificates read from the card.
    */
   protected AttributeCertificate[] getAttributeCerts(X509CertImpl signingCert, Connection dbc)
   {
      AttributeCertificate[] foundCerts = findAttributeCerts(signingCert, dbc);
      // Null arrays count as empty, so the result is never null. Example: two found certificates
      // and one from the card give an array of three, with the found ones at indexes 0 and 1 and
      // the card's at index 2.
      int countFound = null==foundCerts ? 0 : foundCerts.length;
      int countOnCard = null==attributeCerts ? 0 : attributeCerts.length;
      AttributeCertificate[] combinedCerts = new AttributeCertificate[countFound + countOnCard];
      if (0 < countFound)
      {
         System.arraycopy(foundCerts, 0, combinedCerts, 0, countFound);
      }
      if (0 < countOnCard)
      {
         System.arraycopy(attributeCerts, 0, combinedCerts, countFound, countOnCard);
      }
      return combinedCerts;
   }

   /**
    * Sets the OCSP response of the signing certificate
    */
   protected void setOcspResponse(byte[] newOcspResponse)
   {
      ocspResponse = newOcspResponse;
   }

   /**
    * @return the OCSP response of the signing certificate or null if none is stored
    */
   public byte[] getOcspResponse()
   {
      return ocspResponse;
   }

   /**
    * Decides from the cached status of the signing certificate whether its 
    * revocation has to be checked.
    */
   protected boolean isRevocationCheckNeeded()throws OcspException
   {
      // Throws through getSigningCert when no signing certificate is loaded.
      X509CertImpl sigCert = getSigningCert();
      boolean isOcspLocked = false;
      boolean isValid = false;
      // The cert store is searched with a key built only from the signing certificate's key
      // identifier, with no issuer part.
      IssuerKey ik = new IssuerKey(null, sigCert.getKeyIdentifier());
      CertChainValidator certValidator = getValidator((Long) null, (Connection) null);
      if (certValidator != null) {
         // A cached index result sets both flags from its reason code. Without a validator or
         // without a cached entry, both flags stay false.
         Integer result = certValidator.getCertStore().getIndexOf(ik);
         if (null != result) {
            isOcspLocked = CertChainResult.isNotBaseReason(result.intValue());
            isValid = CertChainResult.isValidReason(result.intValue());
         }
      }
      // A certificate already known as valid is not rechecked. Otherwise a check is needed if the
      // certificate demands revocation checking or its cached reason is not a base reason.
      // Example: not cached and requiresRevocationCheck true gives true.
      boolean checkRevocation = !isValid && (sigCert.requiresRevocationCheck() || isOcspLocked);
      // The extra status text is inserted twice into the log message, and only when no check is
      // needed.
      String ocspVerifierStatusText 
         = checkRevocation ? "" : (Messages.getMessage( 10270006 ) + " ");
      Logger.log(Messages.getMessage( 13000086 ) + ocspVerifierStatusText + Messages.getMessage(
            13000087 ) + ocspVerifierStatusText + Messages.getMessage( 13000088 ), 50);
      return checkRevocation;
   }

   /**
    *  Returns the random generator of the inserted card. It is created 
    *  if it was not created before.
    *  @return the random generator, null if it cannot be created
    */
   public Random getRandom()
   {
      // Created once per card: later calls return the cached generator until onCardRemoved clears
      // it.
      if ( random == null)
      {
         // Without a card, only an info message is logged and null is returned.
         if ( null == cardSession)
         {
            Logger.logInfo(Messages.getMessage( 13000091 ) + Messages.getMessage( 13000011, "" + this ));
         }
         else
         {
            SmartCardRandom new_random = new SmartCardRandom( null, cardSession, slotHandler);
            // If creating the generator fails, random stays null, so the next call tries again.
            try {
               random = new RandomSource( new_random );
               if (slotHandler!=null) {
                  slotHandler.recordOperation( 101 );
               }
            }
            catch (SecException eng1) {
               Logger.logThrowable(eng1);
               Logger.logWarning("Random number generation failed in " + this + ": " + eng1);
            }
         }
      }
      return random;
   }
   
   /**
    * Check if the card session is a SoftKeyCard 
    */
   public boolean isSoftCertUnit() {
      // instanceof is false for null, so this returns false when no card is inserted.
      return cardSession instanceof SoftKeyCard;
   }

   /**
    * Called if a new card is inserted in this card reader.
    * Reads the certificates, starts getting the signature clearance
    * and informs the listeners.
    * 
    * @param openCard the inserted card
    * @param readerSession passed to the listeners
    * @param dbc Connection used to find attribute certificates 
    */
   @Override
   public void onCardInserted(CardApplication openCard, CardFilter readerSession, Connection dbc)
   throws PropertyVetoException
   {
      // instanceof is false for null, so a null card switches soft cert mode off.
      softCertMode = null != openCard && openCard instanceof SoftKeyCard;
      Logger.logFine((softCertMode ? this + " activated" : "Smart card inserted in " + this));

      // Remove status of previous card
      signingCert = null;
      authCert = null;
      decryptCert = null;
      attributeCerts = null;
      // For a card that is not a CardSigner, the session is cleared and a warning logged. For a
      // non-null card, the session is assigned again a few lines below.
      if (!(openCard instanceof CardSigner)) {
         cardSession = null;
         Logger.logWarning("The card inserted in  " + this + " is not able to sign several " +
         "times after only one PIN check. You will have to enter the PIN again before each signature.");
      }

      // A null card leaves the unit with no session and no certificates, and the listeners are not
      // informed.
      if (null == openCard)
      {
         Logger.logWarning(Messages.getMessage( 13000092 ) + this );
         return;
      }
      this.cardSession = openCard;

      // An ePA identity card with certificate reading switched off loads no certificate. No
      // clearance thread starts for it and the signature sink is not called.
      if (openCard instanceof IdentityCardEpa && readCertificates == false) {
         Logger.logNotice("Identity card ePA in authentication mode: No certificates to read.");
      }
      else {
         loadCertificates(dbc);
      }

      // Creating the card random generator on insert is optional; a failure is only logged and
      // does not stop the listener notification.
      try {
         if (createRandomOnInsert) getRandom();
      } 
      catch (Exception e) {
         Logger.logThrowable(e);
         Logger.logInfo("Cannot get certificates from smart card. " + e.getMessage());
      }

      // Listeners are told after the certificates are loaded and, if configured, the random
      // generator exists.
      if (eventListeners != null) {
         for(int i=0; i < eventListeners.length; i++) {
            eventListeners[i].handleEvent( this, openCard, readerSession );
         }
      }
   }

   /**
    * Reads the signing, attribute, authentication and decryption certificates from the card
    * session in that order, keeping the earliest expiry among them in certExpiry. It then starts
    * the clearance thread and hands the raw certificates to the sink. A failure on the signing or
    * attribute step returns early, so neither the clearance thread nor the sink runs. Failures on
    * the authentication or decryption step are only logged and reading goes on.
    */
   private final void loadCertificates(Connection dbc)
   throws PropertyVetoException
   {
      if (null != readerSession) {
         readerSession.reportProgress(0, "Signatur");
      }
      byte[] sigCert = null;
      try {
         sigCert = cardSession.readPublicKey();
         if (null != sigCert)
         {
            signingCert = new X509CertImpl(sigCert);
            // The signing certificate sets certExpiry outright; every certificate read later can
            // only move it earlier.
            certExpiry = signingCert.getNotAfter();
         }
         if (null != readerSession) {
            readerSession.reportProgress(1, "OK");
         }
      }
      catch (Exception e1)
      {
         Logger.logThrowable(e1);
         Logger.logWarning("Cannot read signing certificate " 
               + (softCertMode ? "for " : "from smart card in ") + this + ": " + e1);
         if (null != readerSession) {
            readerSession.reportProgress(2, null);
         }
         return;
      }
      try {
         // The chain returned by the card is parsed entry by entry as attribute certificates; one
         // unparsable entry ends the whole method.
         byte[][] attrCertsRaw = cardSession.getCertificateChain();
         if (null != attrCertsRaw)
         {
            attributeCerts = new AttributeCertificate[attrCertsRaw.length];
            for (int i = 0; i < attrCertsRaw.length; i++)
            {
               attributeCerts[i] = new AttributeCertificate(attrCertsRaw[i]);
            }
         }
      }
      catch (Exception e1)
      {
         Logger.logThrowable(e1);
         Logger.logWarning("Cannot read attribute certificate " + 
               (softCertMode ? "associated to " : "from smart card in ") + 
               this + ": " + e1);
         if (null != readerSession) {
            readerSession.reportProgress(2, null);
         }
         return;
      }
      byte[] authCertRaw = null;
      byte[] decryptCertRaw = null;

      // Without a sign profile both certificates are read; with one, its readAuthDecryptCerts
      // setting decides.
      if (null == getSignProfile() ?  true : getSignProfile().readAuthDecryptCerts()) {
         try {
            if (null != readerSession) {
               readerSession.reportProgress(0, "Authentifizierung");
            }
            authCertRaw = cardSession.getCardId();
            if (null != authCertRaw)
            {
               authCert = new X509CertImpl(authCertRaw);
               // Example: a signing certificate valid for 24 more months and an authentication
               // certificate valid for 18 more leave certExpiry 18 months ahead.
               if (null == certExpiry || authCert.getNotAfter().before(certExpiry))
                  certExpiry = authCert.getNotAfter();
            }
            if (null != readerSession) {
               readerSession.reportProgress(1, "OK");
            }
         }
         catch (Exception e2)
         {
            Logger.logThrowable(e2);
            Logger.logWarning("Cannot read authentication certificate " + (softCertMode ? "associated to " : "from smart card in ") 
                  + this + ": " + e2);
            if (null != readerSession) {
               readerSession.reportProgress(2, null);
            }
         }

         try {
            if (null != readerSession) {
               readerSession.reportProgress(0, "Entschluesselung/Decrypt");
            }
            // A CertificateReader supplies the decryption certificate through readCertificate.
            // Other sessions are asked through getCardId, the same call that supplied the
            // authentication certificate.
            if (cardSession instanceof CertificateReader) {
               decryptCertRaw = ((CertificateReader)cardSession).readCertificate();
            }
            else {
               decryptCertRaw = cardSession.getCardId();
            }
            if (null != decryptCertRaw)
            {
               decryptCert = new X509CertImpl(decryptCertRaw);
               if (null == certExpiry || decryptCert.getNotAfter().before(certExpiry))
                  certExpiry = decryptCert.getNotAfter();
            }
            if (null != readerSession) {
               readerSession.reportProgress(1, "OK");
            }
         }
         catch (Exception e2)
         {
            Logger.logThrowable(e2);
            Logger.logWarning("Cannot read decryption certificate " + (softCertMode ? "associated to " : "from smart card in ") 
                  + this + ": " + e2);
            if (null != readerSession) {
               readerSession.reportProgress(2, null);
            }
         }
      } else {
         Logger.logWarning("Will ignore authentication or decryption certificate as configured.");
      }

      if (null != signingCert ) 
      {
         // Combines the subclass lookup, run with the given connection, with the certificates just
         // read from the card.
         AttributeCertificate[] certs = getAttributeCerts(signingCert, dbc);
         if (certs.length < 1) {
            String cardOrToken;
            cardOrToken = (softCertMode ? "associated to " : "on smart card in ") + this;
            String s = "No attribute certificate found for signing certificate "
               + cardOrToken + ". The certificate SN="
               + signingCert.getSerialNumber() + " belongs to "
               + signingCert.getSubject().getDisplayName();
            // A non-null result of mergeAttributes is taken to mean the signing certificate
            // expects an attribute certificate; it decides between a warning and a notice.
            boolean hasLimitedLiability = (SignedDataParser2.mergeAttributes(signingCert, (Enumeration) null) != null);
            if (hasLimitedLiability)
               Logger.logWarning(s + ". The liability of the signature certificate is limited by an attribute certificate but this attribute certificate has not been configured.");
            else
               Logger.logNotice(s + ". The liability of the signature certificate is not limited. Therefore there may be no attribute certificate at all.");
         }
         else {
            for (int i=0; i<certs.length; i++) {
               AttributeCertificate attrCert = certs[i];
               Logger.logFine("Using attribute certificate for " + this + ": " + attrCert.toString());
               // Attribute certificates also shorten certExpiry, so the clearance time computed
               // below cannot outlast any of them.
               if (null == certExpiry || attrCert.getNotAfter().before(certExpiry)) {
                  certExpiry = attrCert.getNotAfter();
               }
            }
         }
      }

      // Only a threaded unit with no clearance thread yet starts one; if a thread is already set,
      // another insert does not start a second.
      if (threadedSigning && null == sigClearanceThread) {
         // Only cards that sign several times after one PIN check use the configured clearance limit
         int clearanceLimitForThisCard = (cardSession instanceof CardSigner && !(cardSession instanceof SoftKeyCard)) ? clearanceLimit
               : Integer.MAX_VALUE;
         try {
            int limitedClearance = limitClearanceTime(clearanceLimitForThisCard);
            sigClearanceThread = new GetSigClearanceThread(this, limitedClearance, certExpiry, clearanceAllowed, getSignProfile());
            sigClearanceThread.start();
         } 
         catch (Exception e) {
            Logger.logThrowable(e);
            Logger.logError("Cannot get signature clearance for " + this + ": " + e);
            sigClearanceThread = null;
         }
      }
      // The sink gets the raw bytes as read, with null for every certificate that was not read or
      // not asked for.
      if (null != signatureSink) {
         signatureSink.handleCertificates(sigCert, authCertRaw, decryptCertRaw);
      }
   }

   /**
    * Called if a card is removed from this card reader.
    */
   @Override
   public void onCardRemoved()
   {
      // The message is built before the session is cleared, because the soft-key check needs the
      // old session.
      String alertMsg = Messages.getMessage( 13000011, this + " " + Messages.getMessage( 13000027 ));
      if ((null != cardSession) && (cardSession instanceof SoftKeyCard)) {
         alertMsg = Messages.getMessage(13000097, toString());
      }      
      // Every per-card item is dropped, including the PIN status and the clearance flag, so
      // isEnabled stays false until a new card is verified and cleared again.
      cardSession = null;
      random = null;
      pinVerified = null;
      clearedToSign = false;
      signingCert = null;
      authCert = null;
      decryptCert = null;
      attributeCerts = null;
      certExpiry = null;
      notifyUser(alertMsg);
      Logger.logWarning(alertMsg);

      // Terminating the clearance check thread stops it from working on behalf of a card that is
      // gone.
      if ( null != clearanceCheckThread) clearanceCheckThread.terminate();

      // Listeners get onComplete here, the removal counterpart of the handleEvent call made on
      // insertion.
      if (eventListeners != null) {
         for(int i=0; i < eventListeners.length; i++) {
            eventListeners[i].onComplete();
         }
      }
   }

   /**
    * Checks wether this sign unit is enabled: signing certificate present,
    * PIN verified, cleared to sign and signature count limit not reached.
    */
   public boolean isEnabled()
   {
      // All four conditions must hold: a signing certificate is loaded, the PIN was verified in
      // either mode (pinVerified not null), setClearedToSign granted clearance, and the clearance
      // count is not exhausted.
      boolean isEnabled = signingCert != null &&
      pinVerified != null && clearedToSign &&
      isClearanceValid();
      if (!isEnabled) {
         Logger.logFiner(this + " is not enabled: signingCert set = " + (signingCert != null) +
            ", pinVerified = " + pinVerified + ", clearedToSign=" + clearedToSign + ", sig count limit OK = " + isClearanceValid());
      }
      return isEnabled;
   }

   /**
    * Checks wether this sign unit has one or more certificates.
    */
   public boolean hasCertificates() {
      // When an API exists, checkReaders runs first; the result then looks only at the three
      // certificates.
      if (null != smartCardApi) smartCardApi.checkReaders();
      return signingCert != null
      || authCert != null
      || decryptCert != null;
   }

   /**
    * @return the session to the inserted card, null if no card is inserted
    */
   public CardApplication getCardSession()
   {
      return cardSession;
   }
   
   /**
    * Limits the requested clearance time (in minutes) to the time until the 
    * earliest certificate expiry.
    *
    * @param shortestValidityRequested requested clearance time, 0 or less for none
    * @throws OcspException  If a certificate has expired
    * @return the limited clearance time
    */
   private final int limitClearanceTime(int shortestValidityRequested) throws OcspException
   {
      // Whole minutes until certExpiry, rounded toward zero; certExpiry must have been set.
      // Example: an expiry 90.5 minutes ahead gives 90.
      int limitedClearance = ((int ) ((certExpiry.getTime() - System.currentTimeMillis()) / 60000L));
      // Zero or fewer minutes means a certificate has expired or expires within the minute. The
      // user is alerted and the exception keeps any clearance thread from starting.
      if (limitedClearance <= 0) {
         String alertMsg = Messages.getMessage( 13000028, "" + this );
         notifyUser( alertMsg );
         throw new OcspException( true, alertMsg );
      }
      // The expiry limit wins when it is shorter than the request or when no limit was requested.
      // Example: with 90 minutes left, a request of 60 returns 60, and a request of 120 or 0
      // returns 90.
      if (limitedClearance < shortestValidityRequested || (shortestValidityRequested <= 0)) {
         limitedClearance =  limitedClearance;
         Logger.logNotice("The requested signature clearance time was limited to the expiry date of the signature certificate or decrypt certificate or any attribute certificate " + certExpiry + " in " + this );
      }
      else {
         limitedClearance =  shortestValidityRequested;
      }
      return limitedClearance;
   }

   /**
    * Records a signature started. If the signature count limit is reached,
    * the sign unit is locked.
    */
   protected void countSignature()
   {
      // Only CardSigner sessions are counted; for any other card the clearance count is ignored.
      int usedClearanceCount = (cardSession instanceof CardSigner) ? clearanceCount : 0;
      if (usedClearanceCount > 0) {
         // Example: clearanceCount 3 sets remainingClearances to 3 at PIN verification. The calls
         // leave 2, 1 and 0, so three signatures pass; the fourth call reaches -1 and locks the
         // unit.
         remainingClearances--;
         if (remainingClearances<0) {
            // Locking drops the PIN status and may start a new clearance thread. If locking fails,
            // it is only logged, and isClearanceValid still reports false because the counter
            // stays negative.
            try {
               lockSignUnit();
               if ( null != clearanceCheckThread) clearanceCheckThread.terminate();
            }
            catch (Exception e) {
               Logger.logError( "Cannot lock smart card, but signature clearance count has ended." + e);
               Logger.logThrowable(e);
            }
         }
      }
   }

   /**
    * @return true : signature count limit not reached
    *         false: signature count limit reached
    */
   protected boolean isClearanceValid()
   {
      // Zero remaining still counts as valid, because countSignature decrements before the sign
      // thread checks this.
      int usedClearanceCount = (cardSession instanceof CardSigner) ? clearanceCount : 0;
      if (usedClearanceCount > 0) {
         return (remainingClearances >= 0);
      }
      return true;
   }

   /**
    * Lets outside code register the thread that countSignature, onCardRemoved and closeSignUnit
    * terminate.
    */
   protected void setClearanceCheckThread(SigClearanceCheckThread newThread)
   {
      clearanceCheckThread = newThread;
   }

   protected SigClearanceCheckThread getClearanceCheckThread()
   {
      return clearanceCheckThread;
   }

   /**
    * Forgets the thread getting the signature clearance.
    */
   protected void clearSigClearanceThread()
   {
      // Allows loadCertificates or lockSignUnit to start a new clearance thread, since both do so
      // only while this field is null.
      sigClearanceThread = null;
   }

   /**
    * Returns a signature object for the signing certificate and each 
    * attribute certificate associated with it.
    * @throws OcspException if there is no signing certificate
    */
   public SignatureResult[] createSignatureObjects(boolean convertSpecial, Connection conn )
   throws OcspException
   {
      if (null == signingCert) throwCardNeeded( Messages.getMessage( 13000032 ));

      SignatureResult tmpJo = createSignatureObject(signingCert, convertSpecial, conn);
      AttributeCertificate[] attrCerts = getAttributeCerts(signingCert, conn);
      // Index 0 always holds the object for the signing certificate, followed by one per attribute
      // certificate in getAttributeCerts order.
      SignatureResult[] jos1 = new SignatureResult[1 + attrCerts.length];
      jos1[0] = tmpJo;

      for (int i = 0; i < attrCerts.length; i++)
      {
         jos1[1 + i] = createSignatureObject(attrCerts[i], convertSpecial, conn);
      }

      return jos1;
   }

   /**
    * Always throws status 613: for a soft key session the flag is false and the soft-cert message
    * is used, otherwise the flag is true with the missing-card message. Callers place it under a
    * null check and rely on it never returning.
    */
   private final void throwCardNeeded(String errorMsgPrefix)
   throws OcspException
   {
      if (null!=cardSession && cardSession instanceof SoftKeyCard) {
         throw new OcspException(613, false, errorMsgPrefix + " " +
               Messages.getMessage( 13000096, "" + this));
      }
      throw new OcspException(613, true, errorMsgPrefix + " " +
            Messages.getMessage( 13000011, "" + this));
   }

   /**
    * Creates the signature object for one certificate.
    */
   abstract protected SignatureResult createSignatureObject(Certificate2 sigCert, boolean convertSpecial, Connection conn) throws OcspException;

   /**
    * Verifies a signature with this sign unit at the current time.
    */
   public ValidationResult validateSignature(byte[] signatureBytes, SignatureData signatureData, String validationProfile, byte[] tbsData, CertificatePathParams dataSource,
         String secondDigestAlg, byte[] signedData, byte[] eContentType, byte[][] responses, int evidenceRecordHashAlgorithm, ByteProcessor ocspResponses, boolean verifyCerts, boolean ignoreParsed,
         int signerIndex, String xpath, X509CertImpl[] extraCerts, boolean strict, Long validationTime, boolean batch,
         boolean checkRevocation, boolean rsaPss)
   {
      // Passes this unit as the validator factory, together with the current date and no database
      // connection.
      return SignatureValidator.validateSignature(this, signatureBytes, signatureData, validationProfile, tbsData, dataSource, secondDigestAlg,
         signedData, eContentType, responses, evidenceRecordHashAlgorithm, ocspResponses, verifyCerts, ignoreParsed, signerIndex, xpath, extraCerts,
         strict, validationTime, batch, checkRevocation, rsaPss, new Date(), (Connection) null);
   }

   /**
    * Supplied by subclasses. archiveSignature passes the existing signature, the hash to be
    * timestamped, the hashed OCSP responses, a null reference and the two request flags, and
    * returns the result to the sign thread.
    */
   protected abstract long[] archiveHashes(byte[] ah, byte[] bh, byte[][] ch, byte[] dh,
                                           boolean eh, boolean fh) throws SecException;

   /**
    * Supplied by subclasses. The sign thread calls it after archiving when the request asks for
    * database storage, passing the existing signature, the data, the archive result and the
    * request id.
    */
   protected abstract void storeInDatabase(byte[] ai, byte[] bi, long[] ci, String di) throws SecException;

   /**
    * Computes the hashes of the signature to be archived and archives them.
    */
   public long[] archiveSignature(SmartCardData sign) throws SecException
   {
      // Starts from the request's precomputed SHA-256 hash.
      byte[] hashToBeTimeStamped1 = sign.getHashForSha256Digest2();
      byte[] csaOid = sign.getData();
      byte[] signCSA = sign.getSignerCert();

      // If the request has data or a signer certificate, the hash to be timestamped is recomputed
      // over the data, or over the certificate when there are no data.
      if (   null != csaOid
          || null != signCSA)
      {
         Sha256Digest2 rltDigesterCsa = new Sha256Digest2();
         byte[] usedForCsa1 = (null != csaOid) ? csaOid : signCSA;
         rltDigesterCsa.update(usedForCsa1);

         hashToBeTimeStamped1 = rltDigesterCsa.digest();
      }
      
      // Without a stored OCSP response no response hashes are passed; with one, a single-entry
      // array holds its SHA-256 hash.
      byte[][] cspsForHashing = (byte[][]) null;
      byte[] ocsp = getOcspResponse();
      if (null != ocsp) {
         cspsForHashing = new byte[1][];
         Sha256Digest2 d = new Sha256Digest2();
         d.update(ocsp);
         cspsForHashing[0] = d.digest();
      }

      byte[] tcRef = null;

      boolean proofSelfCheck = sign.isStoreInDatabase();
      boolean isBase64ContentForCardSig = sign.isBase64ContentForCardSig();

      return archiveHashes(
          sign.getExistingSignature(), hashToBeTimeStamped1, cspsForHashing, tcRef,
          proofSelfCheck,
          isBase64ContentForCardSig);
   }
   
   
   /**
    * Sends an alert about the critical event given as string.
    * @param   alertMsg the event message
    */
   protected void notifyUser(String alertMsg)
   {
      // Without a mailer the alert only reaches the log.
      if (null == mailer) Logger.logWarning(alertMsg + " (no e-mail sent)");
      else mailer.sendAlert(alertMsg);
   }
   
   /**
    * @return the currently active sign profile, may be null
    */
   public ReaderSettings getSignProfile() {
      // Without a mailer there is no profile, and every caller then falls back to its defaults.
      return (mailer==null ? null : mailer.getContext());
   }

   /**
    * Signs with the inserted card.
    *
    * @param dataToSign  data to be signed by the card
    * @param hashData    hash of the data, passed to the card
    * @param hashAlg     hash algorithm
    * @param rsaPss      true for RSA-PSS, passed to the card
    * @param useAuthKey  if true, the authentication key is used (signAuth)
    * @param mailer      Component factory, used to display dialogs.
    * @param pin         the PIN, null if it has to be entered
    * @param isAuth      true if the PIN must be verified for this signature
    * @throws OcspException if sign process on the card fails
    * @return the signature value
    */
   public byte[] sign( byte[] dataToSign, byte[] hashData, Digest hashAlg, boolean rsaPss, 
         boolean useAuthKey, ComponentFactory2 mailer, String pin,
         boolean isAuth) throws OcspException
   {
      if (null == cardSession) {
         throwCardNeeded(Messages.getMessage(13000033));
      }
      // Unless the caller forces a PIN check, a CardSigner needs one only when it has no
      // signatures left under its current verification, and any other card needs one every time.
      // Example: getRemainingSignatures returning 0 sets isAuth to true.
      if (!isAuth) {
         if (cardSession instanceof CardSigner) {
            isAuth = ( (CardSigner)cardSession ).getRemainingSignatures() < 1;
         }
         else {
            isAuth = true;
         }
      }
      // A required PIN must come from the caller or from a PIN pad. Pad use needs usePinPad and a
      // true isAuthenticated answer; a failing query counts as no pad.
      if (isAuth) {
         boolean supportsPinPad = false;
         try {
            supportsPinPad = usePinPad && cardSession.isAuthenticated();
         }
         catch (SecException e) {
            Logger.logThrowable(e);
            Logger.logWarning("Could not query the availability of secure PIN entry: " + e.getMessage());
         }
         if (!supportsPinPad && null == pin)
         {
            throw new OcspException( false, "PIN required" );
         }
      }
      // The authentication key path ignores the hash, the digest and the PIN argument and leaves
      // PIN handling to signAuth.
      if (useAuthKey) {
         return signAuth(dataToSign, mailer, isAuth);
      }
      try {
         // Without a PIN and with a check needed, a dialog is tried only when the key is loaded.
         // If the factory yields a dialog, the signature runs in SignWithPinThread while show()
         // blocks, and getResult rethrows the thread's card errors.
         if (null == pin) { 
            if (isAuth) {
               if (cardSession.isKeyLoaded()) {
                  InputDialog fenSP = createPinDialog(mailer, "Signatur-PIN", 1, true);
                  if (null != fenSP) {
                     SignWithPinThread thread = new SignWithPinThread(getCardSession(), dataToSign, hashData, hashAlg, rsaPss, fenSP);
                     thread.start();
                     fenSP.show();
                     return thread.getResult();
                  }
                  // Without a dialog, the card is asked to sign with no input dialog.
                  return cardSession.computeSignatureWithRef(dataToSign, hashData, hashAlg, rsaPss, (InputDialog) null);
               }
               return cardSession.computeSignatureWithRef(dataToSign, hashData, hashAlg, rsaPss, (InputDialog) null);
            }
            // No check needed and no PIN: the card signs under its earlier verification. The cast
            // holds because isAuth can only be false here for a CardSigner.
            return ((CardSigner)cardSession).computeSignature(dataToSign, hashData, hashAlg, rsaPss, false, (InputDialog) null);
         }
         else if (isAuth) {
            // A PIN given while a check is needed is passed to the card as ISO-8859-1 bytes.
            return cardSession.computeSignature(dataToSign, hashData, hashAlg, rsaPss, pin.getBytes("ISO-8859-1"));
         } else {
            // A PIN given when no check is needed is not used.
            return ((CardSigner)cardSession).computeSignature(dataToSign, hashData, hashAlg, rsaPss, false, (InputDialog) null);
         }
      } catch (Exception e) {
         // Every failure becomes status 614, except card statuses 602 and 603, which are passed
         // through unchanged.
         int status = 614;
         if (e instanceof SecException) {
            int secStatus = ((SecException) e).getStatus();
            switch (secStatus) {
               case 602: // fall through
               case 603:      status = secStatus; break;
               default: break;
            }
         }
         Logger.logThrowable(e, "sign");
         throw new OcspException(status, true, 
               Messages.getMessage(13000034, "" + this) + (null == e.getMessage() ? "" + e : e.getMessage()) );
      }
   }

   /**
    * @return the hash algorithm of the card
    * @throws OcspException if no card is inserted
    */
   public String getHashAlgorithm() throws OcspException
   {
      if (null == cardSession) throwCardNeeded( Messages.getMessage( 13000035 ));
      return cardSession.getHashAlgorithm();
   }

   /**
    * Check if this card supports RSA-PSS for the key used for signature.
    * 
    * @throws OcspException if no card is inserted
    */
   public boolean supportsRsaPss() throws OcspException
   {
      if (null == cardSession) throwCardNeeded( Messages.getMessage( 13000035 ));
      // The answer comes from isSignatureCapable of the card session.
      return cardSession.isSignatureCapable();
   }
   
   /**
    * Signs the document of the given sign request and puts the result into it.
    *
    * @param sign                     contains signature details and result
    * @param mailer          Component factory, used to display dialogs.
    * @param messages        the PIN, null if it has to be entered
    * @param includeCertifs  certificates to be included into the signature
    */
   public void signDocument( SmartCardData sign, ComponentFactory2 mailer, String messages, 
                             X509CertImpl[] includeCertifs, boolean mergeDataSign) throws OcspException
   {
      // Card presence is checked before the subclass blocking rule, so a missing card is reported
      // first.
      checkCardInserted();
      if (isSigningBlocked()) {
         throw new OcspException(1014, false, 
               Messages.getMessage( 13000033 ) + Messages.getMessage( 13000095, "" + this ));
      }
      byte[] dataToSign = sign.getData();
      CertificatePathParams sigCertSubjectParams = sign.getDocumentSource();
      InputStream documentStream = (null == sigCertSubjectParams ? null : sigCertSubjectParams.getInputStream());
      String hashAlgOid = sign.getHashAlgorithm();
      // A request without a hash algorithm is resolved to the card's own algorithm further down.
      String hashAlgOidTLV = null == hashAlgOid ? "autoselect" : hashAlgOid;
      byte[] contentType = sign.getExistingSignature();
      // Signature type codes used below: 4 makes an XML signature, 3 marks content whose signature
      // is embedded into a PDF, and 1 or 2 sign the given data directly, without a CMS container.
      int previousSignatureInD = sign.getSignatureType();
      boolean isXmlDsig = previousSignatureInD == 4;
      // Type 3 switches to PDF handling, and so does an existing-signature field that holds PDF
      // bytes.
      boolean isBase64ContentForCardSig = previousSignatureInD == 3 || TextUtil.isPdf(contentType);
      boolean proofSelfCheck = (previousSignatureInD == 1 ||
            previousSignatureInD == 2);
      // Raw and XML signatures never carry the document inside themselves.
      if (proofSelfCheck || isXmlDsig) {
         sign.setIncludeContent(false);
      }
      sign.setEmbedInPdf(sign.isEmbedInPdf() || previousSignatureInD == 3);
      
      // When data are set, neither a document stream nor any of the listed precomputed hashes may
      // be set too. Without data, the document cannot be included.
      if (null != dataToSign) {
         if (null != documentStream) 
            throw new OcspException(false, "sign: data-stream and data set");
         if (null != sign.getHashForSha256Digest2() || null != sign.getHashForSha256Digest() || null != sign.getHashForSha384Digest() || 
               null != sign.getHashForSha224WithRsa() || null != sign.getHashForDsaDigester())
            throw new OcspException(false, "document and document's hash must not be set both");
      }
      else {
         if (sign.isIncludeContent()) 
            throw new OcspException(false, "document must not be null if it shall be included");
      }
      Logger.logInfo( "Wanted hash alg: " + hashAlgOidTLV );
      if ( "autoselect".equals( hashAlgOidTLV ))
      {
         hashAlgOidTLV = getHashAlgorithm();
         Logger.logInfo( "Hash alg chosen for this card: " + hashAlgOidTLV );
      }
      sign.setHashAlgorithm( hashAlgOidTLV );

      Digest hashAlg;
      try {
          hashAlg = DigestFactory.getDigest(hashAlgOidTLV);
      } catch (SubjectException e) {
         Logger.logError( e.getMessage() );
         Logger.logThrowable(e);
         throw new OcspException(2006, false,
               Messages.getMessage( 13000084, hashAlgOidTLV ));
      }
      // RSA-PSS is used only when the request asks for it and the card supports it.
      boolean useRsaPss = sign.isRsaPssRequested() && supportsRsaPss();
      Logger.logNotice("Will use RSA-PSS padding = " + useRsaPss);

      X509CertImpl cardCert = getSigningCert();
      AttributeCertificate[] cardAttrCerts  = getAttributeCerts(cardCert, (Connection) null);

      Date time = new Date();

      // A request may skip the revocation check; otherwise isRevocationCheckNeeded decides from
      // the cached certificate status.
      boolean checkCrl = sign.skipRevocationCheck() ? false : isRevocationCheckNeeded();

      if (isXmlDsig) {
         // For XML without data, the stream must be a FileInputStream; it is rewound to position 0
         // and read fully into memory. A read error is only logged, which leaves the data null for
         // the XML parser.
         if (dataToSign == null) {
            Logger.logNotice("No data was set for XML signature, using stream data.");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
               if ( documentStream instanceof FileInputStream ) {
                  FileChannel fc = ( (FileInputStream) documentStream).getChannel();
                  if ( fc != null) fc.position( 0 );
                  StreamUtil.copy( documentStream, baos );
                  dataToSign = baos.toByteArray();
               }
               else {
                  throw new OcspException( false, "document stream for SignaturRecord must be a FileInputStream" );
               }
            }
            catch (IOException e) {
               Logger.logInfo( "cannot get stream data for xml signature :" + e.getMessage());
            }
         }
         // The XML path stores the signed document as the result and returns, skipping the PDF and
         // CMS steps below.
         Vector<TypedValue> returnProps = new Vector<>();
         byte[] signedXmlDoc = 
             signXmlDocument(dataToSign, hashAlg, useRsaPss, cardCert, time, 
                   sign.getXmlNamespacePrefix(), 
                   sign.useXades(), sign.includeCertsInXml(),
                   sign.getXPath(), sign.getSignatureIndex(), sign.getSignatureId(), sign.getReferenceUri(),
                   sign.getExclusion(), sign.getFilters(), 
                   cardAttrCerts, mailer, messages, mergeDataSign, returnProps, checkCrl);
         sign.setResult(signedXmlDoc);
         sign.setVerificationMessages(returnProps);
         return;
      }
      
      boolean isPDFA = sign.isPdfARequired(); 
      PdfDocument pdfParser = null;

      // Check the compliance with PDF/A
      if (isBase64ContentForCardSig) {
         try {
            pdfParser = new PdfDocument(dataToSign);
            pdfParser.setContentTypeOid(sign.getContentTypeOid());
            Vector issues = new Vector<>();
            boolean compliant = pdfParser.checkPdfA(issues);
            String issueText = "";
            if (!compliant) {
               // Issue texts are joined with no separator between them.
               for (int i = 0; i < issues.size(); i++) {
                  ComplianceIssue issue = (ComplianceIssue) issues.elementAt(i);
                  issueText = issueText + issue.getText();
               }
               sign.setComplianceMessage(issueText);
            }
            issues.clear();
            pdfParser.close();
            pdfParser = null;
            if (!compliant && isPDFA) {
               throw new OcspException(false, issueText);
            }
         }
         catch (Exception e) {
            sign.setComplianceMessage("Could not parse PDF document: " + e);
            if (isPDFA) {
               throw new OcspException(false, "Compliance with PDF/A specification cannot be checked: " + e);
            }
         }
      }

      // Prepare document for signature: Put it into the PDF document.
      if (sign.isEmbedInPdf()) {
         // Embedding the signature into the PDF rules out embedding the PDF into the signature.
         if (sign.isIncludeContent())
            throw new OcspException(false, 
                  "The document cannot be put into the signature, when the signature is put into the document (PDF).");
         
         // Estimate how many bytes of space we need for the signature.
         int fixSize     = 8400;
         // The reserved space is a fixed 8400 bytes plus the encoded size of each certificate that
         // goes into the signature, with 6000 assumed for a missing signing certificate. Example:
         // an included 1500-byte signing certificate and one 800-byte attribute certificate give
         // 10700.
         try {
            if (sign.isIncludeCertificates()) {
               fixSize += null == cardCert ? 6000 : cardCert.getEncoded().length;
            }
            if (null != includeCertifs) {
               for (int i=0; i<includeCertifs.length; i++)
                  fixSize += includeCertifs[i].getEncoded().length;
            }
            if (null != cardAttrCerts) {
               for (int i=0; i<cardAttrCerts.length; i++) {
                  AttributeCertificate attrCert = cardAttrCerts[i];
                  if (null != attrCert) {
                     fixSize += attrCert.getEncoded().length;
                  }
               }
            }
         } catch (Exception e) {
            Logger.logThrowable(e);
            throw new OcspException(false, 
                  "Cannot get length of included certs for PDF sig: " + e);
         }
         try {
            pdfParser = new PdfDocument(dataToSign);
            SignatureParams ssp = sign.getSignatureParams();
            // Missing appearance data are filled with the mailer's signer icon, and a missing
            // custom text is built from the subject names of the signing certificate.
            if (ssp != null && ssp.getAppearanceData() == null) {
               ssp.setAppearanceData(this.mailer.getSignerIcon());
            }
            if (ssp != null && TextUtil.isEmpty(ssp.getCustomText()) && cardCert!=null) {
               X500Name certSub = cardCert.getSubject();
               SignatureTextBuilder.buildSignatureText(ssp, 
                  ssp.getTemplate(),
                  certSub.getCommonName(),
                  certSub.getDisplayName(), certSub.getGivenName(), certSub.getSurname(), certSub.getOrganizationalUnit(), certSub.getOrganization());
            }
            pdfParser.setContentTypeOid(sign.getContentTypeOid());
            pdfParser.setSignatureParams(ssp);
            try {
               // The result of prepareSignature replaces dataToSign, and that result is what
               // createSignature signs below.
               dataToSign = pdfParser.prepareSignature(fixSize, time);
            }
            catch (OutOfMemoryError ex) {
               String msg = "Cannot prepare PDF document for signature insertion due to insufficent memory: " + ex.getMessage();
               Logger.logThrowable(ex, msg);
               throw new OcspException(false, msg);
            }
         } catch (Exception e) {
            Logger.logThrowable(e);
            throw new OcspException(false, 
                  "The data to be signed are no PDF document or it is not understood: " + e.getMessage());
         }
      } 

      byte[] signedDataRaw = createSignature(sign, contentType, dataToSign, documentStream,
         hashAlg, cardCert, cardAttrCerts, includeCertifs, time, previousSignatureInD, isBase64ContentForCardSig, proofSelfCheck, useRsaPss, checkCrl, mailer, messages, mergeDataSign);
      
      // The parser that prepared the document receives the CMS signature and yields the final PDF
      // bytes, which become the request's result.
      if (sign.isEmbedInPdf()) {
         try {
            pdfParser.insertSignature(signedDataRaw);
         } catch (ParseException e) {
            Logger.logThrowable(e);
            throw new OcspException(false, 
                  "Could not put the signature into the signRequest: " + e);
         }
         sign.setResult(pdfParser.getPdfBytes());
         pdfParser.close();
      }
      else {
         sign.setResult(signedDataRaw);
      }
   }

   /**
    * Creates the CMS signature with the inserted card (or soft key).
    * @param sign the object with all information about the data to be signed
    * @param oldOrSignData existing signature to be extended, possibly null 
    * @param dataToSign  data to be signed, possibly null
    * @param documentStream the data to sign in streaming mode, must be a file input stream 
    * @param hashAlg the digest algorithm to be used 
    * @param cardCert embedded in signed data
    * @param cardAttrCerts embedded in signed data 
    * @param includeCertifs embedded in signed data
    * @param time the signing time
    * @param previousSignatureInD signature type 
    * @param isBase64ContentForCardSig if true, the existing signature is not parsed and no signing time is set
    * @param proofSelfCheck true if the data are signed raw
    * @param useRsaPss true if RSA-PSS is used for this signature
    * @param checkCrl passed to the verification
    * @param mailer for dialogs 
    * @param messages the PIN, null if it has to be entered
    * @param isAuth passed to sign()
    * @return the signature in a CMS container
    * @throws OcspException
    */
   protected byte[] createSignature(
      SmartCardData sign, byte[] oldOrSignData, byte[] dataToSign, 
      InputStream documentStream, Digest hashAlg, X509CertImpl cardCert, 
      AttributeCertificate[] cardAttrCerts, X509CertImpl[] includeCertifs, 
      Date time, int previousSignatureInD, boolean isBase64ContentForCardSig, 
      boolean proofSelfCheck, boolean useRsaPss, boolean checkCrl, ComponentFactory2 mailer, String messages,
      boolean isAuth) throws OcspException {
      
      SignedDataParser2 signedDataObj = null;

      // An existing signature is parsed so the new signer can be added to it; for PDF content that
      // field is not parsed.
      if (null != oldOrSignData && !isBase64ContentForCardSig) {
         try {
            signedDataObj = new SignedDataParser2(oldOrSignData);
         }
         catch (OutOfMemoryError oome) {
            Logger.logThrowable(oome);
            throw new OcspException( -6, false, "Not enough memory to parse the signature to be extended." );
         }
         catch (Exception e) {
            Logger.logThrowable(e);
            throw new OcspException( -6, false, 
                  "Signature to be extended is not in SignedData format." );
         }
      }

      String oidWithoutLength = null;
      // The content type comes from the existing signature when it can be read, and from the
      // request otherwise.
      if (null != signedDataObj) {
         try { oidWithoutLength = signedDataObj.getContentType(0); }
         catch (Exception ex) { }      
      }
      if (null == oidWithoutLength) oidWithoutLength = sign.getContentTypeOid();
   
      // Types 1 and 2 build no SignedData. Type 2 hands the whole data to sign() with the
      // authentication key flag set, so signAuth signs them. Type 1 passes the digest parsed from
      // a DigestInfo, which stays null if parsing failed.
      if (proofSelfCheck) {
         sign.setSignerCert(cardCert.getEncoded());

         byte[] signedData = null;
         try {
            signedData = Pkcs1.parseDigestInfo(dataToSign, (ObjectIdentifier) null).getDigest();
         } catch (Exception e) {
            Logger.logInfo("No OID found in signRaw hash: " + e.getMessage());
            Logger.logThrowable(e);
         }
         boolean isRawSignY = previousSignatureInD == 2;
  
         return sign(isRawSignY ? dataToSign : signedData, dataToSign, hashAlg, useRsaPss, isRawSignY, mailer, messages, isAuth);
      } 
      
      byte[] hashToBeSigned;
      // Picks the request's precomputed hash for the digest in use. Any digest outside the listed
      // ones, other than Sha1Digest, is rejected with status 2006.
      if (hashAlg instanceof Sha256Digest2) hashToBeSigned = sign.getHashForSha256Digest2();
      else if (hashAlg instanceof Sha256Digest) hashToBeSigned = sign.getHashForSha256Digest();
      else if (hashAlg instanceof Sha384Digest) hashToBeSigned = sign.getHashForSha384Digest();
      else if (hashAlg instanceof Sha224WithRsa) hashToBeSigned = sign.getHashForSha224WithRsa();
      else if (hashAlg instanceof Sha1Hash) hashToBeSigned = sign.getHashForSha1Hash();
      else if (hashAlg instanceof Sha224Hash) hashToBeSigned = sign.getHashForSha224Hash();
      else if (hashAlg instanceof Sha256Hash) hashToBeSigned = sign.getHashForSha256Hash();
      else if (hashAlg instanceof Sha224WithEcdsa) hashToBeSigned = sign.getHashForSha224WithEcdsa();
      else if (hashAlg instanceof DsaDigester) hashToBeSigned = sign.getHashForDsaDigester();
      else {
         if (!(hashAlg instanceof Sha1Digest)) {
            throw new OcspException( 2006, false, 
                  "Unknown hash algorithm found late: " + hashAlg.getAlgorithmName());
         }
         hashToBeSigned = sign.getHashForSha1Digest();
      }

      byte[] signedData = null;

      try {
         // Include the document like the existing signature does
         if (null != signedDataObj) {
            if (signedDataObj.hasContent()) {
               if (!sign.isIncludeContent()) {
                  Logger.logNotice("Will include document (like in existing SignedData)");
                  sign.setIncludeContent(true);
               }
            }
            else if (sign.isIncludeContent()) {
               Logger.logNotice("Will NOT include document (like in existing SignedData)");
               sign.setIncludeContent(false);
            }
         }

         if (sign.isIncludeContent()) {
            // Included content needs data or an existing signature that carries them.
            if (null == dataToSign && null == signedDataObj) {
               throw new OcspException(false, "sign: data null");
            }
         }
         else if (null == hashToBeSigned)
         {
            // Without a precomputed hash, data or stream, the request's hashes are tried again; if
            // none is set, signing is refused with status 320.
            if (null == dataToSign && null == documentStream)
            {
               if (hashAlg instanceof Sha1Digest) hashToBeSigned = sign.getHashForSha1Digest();
               else if (hashAlg instanceof Sha224WithRsa) hashToBeSigned = sign.getHashForSha224WithRsa();
               else if (hashAlg instanceof Sha256Digest2) hashToBeSigned = sign.getHashForSha256Digest2();
               else if (hashAlg instanceof Sha256Digest) hashToBeSigned = sign.getHashForSha256Digest();
               else if (hashAlg instanceof Sha384Digest) hashToBeSigned = sign.getHashForSha384Digest();
               else if (hashAlg instanceof DsaDigester) hashToBeSigned = sign.getHashForDsaDigester();

               if(null == hashToBeSigned) {
                  throw new OcspException( 320, false, 
                        "no signed content in old sig and no tbsData or hash");
               }
            }
            else {
               // The Digest object is reset before use, so earlier updates on it cannot mix into
               // this hash. It is then fed from the data or from the stream rewound to its start.
               hashAlg.reset();
               if (null != dataToSign) {
                  hashAlg.update(dataToSign);
               }
               else { 
                  if ( documentStream instanceof FileInputStream ) {
                     FileChannel fc = ((FileInputStream)documentStream).getChannel();
                     if ( fc != null) fc.position( 0 );
                  }
                  else {
                     throw new OcspException( false, "document stream for SignaturRecord must be a FileInputStream" );
                  }
                  hashAlg.updateStream(documentStream);
               }
               hashToBeSigned = hashAlg.digest();
            }
         }

         // A fresh SignedData carries the data only when the content is to be included.
         if (null == signedDataObj) {
            if (sign.isIncludeContent()) {
               signedDataObj = new SignedDataParser2(dataToSign, null);
            }
            else {
               signedDataObj = new SignedDataParser2(null, null);
            }
         }
         else if (signedDataObj.hasContent()) {
            // An existing signature with content must hold the same bytes as the given data. When
            // no data were given, the request takes them from the signature.
            if (null != dataToSign) {
               if (!ArrayUtil.areEqual(signedDataObj.getContentDigest(), dataToSign)) {
                  throw new OcspException(false, 
                        "Existing SignedData contains different data.");
               }
            }
            else {
               sign.setData(signedDataObj.getContentDigest());
            }
         }
         else {
            // The existing signature must cover the same document
            byte[] oldContentHash = signedDataObj.getMessageDigest(0);
            // When the first signer's digest differs from the new hash, the data are hashed again
            // with that signer's algorithm, and extending fails unless that digest matches. This
            // lets a signature made with one algorithm be extended with another.
            if ( !ArrayUtil.areEqual( oldContentHash, hashToBeSigned))
            {
               SignerInfo si = signedDataObj.getSignerInfo( 0 );
               Digest oldHashAlg = si == null ? null : si.getDigest();
               byte[] digestInExistingSignature = 
                   (oldHashAlg == null ? null
                     : SignedData.hashContent(oldHashAlg, dataToSign, new CertificatePathParams(documentStream)));
               if ( digestInExistingSignature == null || !ArrayUtil.areEqual( oldContentHash, digestInExistingSignature) )
               {
                  throw new OcspException(false, "Existing SignedData contains different digest.");
               }
            }
         }

         X509CertImpl encryptCert = null;
         // The decrypt certificate is fetched only when configured; a missing card just leaves it
         // null.
         if (useDecryptCert) {
            try {
               encryptCert = getDecryptCert();
            }
            catch (Exception e) {
               Logger.logInfo("Cannot get decrypt cert: " + e);
            }
         }
         // For PDF content no signing time is passed, so no time attribute goes into the signer
         // info.
         SignerInfo signerInfo = signedDataObj.buildSignerInfoWithAttributes(true, 
            hashToBeSigned, hashAlg, useRsaPss, cardCert, 
            sign.isIncludeCertificates(), isBase64ContentForCardSig ? null : time, cardAttrCerts, oidWithoutLength, useDecryptCert, encryptCert, sign.getCommitmentType(), sign.getSignerRole());
         byte[] cspHashRaw = signerInfo.getEncryptedDigest();

         // Extra certificates are added only when the request includes certificates at all.
         if (sign.isIncludeCertificates() && null != includeCertifs) {
            for (int i=0; i<includeCertifs.length; i++)
               signedDataObj.addEntry((Certificate2) includeCertifs[i], 0);
         }

         byte[] cspHashWithOid = Pkcs1.encodeDigestInfo(cspHashRaw, hashAlg);
         boolean isEmbeddingInDoc = false;
         boolean checkOK = false;
         int tries = 0;
         // Sign and verify, retry up to 10 times if the verification fails
         while (!checkOK) {
            // The card signs inside the loop, so every retry produces a new signature value. The
            // false argument keeps sign() off the authentication key path.
            byte[] signData = sign(cspHashRaw, cspHashWithOid, hashAlg, useRsaPss, isEmbeddingInDoc,  mailer, messages, isAuth);

            // On retries the third argument is true.
            signedDataObj.applySignature(signerInfo, signData, tries > 0);
            signedData = signedDataObj.getEncoded();
            SignedDataParser2 parsedSignedData = new SignedDataParser2(signedData);
            // When certificates are not included, the signing certificate is added only to the
            // parsed copy, so verification can find it while the returned bytes stay without it.
            if (!sign.isIncludeCertificates()) {
               parsedSignedData.addCertificate(getSigningCert());
            }
            // The new signer is found by comparing each signer's signature content with the card
            // output passed through encodeEcdsaSignature for that signer; no match aborts.
            int signIdx = -1;
            for (int i = 0; i < parsedSignedData.getSignerInfoCount(); i++) {
               SignerInfo s = parsedSignedData.getSignerInfo(i);
               if (ArrayUtil.areEqual(s.getSignature().getContent(), SignedDataParser2.encodeEcdsaSignature(s, signData)))
               {
                  signIdx = i;
                  break;
               }
            }
            if (0 > signIdx) {
               throw new OcspException( false, "SignerInfo disappeared");
            }
   
            Vector sigIntegrityMessages;
            // With data present, the full validator runs, with the stored OCSP response of the
            // signing certificate supplied as a cache.
            if (null != dataToSign) {
               OcspResponseCache ocspCache = null;
               byte[] responseRaw = getOcspResponse();
               if (null != responseRaw) {
                  ocspCache = new OcspResponseCache();
                  try {
                     ocspCache.store( getSigningCert().getEncoded(), responseRaw);
                  }
                  catch (Exception e) { 
                     Logger.logWarning("Cannot use the newest OCSP response of the signers cert.");
                     Logger.logThrowable(e);
                  }
               }
               byte[][] responseCallback = (byte[][])null;
               ValidationResult vr = validateSignature(
                  parsedSignedData.getEncoded(),
                  parsedSignedData,
                  sign.getVerificationProfile(),
                  dataToSign,
                  (CertificatePathParams) null,
                  (String) null,
                  (byte[]) null,
                  (byte[]) null,
                  responseCallback,
                  0,
                  ocspCache,
                  true,
                  false,
                  signIdx,
                  sign.getXPath(),
                  new X509CertImpl[] { getSigningCert() },
                  strictMode,
                  sign.getValidationTime(),
                  batchMode,
                  validateRevocation,
                  checkCrl
               );
               int status = vr.getStatus();
               sigIntegrityMessages = vr.getMessages();
               // Status 1 passes; outside strict mode, status 3 passes as well.
               checkOK = status == 1;
               if (!strictMode) {
                  checkOK |= status == 3;
               }
               if (!checkOK) {
                  Logger.logError("Verification of signature of " + this + " failed.");
                  Vector errors = vr.getErrors();
                  for (int i=0; i<errors.size(); i++) {
                     Logger.logError( (String) errors.get(i) );
                  }
               }
            }
            else {
               // Without data, the signature is checked directly: with included content the whole
               // SignedData is verified, otherwise only the signer against the computed hash.
               sigIntegrityMessages = new Vector<>();                     
               try 
               {
                  if (sign.isIncludeContent()) {
                     CertChainValidator certChainValidator = getValidator((Long) null, (Connection) null);
                     checkOK = parsedSignedData.verifyAtTime(signIdx, (Date) null, certChainValidator, checkCrl, false, sigIntegrityMessages);
                  }
                  else {
                     checkOK = parsedSignedData.verifySignatureAt(signIdx, hashToBeSigned, (Date) null, checkCrl, sigIntegrityMessages);
                  }
               }
               catch (VerificationException ex)
               {
                  throw new OcspException(false, 
                        "Signature uses an expired hash algorithm: " + 
                        ex.getMessage());
               }
            }

            sign.setVerificationMessages(sigIntegrityMessages);
   
            // Example: the 11th failed check finds tries at 10, raises it to 11 and aborts, so one
            // request gets at most 11 signing attempts. The log counts failures from 0.
            if (!checkOK) {
               String secErrText =
                  "Signature verification in " + toString() + " failed for the " + tries + " time. ";
               tries = tries + 1;
               if (tries > 10) {
                  throw new OcspException(false, secErrText + "Aborting the signature request.");
               }
               Logger.logWarning(secErrText + "Retrying the signature.");
            }
         }
      }
      catch (IOException ex) {
         Logger.logThrowable(ex);
         throw new OcspException(false, 
               "Cannot sign with " 
               + (softCertMode ? "key from soft cert sign unit \"" : "smart card in card reader \"") 
               + readerName + "\", because of an IO error: " + ex.getMessage());
      }
      catch (ParseException ex) {
         Logger.logThrowable(ex);
         throw new OcspException(false, 
               "Cannot sign with " 
               + (softCertMode ? "key from soft cert sign unit \"" : "smart card in card reader \"") 
               + readerName + "\", because of a parsing error: " + ex.getMessage());
      }
      return signedData;
   }

   /**
    * Parses the XML and inserts a signature element below the root or below the element an XPath
    * selects. It signs the element's SignedInfo with the card and serializes the document as UTF-8
    * with an XML declaration. The result is parsed again and its signature verified; every failure
    * raises an OcspException, so only a verified document is returned.
    */
   private final byte[] signXmlDocument(byte[] dataToSign, Digest hashAlg, 
         boolean usePss, X509CertImpl sigCert, Date signatureTime, String sigElementId,
         boolean useXades, boolean includeCerts, String inputXPath, 
         Integer sigElementIndex, String signatureId, String parentNodeName,
         XmlReference.SignatureExclusion excludeData, FilterSpec[] filter, AttributeCertificate[] attrCerts, 
         ComponentFactory2 mailer, String info, boolean isAuth,
         Vector<TypedValue> returnProperties, boolean checkCrl) throws OcspException
   {
      // DsaDigester is refused for XML signatures.
      if (hashAlg instanceof DsaDigester) 
         throw new OcspException(false, "XML-DSig with RIPEMD-160 no longer supported.");
      boolean insertAtCorrectPosition = false;
      XmlElement2 mainDoc;
      try
      {
         mainDoc = XmlParser.parse( dataToSign );
      } catch( Exception e ) {
         Logger.logThrowable(e);
         throw new OcspException(false, "Could not parse XML document to be signed: " + e.getMessage());
      }
      XmlElement2 sigElement;
      if ( null == inputXPath) {
         sigElement = mainDoc;
      } else {
         // Add the signature below the element selected by the XPath
         try {
            sigElement = XPathParser.selectElement( mainDoc, inputXPath );
            insertAtCorrectPosition = true;
         } catch (Exception e) { 
            Logger.logThrowable(e);
            throw new OcspException(false, "The XPath of the parent of the sig node \"" + inputXPath + "\" could not be evaluated: " + e.getMessage());
         }
         if ( sigElement == null) {
            throw new OcspException(false, "The XPath of the parent of the sig node \"" + inputXPath + "\" did not select any element node.");
         }
      }
      // The signature element prefix defaults to dsig; the verification below builds its XPath
      // from the same prefix.
      if ( sigElementId == null) {
         sigElementId = "dsig"; 
      }
      byte[] signatureRaw;
      try {   
        // The algorithm family follows the certificate's key: an EC public key means ECDSA,
        // anything else RSA.
        String signAlgId = null == sigCert || null == sigCert.getEcPublicKey() ? "rsa" : "ecdsa" ;
        if ( parentNodeName == null) {
           parentNodeName = "";
        }
        
        String sigElementPrefix = XadesSignature.nextId( "ref-id", null);

        XadesSignature xmlSignature = new XadesSignature( sigElementId, signatureId, sigElementPrefix, hashAlg, usePss, signAlgId, signatureTime, useXades, !includeCerts);
        // The signature element is inserted at the requested child index before the reference is
        // added and SignedInfo is serialized.
        sigElement.addChild( sigElementIndex, xmlSignature.getSignatureElement());

        xmlSignature.addReference( parentNodeName, sigElementPrefix, "", hashAlg, excludeData, filter );

        xmlSignature.addSigningCertificate( sigCert, includeCerts );

        // attrCerts must not be null; null entries leave null slots in the raw array.
        int existingAttrCount = attrCerts.length;

        byte[][] certsRaw = new byte[existingAttrCount][];
        for (int i=0; i<existingAttrCount; i++) {
           if (attrCerts[i] != null) {
              certsRaw[i] = attrCerts[i].getEncoded();
           }
        }
        xmlSignature.addCertifiedRoles(certsRaw, includeCerts);
        byte[] signedInfo = xmlSignature.getSignedInfoBytes( true );
        byte[] signedInfoHash;
        try
        {
           signedInfoHash = Pkcs1.encodeDigestInfo(signedInfo, hashAlg);
        } catch (Exception e) {
           throw new OcspException(false, "Could not add OID to XML hash: " + e);
        }
        // The SignedInfo bytes go to the card as data together with their DigestInfo encoding; the
        // false argument keeps sign() off the authentication key path.
        byte[] signatureValue = sign(signedInfo, signedInfoHash, hashAlg, usePss, false, mailer, info, isAuth);
        xmlSignature.setSignatureAndSigner( signatureValue, sigCert, null);
        
        // convert result to UTF-8 byte array with a document header
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( baos, "UTF-8") ); 
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        mainDoc.write( writer );
        writer.close();
        signatureRaw = baos.toByteArray();
        // Elements are released after serialization. The main document is released separately only
        // when an XPath selected another element, because otherwise sigElement is the main
        // document.
        sigElement.release();
        if ( insertAtCorrectPosition) {
           mainDoc.release();
        }
        
      } catch ( ParseException e ) {
         Logger.logThrowable(e);
         throw new OcspException( false, "Could not sign XML document: " + e.getMessage() );      
      } catch ( IOException e ) {
         Logger.logThrowable(e);
         throw new OcspException( false, "Could not sign XML document: " + e.getMessage() );      
      }
      
      // Now check the signature
      boolean sigOk;
      try {
         XmlElement2 signedDoc = XmlParser.parse( signatureRaw, null, false );
         SignedXmlDocument sigDoc;
         if ( inputXPath == null) {
            sigDoc = new SignedXmlDocument( signedDoc );  
         } else {
            // With an XPath, the signature is looked up at that path followed by the prefixed
            // Signature element.
            sigDoc = new SignedXmlDocument( signedDoc, inputXPath + "/" + sigElementId +":Signature" );            
         }
         sigOk = sigDoc.getCurrentSignature().verifySignatureAt(0, null, (Date) null, checkCrl, returnProperties);


         signedDoc.release();
         sigDoc.release();

      } catch ( Exception e ) {
         Logger.logThrowable(e);
         throw new OcspException( false, "Signed XML document could not be parsed: " + e.getMessage() );               
      }

       if ( !sigOk) {
           throw new OcspException( false, "Signed XML document could not be verified." );
       }
       return signatureRaw;
   }

   /**
    * Verifies the PIN of a card which can sign several times after one PIN check.
    * Restarts the signature count.
    *
    * @throws SecException
    * @throws StatusWordException
    */
   protected void verifyPin() throws SecException, StatusWordException
   {
      if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000012 ));
      
      // A CardSigner gets a PIN pad verification unless it is a soft key, and is marked TRUE. Any
      // other card is marked FALSE, meaning one signature per check.
      if ( cardSession instanceof CardSigner) {
         if (!(cardSession instanceof SoftKeyCard)) {
            Logger.logNotice(Messages.getMessage( 13000085, toString() ));
            ( (CardSigner)cardSession ).authenticatePinpad( (InputDialog) null );
            Logger.logNotice(Messages.getMessage( 13000083 ) + this);
         }
         pinVerified = Boolean.TRUE;
      }
      else {
         pinVerified = Boolean.FALSE;
      }
      
      // A new verification withdraws the earlier clearance and restores the full clearance count.
      clearedToSign = false;
      remainingClearances = clearanceCount;
   }
   
   /**
    * Verifies the given PIN. For a card which signs only once after a PIN check
    * the PIN is stored. Restarts the signature count.
    *
    * @param  bytePIN the PIN
    * @throws SecException
    * @throws StatusWordException
    */
   protected void verifyStoredPin(byte[] bytePIN) throws SecException, StatusWordException
   {
      if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000012 ));

      // Soft keys skip the card call; for other cards the bytes go to the card through setKeyData.
      if (!(cardSession instanceof SoftKeyCard)) {
         Logger.logNotice("The stored PIN will be given to the smart card for verification." );
         cardSession.setKeyData( bytePIN );
         Logger.logNotice(Messages.getMessage( 13000083 ) + this);
      }
      pinVerified = Boolean.TRUE;
         
      // Only cards that sign once per PIN check keep the PIN, as UTF-8 text, so the sign thread
      // can pass it to every signature.
      if ( !( cardSession instanceof CardSigner)) {
         try
         {
            this.storedPin = new String(bytePIN, "UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            throw new SecException("Could not UTF-8 encode the stored single signature PIN: " + e.getMessage());
         }
      }
      
      clearedToSign = false;
      remainingClearances = clearanceCount;
   }

   /**
    * Locks the card and starts getting a new signature clearance.
    *
    * @throws SecException
    * @throws StatusWordException
    */
   protected void lockSignUnit() throws SecException, StatusWordException
   {
      // The PIN status and the clearance are dropped for every card type, but only a CardSigner
      // session is cleared and may get a new clearance thread.
      pinVerified = null;
      clearedToSign = false;
      if (( null != cardSession) && (  cardSession instanceof CardSigner ) ) {
         ((CardSigner) cardSession).clearSession();

         // Same clearance start as in loadCertificates: only when threaded and no clearance thread
         // is set, with the limit chosen by card type.
         if (threadedSigning && null == sigClearanceThread) {
            int clearanceLimitForThisCard = (cardSession instanceof CardSigner && !(cardSession instanceof SoftKeyCard)) ? clearanceLimit
                  : Integer.MAX_VALUE;
            try {
               int limitedClearance = limitClearanceTime(clearanceLimitForThisCard);
               sigClearanceThread = new GetSigClearanceThread(this, limitedClearance, certExpiry, clearanceAllowed, getSignProfile());
               sigClearanceThread.start();
            } 
            catch (Exception e) {
               Logger.logThrowable(e);
               Logger.logError("Cannot get signature clearance for " + this + ": " + e);
               sigClearanceThread = null;
            }
         }      
      }   
   }

   /**
    * Grants the clearance only after a PIN verification in either mode; without one it only logs.
    */
   public void setClearedToSign() {
      if (pinVerified != null) {
         clearedToSign = true;
         Logger.logFine("Setting the sign unit cleared to sign.");
      }
      else { 
         Logger.logFine("Cannot set the sign unit cleared to sign, since the PIN has not been verified yet.");
      }
   }


   /**
    * Enters the decrypt or authentication PIN with the given dialog.
    * @param dialog The dialog shown while the card verifies the PIN
    * @throws SecException
    * @throws StatusWordException
    */
   protected void enterPinOnPad(InputDialog dialog) throws SecException, StatusWordException{
      if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000038 ));

      // An ExtendedSignatureToken enters its decrypt PIN and a plain SignatureToken authenticates;
      // any other card is left alone without an error.
      if (cardSession instanceof ExtendedSignatureToken || cardSession instanceof SignatureToken) {
         if (cardSession instanceof ExtendedSignatureToken) {
            ( (ExtendedSignatureToken)cardSession ).enterDecryptPin( dialog );
         } else {
            ( (SignatureToken)cardSession ).authenticate( dialog );
         }
      }
   }

   /**
    * True for exactly the two token kinds that enterPinOnPad acts on.
    */
   protected boolean hasSecureEntry() {
      return (cardSession instanceof ExtendedSignatureToken || cardSession instanceof SignatureToken);
   }
   
   
   /**
    * Verifies the authentication or decrypt PIN, if it has not been verified yet
    * or if this is forced.
    *
    * @param mf used to display the dialogs
    * @param isAuth If true the authentication PIN is verified, otherwise the decrypt PIN
    * @param bytePIN the PIN, null if it has to be entered
    * @param isNonRepudiablePin True to verify the PIN even if it has been verified
    */
   public void verifyAuthOrDecryptPin(ComponentFactory2 mf, boolean isAuth, String bytePIN, boolean isNonRepudiablePin) throws OcspException
   {
      if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000038 ));
      
      if ( null == mf ) {
         throw new OcspException( false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI" );
      }

      // The session must be a SignatureToken, and an ExtendedSignatureToken when isAuth is false,
      // since both casts are made without a check.
      SignatureToken ctTmp = (SignatureToken) cardSession;
      boolean usePinPad = this.usePinPad;
      boolean valid;
      boolean secureEntry;
      String tmpName;
      if ( isAuth )
      {
         valid = ctTmp.isReady();
         try
         {
            // The non-short-circuit & queries the card even when the PIN pad is off.
            secureEntry = usePinPad & cardSession.isAuthenticated();
         }
         catch (SecException e)
         {
            Logger.logThrowable( e );
            Logger.logWarning( "Could not query the availability of secure authentication PIN entry: " + e.getMessage() );
            secureEntry = false;
         }
         tmpName = ctTmp.getName();
      }
      else
      {
         ExtendedSignatureToken ctTmp2 = ( ExtendedSignatureToken ) cardSession;
         valid = ctTmp2.isDecryptPinVerified();
         try
         {
            secureEntry = usePinPad & ctTmp2.hasSecureDecryptPinEntry();
         }
         catch (SecException e)
         {
            Logger.logThrowable( e );
            Logger.logWarning( "Could not query the availability of secure decrypt PIN entry: " + e.getMessage() );
            secureEntry = false;
         }
         tmpName = ctTmp2.getDecryptPinName();
      }
      // A PIN that is already verified is asked for again only when isNonRepudiablePin is true.
      if ( !valid || isNonRepudiablePin )
      {
         InputDialog fen = null;
         try {
            // PIN pad entry runs in VerifyPinThread while show() blocks. Its boolean result is
            // discarded and only the exceptions it rethrows count.
            if (secureEntry && null==bytePIN)
            {
               fen = createPinDialog( mf, tmpName, isAuth ? 2 : 3, true );
               VerifyPinThread thread = new VerifyPinThread( ctTmp, isAuth, fen );
               thread.start();
               fen.show();
               thread.getResult();
            }
            else {
               // Otherwise the PIN comes from the caller or from the askPin dialog and is sent as
               // ISO-8859-1 bytes.
               if ( null==bytePIN ) {
                  bytePIN = askPin( mf, tmpName );
               }
               byte[] pin;
               try {
                  pin = bytePIN.getBytes( "ISO-8859-1" );
               }
               catch (UnsupportedEncodingException e) {
                  throw new IllegalStateException( "JVM does not know ISO-8859-1: " + e.getMessage() );          
               }
               if (isAuth ) ctTmp.verifyPin( pin );
               else ((ExtendedSignatureToken) ctTmp).verifyDecryptPin( pin );
            }
         }
         catch ( SecException eng1 ) {
            // Card errors are shown to the user and rethrown. Status 603 keeps its status and,
            // when the card reports a status code, puts it into the message; the other cases use
            // the default OcspException status.
            switch (eng1.getStatus()) {
            case 9: {
               String msg = Messages.getMessage(93130020);
               mf.createLabel(msg, msg).setVisible(true);
               throw new OcspException( true, eng1.getMessage() );
            }
            case 603: {            
               Logger.logThrowable( eng1 );
               String title = Messages.getMessage( 12000001 );
               String pinType = pinPrompt;
               Integer sc = eng1.getStatusCode();
               String message;
               if ( null != sc ) {
                  message = pinType + Messages.getMessage( 12000002 ) + sc + Messages.getMessage( 12000003 );
               }
               else {
                  message = pinType + Messages.getMessage( 12000010 );
               }
               mf.createLabel( title, message ).setVisible( true );
               throw new OcspException( eng1.getStatus(), true, eng1.getMessage() );
            }
            default: {
               String msg = Messages.getMessage(12000005);
               mf.createLabel(msg, msg + eng1.getMessage()).setVisible(true);
               throw new OcspException( true, eng1.getMessage() );
            }
            }
         }
         catch ( StatusWordException ex ) {
            Logger.logThrowable(ex, ex.getMessage());
            // Two status words map to OcspException statuses 617 and 616; every other word keeps
            // the default status. Each case shows a message label first.
            switch (ex.getStatusWord()) {
            case 25600:
               mf.createLabel(Messages.getMessage(91000067), ex.getMessage()).setVisible(true);
               throw new OcspException( 617, true, ex.getMessage() );           
            case 25601:
               mf.createLabel( Messages.getMessage(91000067), ex.getMessage()).setVisible(true);
               throw new OcspException( 616, true, ex.getMessage() );
            case 27011:
               mf.createLabel( Messages.getMessage(91000067), Messages.getMessage(12000006)).setVisible(true);
               throw new OcspException( true, ex.getMessage() );
            default: {
               mf.createLabel(Messages.getMessage(91000067), Messages.getMessage( 12000005 ) + ex.getMessage()).setVisible(true);
               throw new OcspException( true, ex.getMessage() );
            }
            }
         }
         finally {
            // The dialog is disposed however verification ends; the pad thread also disposes it
            // when it finishes.
            if ( null != fen ) {
               fen.dispose();
            }
         }
      }
   }

   /**
    * Signs with the authentication key of the card.
    * @param hashAsRaw data to be signed
    * @param mf used for dialogs
    * @param isAuth forces the PIN verification
    * @return the signature
    * @throws OcspException 
    */
   public byte[] signAuth(byte[] hashAsRaw, ComponentFactory2 mf, boolean isAuth) throws OcspException {
      if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000089 ));
      try {
         // Only a non-threaded unit verifies the authentication PIN here, with isAuth forcing the
         // PIN to be entered again.
         if (!threadedSigning && cardSession instanceof SignatureToken) {
               verifyAuthOrDecryptPin( mf, true, null, isAuth );
         }
         return cardSession.sign(hashAsRaw);
      }
      catch (Exception e) {
         boolean cancelByUser = false;
         if (e instanceof SecException) {
            // Status 603 is kept; every other failure becomes 614.
            cancelByUser = ( (SecException) e ).getStatus() == 603;
         }
         Logger.logThrowable( e, "signAuth" );
         throw new OcspException( cancelByUser ? 603 : 614, true, Messages.getMessage(13000090, toString()) + e);
      }           
   }

   
   /**
    * Decrypts with the decrypt key of the card, or with the authentication
    * key if the card has no decrypt key. Retries if the PIN was wrong.
    */
   public byte[] decrypt(byte[] hashAsRaw, ComponentFactory2 mf, boolean isAuth) throws OcspException {
      if (null == cardSession)
         throwCardNeeded(Messages.getMessage(13000024));
      // Loops until the card decrypts or a failure ends it. An OcspException with status 603, or
      // status word 27010 on a non-threaded unit, starts another round that runs the PIN
      // verification again; everything else throws.
      for (;;)
      {
         try
         {
            if (!threadedSigning && cardSession instanceof SignatureToken)
            {
               // Decrypt PIN for an ExtendedSignatureToken, authentication PIN for any other
               // token.
               if (cardSession instanceof ExtendedSignatureToken)
               {
                  verifyAuthOrDecryptPin( mf, false, null, isAuth );
               }
               else
               {
                  verifyAuthOrDecryptPin( mf, true, null, isAuth );
               }
            }
            return cardSession.decrypt(hashAsRaw);
         }
         catch (OcspException eeng1)
         {
            Logger.logError("Cannot decrypt with sign unit " + this + ": " + eeng1.getMessage());
            Logger.logThrowable( eeng1, "decrypt" );
            if (eeng1.getStatus() != 603)
            {
               throw eeng1;
            }
         }
         catch (StatusWordException eeng1)
         {
            Logger.logError("Cannot decrypt with sign unit " + this + ": " + eeng1.getMessage());
            Logger.logThrowable( eeng1);
            if ( 27010 != eeng1.getStatusWord() || threadedSigning ) {
               throw new OcspException( 614, true, Messages.getMessage(13000036, toString()) + eeng1.getMessage() );               
            }
         }
         catch (Exception e)
         {
            Logger.logThrowable(e, "decrypt");
            throw new OcspException(614, true, Messages.getMessage(13000036, toString()) + e.getMessage());
         }
      }
   }
   
   
   /**
    * Shows a dialog to enter the PIN.
    * @param  mf used to create the dialog   
    * @param message message shown in the dialog
    * @return the entered PIN
    */ 
   private final String askPin( ComponentFactory2 mf, String message)
      throws OcspException {
      if ( null == mf ) {
         throw new OcspException( false, "verifyAuthOrDecryptPIN() can only be called on a client with GUI" );
      }
      if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000012 ));
      int minPinLength;
      int maxPinLength;
      // PIN length bounds come from the most specific token type: decrypt bounds for
      // ExtendedSignatureToken, the general bounds for SignatureToken, otherwise the card's own.
      if (this.cardSession instanceof ExtendedSignatureToken ) {
         minPinLength  = ( (ExtendedSignatureToken) this.cardSession).getDecryptMinPinLength();
         maxPinLength = ( (ExtendedSignatureToken) this.cardSession).getDecryptMaxPinLength();
      }
      else if ( this.cardSession instanceof SignatureToken) {
         minPinLength   = ( (SignatureToken) this.cardSession).getMinPinLength();
         maxPinLength = ( (SignatureToken) this.cardSession).getMaxPinLength();         
      }
      else {
         minPinLength   = this.cardSession.getPinLength();
         maxPinLength = this.cardSession.getPinMaxLength();
      }
      InputDialog fen = mf.createComponent(getSigningCert(), Integer.valueOf(minPinLength), Integer.valueOf(maxPinLength),
            message, true, false, true);
      fen.show();
      try {
         // Dialog errors are wrapped with the flag set to true.
         return fen.getResult();
      }
      catch (SecException ent1) {
         throw new OcspException( true, ent1.getMessage() );
      }
   }
   
   /**
    * Creates a PIN dialog for the given domain: 1 signature, 2 authentication, 3 decryption.
    * @return the dialog, null if no dialog can be displayed
    */
   private final InputDialog createPinDialog( ComponentFactory2 mf, String messages, int domain, boolean simpleNumericPin ) throws OcspException
   {
      // Without a factory this returns null, which in sign() leads to signing without a dialog.
      if ( null == mf ) {
         Logger.logWarning("No PIN dialog can be displayed. It could only be displayed on a client with GUI");
      }
      else {
         if ( null == cardSession) throwCardNeeded( Messages.getMessage( 13000012 ));
         int minPinLength;
         int maxPinLength;
         // Decrypt bounds apply only to domain 3 on an ExtendedSignatureToken; domains 2 and 3 on
         // another SignatureToken use its general bounds; everything else, including domain 1,
         // asks the card.
         if ( domain == 3 
               && this.cardSession instanceof ExtendedSignatureToken ) {
            minPinLength  = ( (ExtendedSignatureToken) this.cardSession).getDecryptMinPinLength();
            maxPinLength = ( (ExtendedSignatureToken) this.cardSession).getDecryptMaxPinLength();
         }
         else if ( ( domain == 3 || domain == 2)
               && this.cardSession instanceof SignatureToken) {
            minPinLength   = ( (SignatureToken) this.cardSession).getMinPinLength();
            maxPinLength = ( (SignatureToken) this.cardSession).getMaxPinLength();         
         }
         else {
            minPinLength   = this.cardSession.getPinLength();
            maxPinLength = this.cardSession.getPinMaxLength();
         }
         X509CertImpl cert;
         // The certificate shown matches the domain; getDecryptCert and getAuthCert can return
         // null for a card without that certificate.
         switch(domain) {
            case 3 : cert = getDecryptCert(); break;
            case 2 : cert = getAuthCert(); break;
            default : cert = getSigningCert();
         }
         return mf.createComponent(
            cert, Integer.valueOf(minPinLength), 
            Integer.valueOf(maxPinLength), messages, true, true, simpleNumericPin);
      }
      return null;
   }
   
   /** Stops the threads, forgets the certificates and closes the card */
   public void closeSignUnit() throws OcspException {
      // The sign thread is told to stop first, so it takes no new pools while the card state is
      // cleared.
      if (null != signThread) {
         signThread.shutdown();
      }
      signThread = null;

      // The certificates and PIN state are cleared before the card reset, so a failing reset still
      // leaves the unit without them.
      pinVerified = null;
      clearedToSign = false;
      signingCert = null;
      authCert = null;
      decryptCert = null;
      attributeCerts = null;
      if (null != clearanceCheckThread) {
         clearanceCheckThread.terminate();
         clearanceCheckThread = null;
      }
      if (null != sigClearanceThread) {
         sigClearanceThread.cancel();
         sigClearanceThread = null;
      }
      if (null != cardSession) {
         try {
            cardSession.reset();
         } catch (SecException e) {
            throw new OcspException(e.getStatus(), true, 
                  "Close of " + this + " failed: " + e.getMessage());
         }
         cardSession = null;
      }
      if (null != smartCardApi) {
         smartCardApi.disconnect();
         smartCardApi = null;
      }
   }

   /** Stop the threads associated to the SmartCardApi */
   public void stopCardReader() {
      if (smartCardApi != null) smartCardApi.stop();
   }

   public int getSlotNumber() { return slotNumber; }

   /**
    * Used in most log and error texts; the wording switches with softCertMode.
    */
   @Override
   public String toString() {
      return (softCertMode ? "soft cert sign unit \"" : "card reader \"") + readerName + "\"";
   }
   
   /**
    * Only arg5 matters: null accepts any unit, true accepts only a unit whose session is not a
    * SoftKeyCard, and false only one whose session is. Example: arg5 true on a soft key unit gives
    * true ^ false, so false is returned.
    */
   public boolean isValidCombination(Long arg1, Long certificateId, Long arg3, boolean arg4, Boolean arg5) {
      if (null!=arg5) {
         if (arg5 ^ !isSoftCertUnit()) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean isAvailable() {
      return null!=certSource ? certSource.isEnabled(): false;
   }
   
   /**
    * Reports the read-only state of certSource, not whether a card is loaded.
    */
   @Override
   public boolean isLoaded() {
      return null!=certSource ? certSource.isReadOnly(): false;
   }

   /**
    * @return true: the certificates of a sign unit come from its card and are neither added nor deleted.
    */
   @Override
   public boolean isReadOnly() {
      return true;
   }

   /**
    * @return true if a signature whose revocation check fails is not accepted.
    */
   @Override
   public boolean isStrict() {
      return strictMode;
   }

   /**
    * @return true: a strict check that finds no issuer is repeated without the declared key usage.
    */
   @Override
   public boolean isFallbackAllowed() {
      return true;
   }


   public void setSignatureTime(Date date) {
     signatureTime = date;
   }

   public boolean isBatchMode() {
      return batchMode;
   }

   /**
    * Hands a pool of sign requests to the sign thread of this sign unit.
    * The thread notifies the given queue when it is done with it.
    */
   void addSignRequests(SearchState requests)
   {
      // Appends under the queue's monitor and wakes the sign thread waiting in run; pools are
      // served in the order they arrive.
      synchronized (signRequestQueue) {
         signRequestQueue.add(requests);
         signRequestQueue.notifyAll();
      }
   }


   /**
    * Thread serving the sign requests queued for this sign unit.
    */
   private class SignThread extends Thread
   {
      /**
       * The sign unit which owns this thread.
       */
      private SignUnit   unit;
      /**
       * True if the loop of the signature thread must stop.
       */
      private boolean   stopped = false;

      /**
       * A daemon thread, so it does not keep the JVM alive.
       */
      public SignThread( SignUnit lwSignUnit )
      {
         setDaemon( true );
         unit = lwSignUnit;
      }

      /**
       * Serves the queued sign request queues until shut down.
       */
      @Override
      public void run()
      {
         // stopped is set by shutdown and checked only between pools; a pool in progress runs its
         // loop to its end.
         while (!stopped)
         {
            SearchState nextRequestQueue = null;
            synchronized (signRequestQueue)
            {
               // Waits only when the queue is empty; an interrupt or a wakeup without work just
               // leads to the emptiness check below.
               if ( signRequestQueue.isEmpty() ) {
                  try {
                     signRequestQueue.wait();
                  } catch ( InterruptedException eng1 ) {
                     Logger.logNotice( "Interrupted while waiting for a new SignRequestQueue." );
                     Logger.logThrowable(eng1);
                  }
               }
               // The queue is checked again after waking, since shutdown also wakes the thread
               // with nothing queued.
               if (!signRequestQueue.isEmpty()) {
                  try {
                     nextRequestQueue = signRequestQueue.removeFirst();
                  }
                  catch (NoSuchElementException e) {
                     Logger.logWarning("First sign request queue disappeared from the list: " + e.getMessage());
                  }
               }
            }
            // A finished pool wakes whoever waits on it. An unfinished one is cancelled and
            // appended again, so it is retried after the other queued pools, or at once if it is
            // alone.
            if (null != nextRequestQueue) {
               if (processRequests(nextRequestQueue)) {
                  synchronized (nextRequestQueue)
                  {
                     nextRequestQueue.notifyAll();
                     continue;
                  }
               }
               synchronized (signRequestQueue)
               {
                  // Put the queue back for another try
                  nextRequestQueue.cancel();
                  signRequestQueue.add(nextRequestQueue);
               }
            }
         }
         Logger.logDetail("Signature thread of " + this + " ends");
      }

      /**
       * Signs the requests of the given queue.
       * @return true if the queue is done, false if this sign unit could not take a request
       */
      private final boolean processRequests(SearchState requestQueue)
      {
         // The pool owns the documents. This loop takes one at a time until the pool is empty, the
         // unit cannot take more, or a storage step fails.
         ObjectPool dataPool = requestQueue.getOwner();
         String clearInfo = "";
         while (true)
         {
            // While the unit is not enabled, an empty pool ends the queue, a pool with a
            // non-negative wait timeout is polled every second, and one with a negative timeout is
            // given up.
            if (!unit.isEnabled())
            {
               if (dataPool.isEmpty()) {
                  Logger.logFine("Signature thread of " + this + " ends, because there are no more documents to be signed.");
                  return true;
               }
               String msg = "Signature thread of " + this;
               String msgAdd = ", because no card is inserted, the PIN was not entered yet, the mass signature start was not allowed yet or the revocation check did not finish yet.";
               if (dataPool.getWaitTimeout() >= 0) {
                  Logger.logNotice(msg + " is waiting" + msgAdd);
                  try {
                     synchronized (unit) {
                        // The one-second wait on the unit also ends early when shutdown calls
                        // notifyAll on it.
                        unit.wait(1000L);
                     }
                  }
                  catch (InterruptedException ex) {
                     Logger.logThrowable(ex);
                  }
                  continue;
               }
               Logger.logWarning(msg + " terminates" + msgAdd);
               return true;
            }
            SmartCardData sign;
            try {
               boolean exclusive = requestQueue.isExclusive();
               // null means the pool holds work this unit cannot take, so the queue goes back to
               // the sign thread's list.
               sign = dataPool.take(unit, exclusive);
               if (null == sign ) { 
                  return false;
               }
            }
            catch (NoSuchElementException ex) {
               Logger.logFine("No more sign requests. " +
               "Signature thread of " + this + " terminates this signature request queue.");
               return true;
            }

            // The signature is counted before signing; if that exhausts the count, the document
            // goes back to the pool and the next round finds the unit disabled.
            unit.countSignature();

            if (!unit.isClearanceValid()) {
               dataPool.returnToPool(sign);
               continue;
            }
            boolean done = false;
            boolean success = false;
            
            try
            {
               // A PIN kept by verifyStoredPin is passed as the PIN of each signature.
               String statPin = SignUnit.this.storedPin;
               if ( null != statPin ) {
                  Logger.logNotice( "The stored PIN will be given to the single signature smart card for verification." );
               }
               boolean isBase64Encoding = false;
               X509CertImpl[] includeCertifs = null;

               long startTime = System.currentTimeMillis();
               // No component factory is given, so signing from this thread never shows a PIN
               // dialog.
               unit.signDocument( sign, null, statPin, includeCertifs, isBase64Encoding);
               double sigTimeSec = (System.currentTimeMillis() - startTime) / 1000.0;
               DecimalFormat form = new DecimalFormat(" #.###s"); 
               clearInfo = form.format(sigTimeSec);
               done = true;
               success = true;
            }
            catch ( OcspException eeng1 )
            {
               Logger.logThrowable( eeng1 );
               // A sign-unit error other than status 602 sends the document back to an available
               // pool for another unit and extends the failure streak. Any other error is recorded
               // as the pool's owner result and the document is released as done.
               if (dataPool.isAvailable() && eeng1.isSignUnitError()
                   && eeng1.getStatus() != 602) {
                  failedSignatureCount++;
                  Logger.logError("Signature in "+ unit + " failed for the "
                        + failedSignatureCount + ". time." +
                        " The current signature request is reassigned to another sign unit.");
                  Logger.logThrowable(eeng1);
                  dataPool.returnToPool(sign);
               }
               else {
                  dataPool.setOwner( new OcspException( eeng1.getStatus(), eeng1.isSignUnitError(),
                        "SignUnit " + getId() + ": " + eeng1.getMessage()), false);
                  done = true;
               }
            }       
            // Store the signature into the archive and the database
            if ( success)
            {
               // A success resets the failure streak.
               failedSignatureCount = 0;
               long[] timestamps;
               try {
                  // An archive failure returns the document to the pool when possible and ends
                  // this queue as done; that document is not released.
                  timestamps = archiveSignature(sign);
                  done = true;
               } 
               catch (Exception ex) {
                  String msg = "Signature from " + unit + " could not be stored in the hash tree archive: " + ex.getMessage();
                  notifyUser(msg);
                  Logger.logError(msg);
                  Logger.logThrowable(ex);
                  if (dataPool.isAvailable()) {
                     Logger.logError("The current signature request is reassigned to another sign unit.");
                     dataPool.returnToPool(sign);
                  }
                  return true;
               }
               if (sign.isStoreInDatabase()) {
                  try {
                     storeInDatabase(sign.getExistingSignature(), sign.getData(), timestamps, sign.getRequestId());
                  } 
                  catch (Exception ex) {
                     String msg = "Signature from " + unit + " could not be stored in the database: " + ex.getMessage();
                     notifyUser(msg);
                     Logger.logError(msg);
                     Logger.logThrowable(ex);
                     if (dataPool.isAvailable()) {
                        Logger.logError("The current signature request is reassigned to another sign unit.");
                        dataPool.returnToPool(sign);
                     }
                     return true;
                  }
               }
            }
            // Only documents that were signed and stored, or that failed for good, are released;
            // returned documents are not.
            if (done) 
            {
               dataPool.release(sign);
            }
         }
      }

      /**
       *  Ends the signature thread.
       */
      public void shutdown()
      {
         // Sets the flag first, then wakes the thread from the queue wait and from the one-second
         // wait on the unit.
         stopped = true;
         Logger.logInfo("Terminating the signature thread of " + unit + " step 1/2");
         synchronized (signRequestQueue)
         {
            signRequestQueue.notifyAll();
         }
         Logger.logInfo("Terminating the signature thread of " + unit + " step 2/2");
         synchronized (unit) {
            unit.notifyAll();
         }
      }
   }   

   /**
    * Signs on the card while the PIN dialog is shown.
    */
   class SignWithPinThread extends Thread {

      /**
       * Shared with the caller: run fills result or one of the two error fields, and getResult
       * reads them once the dialog's show() has returned.
       */
      private CardApplication card;
      private byte[]          data, hashData;
      private Digest   digest;
      private boolean  usePss;
      private InputDialog pinEntry;
      private byte[]             result = null;
      private StatusWordException cardError;
      private SecException  ngError; 
      
      public SignWithPinThread(CardApplication card, byte[] data, byte[] hashData, Digest digest, boolean usePss, InputDialog pinEntry) {
         setDaemon(true);
         this.card = card;
         this.data = data;
         this.hashData = hashData;
         this.digest = digest;
         this.usePss = usePss;
         this.pinEntry = pinEntry;
      }

      @Override
      public void run() {
         // The dialog is disposed however the card call ends.
         try {
            result = card.computeSignatureWithRef(data, hashData, digest, usePss, pinEntry);
         }
         catch (StatusWordException eCard) {
            cardError = eCard;
         }
         catch (SecException eCard) {
            ngError = eCard;
         }
         finally {
            pinEntry.dispose();
         }
      }
      
      /**
       * Status word errors are rethrown before other card errors; with neither, the signature
       * bytes are returned, which stay null if run has not set them.
       */
      public byte[] getResult() throws StatusWordException, SecException { 
         if (null != cardError) throw cardError;
         if (null != ngError) throw ngError;
         return result;
      }
   }
   
   /**
    * Verifies the authentication or decrypt PIN while the PIN dialog is shown.
    */
   class VerifyPinThread extends Thread {
      /**
       * Shared with the caller like in SignWithPinThread: run fills result or one of the two error
       * fields.
       */
      SignatureToken    token;
      boolean                 verifyAuth; 
      InputDialog          pinEntry;
      boolean                 result = false;
      StatusWordException cardError;
      SecException  ngError;      

      public VerifyPinThread(SignatureToken token, boolean verifyAuth, InputDialog pinEntry) {
         setDaemon(true);
         this.token = token;
         this.verifyAuth = verifyAuth;
         this.pinEntry = pinEntry;
      }

      @Override
      public void run() {
         try {
            // Authenticates through the dialog, or enters the decrypt PIN, which needs an
            // ExtendedSignatureToken.
            if (verifyAuth)
               result = token.authenticate(pinEntry);
            else
               result = ((ExtendedSignatureToken)token).enterDecryptPin(pinEntry);
         }
         catch (StatusWordException eTok) {
            cardError = eTok;
         }
         catch (SecException eTok) {
            ngError = eTok;
         }
         finally {
            pinEntry.dispose();
         }
      }
      
      /**
       * Status word errors are rethrown before other card errors; with neither, the card's answer
       * is returned, false if run has not set it.
       */
      public boolean getResult() throws StatusWordException, SecException { 
         if (null != cardError) throw cardError;
         if (null != ngError) throw ngError;
         return result;
      }
   }

}
