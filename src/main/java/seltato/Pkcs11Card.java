/*
 * Exposes a PKCS#11 token, reached through a Pkcs11Reader, as a card application that signs,
 * decrypts, authenticates and reads certificates. The create factory picks the class from the
 * token label. The constructor reads the PIN length limits, then opens one session on the
 * signature slot and, when there is an authentication slot, a second session on that slot.
 * Operations meant for the authentication session fall back to the signature session while
 * encSession is below 0. getCardId sets signKeyIndex, which sign and decrypt then pass to the
 * reader, so that index stays 0 until getCardId has run.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A card application on a smartcard using the PKCS#11 interface.
 */
public class Pkcs11Card extends CardApplication implements SignatureToken {
    /**
     * Reader that owns the loaded PKCS#11 library; every token operation below goes through it
     * with one of the two session handles.
     */
    private Pkcs11Reader reader;
    /**
     * These four limits are static, so each constructed card overwrites the values that every
     * other instance reports.
     */
    private static int signMinPinLength;
    private static int signMaxPinLength;
    private static int encMinPinLength;
    private static int encMaxPinLength;
    /**
     * Also static; the constructor replaces it with the token label of the signature slot, and
     * getDisplayName returns it.
     */
    public static String cardName = "PKCS#11 card";
    /**
     * Session handles start at -1, meaning not opened; encSession stays -1 when the reader has no
     * authentication slot, and later code tests for that.
     */
    private long signSession = -1;
    private long encSession = -1;
    /**
     * Key index chosen by getCardId from the position of the matching certificate; sign and
     * decrypt use it.
     */
    private int signKeyIndex = 0;
    /**
     * Set only by verifyPin and authenticate and never cleared, so isReady stays true after the
     * first login.
     */
    private boolean loggedIn = false;

    public static Pkcs11Card create(Pkcs11Reader readerOfCard, SmartCardApi apduSender) throws StatusWordException, SecException {
        // Only the label of the signature slot matters here. A null label, or any label other than
        // "Bayern PKI" (compared without case), gives a plain Pkcs11Card.
        String tokenLabel = readerOfCard.getTokenLabel(readerOfCard.getSignatureSlot());
        if (null != tokenLabel && tokenLabel.equalsIgnoreCase("Bayern PKI"))
            return new MultiSignaturePkcs11Card(readerOfCard, apduSender);
        else
            return new Pkcs11Card(readerOfCard, apduSender);
    }

    /**
     * Opening sessions here means each card holds live token sessions from construction on;
     * clearSession replaces the signature session.
     */
    protected Pkcs11Card(Pkcs11Reader readerOfCard, SmartCardApi apduSender) throws StatusWordException, SecException {
        super(apduSender);
        reader = readerOfCard;
        long session = readerOfCard.getSignatureSlot();
        long authSession = readerOfCard.getAuthSlot();
        signMinPinLength = readerOfCard.getMinPinLength(session);
        signMaxPinLength = readerOfCard.getMaxPinLength(session);
        // getAuthSlot returns -1 when the reader found no authentication slot, so the enc PIN
        // limits and encSession stay at their defaults in that case.
        if (0 <= authSession) {
            encMinPinLength = readerOfCard.getMinPinLength(authSession);
            encMaxPinLength = readerOfCard.getMaxPinLength(authSession);
        }
        cardName = readerOfCard.getTokenLabel(session);
        signSession = readerOfCard.openSession(session);
        if (0 <= authSession)
            encSession = readerOfCard.openSession(authSession);
    }

    /**
     * @param keyid
     *            is ignored, the authentication key of PKCS#11 is the signature key.
     */
    @Override
    public byte[] computeSignature(byte[] keyid, byte[] hashAlgoID, Digest digest, boolean userEntersPin, byte[] userData) throws StatusWordException,
            SecException {
        // Logs in on the signature session with the given bytes before signing; readPin is false,
        // so no second, pinpad login follows.
        setKeyData(userData);
        return computeSignature(keyid, hashAlgoID, digest, userEntersPin, false, null);
    }

    /**
     * @param keyid
     *            is ignored, the authentication key of PKCS#11 is the signature key.
     */
    @Override
    public byte[] computeSignatureWithRef(byte[] keyid, byte[] hashAlgoID, Digest digest, boolean userEntersPin, InputDialog pinEntry)
            throws StatusWordException, SecException {
        // Passes readPin true, so the signature session is logged in through the reader's secure
        // PIN path before signing.
        return computeSignature(keyid, hashAlgoID, digest, userEntersPin, true, pinEntry);
    }

    /**
     * The hashAlgoID of the callers arrives here as toBeSigned and is what the token signs; keyid
     * and userEntersPin are not read.
     */
    public byte[] computeSignature(byte[] keyid, byte[] toBeSigned, Digest digest, boolean userEntersPin, boolean readPin, InputDialog pinEntry)
            throws StatusWordException, SecException {
        // authenticatePinpad passes a null PIN to login, which succeeds only if the reader reports
        // a secure PIN entry.
        if (readPin)
            authenticatePinpad(pinEntry);

        // Try key indices until the signature opens with the public key of the signature certificate to a valid padding.
        byte[] signature = null;
        X509CertImpl cert;
        try {
            // The certificate from readPublicKey, the first non-CA one with non-repudiation or
            // else digital signature usage, supplies the RSA key that checks each trial signature.
            cert = new X509CertImpl(readPublicKey());
        } catch (Exception e) {
            throw new SecException("Cannot parse the signature certificate to check the PKCS#11 signature: " + e.getMessage());
        }
        // Signum 1 makes both values non-negative whatever the top bit of their byte arrays is.
        BigInteger modulus = new BigInteger(1, cert.getRsaModulus());
        BigInteger exponent = new BigInteger(1, cert.getRsaPublicExponent());
        // Tries indices 0 to 9 in turn; each try is a separate signing operation on the token.
        for (int keyIndex = 0; keyIndex < 10; keyIndex++) {
            Logger.logNotice("PKCS#11 signing with key index " + keyIndex);
            signature = reader.sign(signSession, toBeSigned, keyIndex);
            // Raising the signature to the public exponent mod the modulus recovers the padded
            // block; toByteArray gives the minimal form, so leading zero bytes of the block are
            // absent.
            byte[] decryptedSignature = new BigInteger(1, signature).modPow(exponent, modulus).toByteArray();
            boolean padchecks = true;
            try {
                // Only a ParseException counts as a bad padding; the recovered hash is not
                // compared with toBeSigned here.
                Pkcs1.unpadHash(decryptedSignature, false, null);
            } catch (ParseException e) {
                padchecks = false;
                Logger.logError("Padding check of signed challenge failed: " + e.getMessage() + ". Decrypted signature = "
                        + Asn1Dump.dump(decryptedSignature) + ". Hash that should have been signed = " + Asn1Dump.dump(toBeSigned));
            }
            // The first index whose signature unpads is taken, so a later index is never tried
            // once one passes.
            if (padchecks)
                return signature;
        }

        // Reached only after all ten indices failed the padding check.
        throw new SecException("No PKCS#11 key index yields a signature with valid padding");
    }

    @Override
    public byte[] sign(byte[] keyid) throws StatusWordException, SecException {
        // Uses the authentication session when it exists, with signKeyIndex as chosen by
        // getCardId.
        long session = (0 > encSession) ? signSession : encSession;
        return reader.sign(session, keyid, signKeyIndex);
    }

    @Override
    public void setKeyData(byte[] pinkey) throws StatusWordException, SecException {
        // The PIN bytes must be non-null only on a reader without secure PIN entry;
        // Pkcs11Reader.login throws otherwise.
        reader.login(signSession, pinkey);
    }

    public void authenticatePinpad(InputDialog pinRef) throws StatusWordException, SecException {
        // The InputDialog is not used; the reader collects the PIN itself.
        reader.login(signSession, null);
    }

    /**
     * Closes and reopens the signature session, which drops its login state; signSession then
     * holds the new handle.
     */
    public void clearSession() throws StatusWordException, SecException {
        reader.closeSession(signSession);
        signSession = reader.openSession(reader.getSignatureSlot());
    }

    @Override
    public void verifyPin(byte[] pin) throws StatusWordException, SecException {
        // Without an authentication session the PIN logs in the signature session instead, through
        // setKeyData.
        if (0 > encSession)
            setKeyData(pin);
        else
            reader.login(encSession, pin);
        // Set only after login returned, so a failed login leaves loggedIn unchanged.
        loggedIn = true;
    }

    @Override
    public boolean authenticate(InputDialog offeredPinKey) throws StatusWordException, SecException {
        // Both branches log in with a null PIN, so they need a secure PIN reader; any failure
        // throws instead of returning false.
        if (0 > encSession)
            authenticatePinpad(offeredPinKey);
        else
            reader.login(encSession, null);
        loggedIn = true;
        return true;
    }

    @Override
    public boolean isReady() {
        // Reflects only whether verifyPin or authenticate succeeded at least once, not whether the
        // token is still present.
        return loggedIn;
    }

    @Override
    public byte[] readPublicKey() throws StatusWordException, SecException {
        // Always reads from the signature session, even when an authentication session exists.
        byte[][] certs = reader.getCertificates(signSession);
        // Asks for non-repudiation usage; findEndEntityCert falls back to the first digital
        // signature certificate, then to index 0.
        int endEntityCert = findEndEntityCert(certs, true, false, false);
        return certs[endEntityCert];
    }

    /**
     * Reads the end entity certificate with digital signature usage from the authentication session, or from the signature session if there is no
     * authentication session.
     * 
     * @return encoded certificate
     */
    @Override
    public byte[] getCardId() throws StatusWordException, SecException {
        long session = (0 > encSession) ? signSession : encSession;
        byte[][] certs = reader.getCertificates(session);
        // The certificate's position in the list is assumed to be the key index that sign and
        // decrypt pass to the token.
        signKeyIndex = findEndEntityCert(certs, false, true, false);
        return certs[signKeyIndex];
    }

    /**
     * Returns the index of the first non-CA certificate with a wanted key usage. If non-repudiation is wanted, the first non-CA certificate with
     * digital signature usage is the fallback; otherwise index 0.
     */
    private final int findEndEntityCert(byte[][] certs, boolean wantNonRepudiation, boolean wantDigitalSignature, boolean wantKeyEncipherment) {
        // Remembers the first non-CA certificate with digital signature usage, used only as the
        // non-repudiation fallback.
        int idxFirstSigCert = -1;
        for (int idx = 0; idx < certs.length; idx++) {
            boolean isCA = false;
            boolean digitalSignature = false;
            boolean nonRepudiation = false;
            boolean keyEncipherment = false;
            // A certificate that fails to parse keeps all flags false, so it counts as a non-CA
            // certificate with no usage and is never returned, except through the index 0 default.
            try {
                X509CertImpl x509Cert = new X509CertImpl(certs[idx]);
                Extension[] bc = x509Cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.BASIC_CONSTRAINTS));
                // A certificate with no basic constraints extension is treated as an end-entity
                // certificate.
                if (null != bc)
                    isCA = ((BasicConstraints) bc[0]).isCa();
                Extension[] ku = x509Cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));
                if (null != ku) {
                    KeyUsageExtension keyUsage = (KeyUsageExtension) ku[0];
                    digitalSignature = keyUsage.isDigitalSignature();
                    nonRepudiation = keyUsage.isNonRepudiation();
                    keyEncipherment = keyUsage.isKeyEncipherment();
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
                Logger.logInfo("PKCS#11 cert invalid " + idx);
            }

            if (!isCA) {
                // Any one wanted flag that the certificate has is enough. For example, with
                // wantDigitalSignature alone, a list [CA, leaf with digitalSignature] returns 1.
                if ((wantNonRepudiation && nonRepudiation) ||
                        (wantDigitalSignature && digitalSignature) ||
                        (wantKeyEncipherment && keyEncipherment))
                    return idx;
                if (0 > idxFirstSigCert && digitalSignature)
                    idxFirstSigCert = idx;
            }
        }
        // With non-repudiation wanted, a list [leaf with only digitalSignature, CA] finds no match
        // and returns 0 here through the fallback.
        if (wantNonRepudiation && 0 <= idxFirstSigCert)
            return idxFirstSigCert;
        Logger.logWarning("No EEcert with matching key usage flags in list of " + certs.length);
        // Index 0 is returned even when the list is empty, and the callers then index certs[0].
        return 0;
    }

    @Override
    public byte[] decrypt(byte[] encr) throws StatusWordException, SecException {
        long session = (0 > encSession) ? signSession : encSession;
        // Decrypts with the same session choice and key index as sign.
        return reader.decrypt(session, encr, signKeyIndex);
    }

    @Override
    public String getName() {
        return "Verschlüsselungs-PIN";
    }

    /**
     * Generates random bytes with the PKCS#11 token.
     * 
     * @param length
     *            number of random bytes
     */
    @Override
    public byte[] getRandom(int length) throws StatusWordException, SecException {
        // The reader fills this array in place; length sets how many bytes are asked for.
        byte[] random = new byte[length];
        reader.genRandom(signSession, random);
        return random;
    }

    @Override
    protected void setSecurityEnvironment() throws StatusWordException, SecException {
        // Reads the signature certificate only; its result is dropped, so this fails only if
        // reading or the certificate lookup throws.
        readPublicKey();
    }

    @Override
    public int getPinLength() {
        // Sign PIN limits come from the signature slot; getMinPinLength and getMaxPinLength give
        // the authentication slot values, or 0 when there is none.
        return signMinPinLength;
    }

    @Override
    public int getPinMaxLength() {
        return signMaxPinLength;
    }

    @Override
    public int getMinPinLength() {
        return encMinPinLength;
    }

    @Override
    public int getMaxPinLength() {
        return encMaxPinLength;
    }

    @Override
    public boolean isSignatureCapable() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return cardName;
    }

}
