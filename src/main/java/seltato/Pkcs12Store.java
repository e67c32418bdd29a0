/*
 * Reads a PKCS#12 PFX from a stream in one pass in the constructor, so every getter reflects only
 * what that constructor found. The password is first turned into its BMPString form with two
 * trailing zero bytes, and that form is used for the MAC key, for decrypting encrypted safe
 * contents and, converted to UTF-8, for PBES2-protected keys. After the optional MAC check, every
 * safe content is opened and collectSafeBags fills two shared lists, one of certificates and one
 * of decrypted private keys. The certificates are then sorted into key, sign and trust defaults by
 * their key usage, and each default is paired with the private key that matches it.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;

/**
 * The PKCS#12 Personal Information Exchange (PFX) is a transfer syntax for
 * private keys and their corresponding certificates and certificate chains.
 * This class reads the certificates and shrouded private keys of a PFX and
 * verifies its MAC if one is present.
 */
public class Pkcs12Store {

    /**
     * Each array holds the chosen default certificate at index 0, followed by the certificates
     * that were chosen for none of the three usages.
     */
    private X509CertImpl[] keyCerts;
    private X509CertImpl[] signCerts;
    private X509CertImpl[] trustCerts;
    /**
     * Private keys whose matchesCertificate accepted the default key, sign or trust certificate;
     * each stays null if no key matched.
     */
    private PrivateKeyBag keyEntry;
    private PrivateKeyBag certEntry;
    private PrivateKeyBag trustEntry;

    public Pkcs12Store(InputStream is, String password) throws SecException,
            IOException, ParseException, AuthException {

        // password serialized as bytes
        byte[] passBytes1 = encodePassword(password);

        // Element 0 of the PFX is the version, element 1 the authSafe ContentInfo and the optional
        // element 2 the MacData; a different layout fails in the casts below.
        AsnSequence pfx = (AsnSequence) DerCodec.readObject(is);
        Asn1Integer2 pfxVersion = (Asn1Integer2) pfx.getElement(0);
        if (3 != pfxVersion.getValue().intValue()) {
            throw new SecException("PKCS#12 PFX version " + pfxVersion + " not supported.");
        }
        ContentInfo authSafe = new ContentInfo((AsnSequence) pfx.getElement(1));
        if (!authSafe.getContentType().matches(ObjectIdentifier.AUTH_SAFE_CONTENT_TYPE)) {
            throw new SecException("PKCS#12 authSafe content type " + authSafe.getContentType() + " not supported.");
        }
        // Verify the integrity protection
        if (pfx.elementCount() > 2) {
            // MacData is parsed by position: element 0 is the DigestInfo (algorithm and MAC
            // value), element 1 the salt and the optional element 2 the iteration count.
            AsnSequence macData = (AsnSequence) pfx.getElement(2);
            AsnSequence digestInfo = (AsnSequence) macData.getElement(0);
            AsnSequence algoId = (AsnSequence) digestInfo.getElement(0);
            ObjectIdentifier oid = (ObjectIdentifier) algoId.getElement(0);
            Digest digestAlgo = DigestFactory.getDigest(oid);
            AsnOctetString digValAs = (AsnOctetString) digestInfo.getElement(1);
            byte[] dv;
            try {
                dv = digValAs.encode();
            } catch (IOException ex) {
                throw new ParseException("PKCS#12 impossible mac decoding error:" + ex.toString(), 0);
            }
            byte[] macSalt;
            try {
                macSalt = ((AsnOctetString) macData.getElement(1)).encode();
            } catch (Exception ex) {
                throw new ParseException("PKCS#12 macSalt decoding error:" + ex.toString(), 0);
            }
            
            int iterations = 1;
            if (macData.elementCount() < 3) {
                // no element means default
                iterations = 1;
            } else {
                Asn1Integer2 iterI = (Asn1Integer2) macData.getElement(2);
                iterations = iterI.getValue().intValue();
            }
            // Key id 3 selects the PKCS#12 integrity key, and its length equals the digest length,
            // so a SHA-1 MAC gets a 20-byte key.
            byte[] macKey = deriveKeyPkcs12(passBytes1, (byte) 3, macSalt, iterations, digestAlgo, digestAlgo.getDigestLength());
            // prepare the hmac to be used on the pFX data
            Hmac hmac = new Hmac(digestAlgo);
            // The HMAC covers the authSafe content bytes, not the outer PFX, so it must equal the
            // stored value byte for byte before any content is trusted for parsing.
            byte[] dvNew = hmac.compute(authSafe.getContentBytes(), macKey);
            if (!ArrayUtil.areEqual(dv, dvNew)) {
                throw new ParseException("PKCS#12 MAC found: " + Hex.toHex(dv) + " with " + digestAlgo.getAlgorithmName() + ", " + iterations + " iterations, salt=" + Hex.toHex(macSalt) + ", differs from the newly computed MAC: " + Hex.toHex(dvNew) + ".", 0);
            }
        }
        byte[] content = authSafe.getContentBytes();
        // The authSafe content decodes to a sequence of ContentInfo items, each holding either
        // encrypted or plain safe bags.
        AsnSequence safeContents = (AsnSequence) DerCodec.readObjectFromBytes(content);
        LinkedList<X509CertImpl> allCerts = new LinkedList<X509CertImpl>();
        LinkedList<PrivateKeyBag> keys = new LinkedList<PrivateKeyBag>();

        for (int i = 0; i < safeContents.elementCount(); i++) {
            ContentInfo safeCont = new ContentInfo((AsnSequence) safeContents.getElement(i));
            Asn1Object safeContent = safeCont.getDecodedContent();

            if (safeContent instanceof EncryptedContent) {
                // Encrypted safe contents are decrypted with the BMPString password form before
                // their bags are read.
                AsnSequence encodedClearSafeBags = (AsnSequence) DerCodec.readObjectFromBytes(((EncryptedContent) safeContent).decryptContent(passBytes1));
                collectSafeBags(encodedClearSafeBags, passBytes1, allCerts, keys);
            } else if (safeContent instanceof AsnOctetString) {
                AsnSequence clearSafeBags = (AsnSequence) DerCodec.readObjectFromBytes(((AsnOctetString) safeContent).getContent());
                collectSafeBags(clearSafeBags, passBytes1, allCerts, keys);
            } else {
                throw new SecException("PKCS#12 safeContType " + safeCont.getContentType());
            }
        }
        // Cluster the certificates into key, sign and trust certs
        X509CertImpl keyCert = null;
        X509CertImpl signCert = null;
        X509CertImpl trustCert = null;
        // Certificates that assert encipherOnly or whose subject equals their issuer are skipped
        // here and can only become defaults through the fallback below.
        for (X509CertImpl cert : allCerts) {
            Extension[] keyUsageExt = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));
            boolean digitalSignature = false;
            boolean certSign = false;
            boolean keyEnc = false;
            boolean encipherOnlyIsAsserted = false;
            if (null != keyUsageExt) {
                for (int j = 0; j < keyUsageExt.length; j++) {
                    digitalSignature |= ((KeyUsageExtension) keyUsageExt[j]).isDigitalSignature();
                    certSign |= ((KeyUsageExtension) keyUsageExt[j]).isKeyCertSign();
                    keyEnc |= ((KeyUsageExtension) keyUsageExt[j]).isKeyEncipherment();
                    encipherOnlyIsAsserted |= ((KeyUsageExtension) keyUsageExt[j]).isEncipherOnly();
                }
            }
            boolean selfSigned = cert.getSubject().equals(cert.getIssuer());
            if (!(encipherOnlyIsAsserted || selfSigned)) {
                // prefer a cert with digital signing, otherwise use the 1st
                // cert with certificate signing functionality
                if (digitalSignature || (null == keyCert && certSign)) {
                    keyCert = cert;
                }
                if (certSign) {
                    signCert = cert;
                }
                if (keyEnc) {
                    trustCert = cert;
                }
            }
        }
        // fall back to the 1st cert where no cert matched the usage
        if (allCerts.size() > 0) {
            if (null == keyCert) {
                keyCert = allCerts.get(0);
            }
            if (null == signCert) {
                signCert = keyCert;
            }
            if (null == trustCert) {
                trustCert = signCert;
            }
        }
        // put the default cert of each usage type at position 0 in the list
        // and all others after in arbitrary order
        LinkedList<X509CertImpl> keyCertList = new LinkedList<X509CertImpl>();
        LinkedList<X509CertImpl> signCertList = new LinkedList<X509CertImpl>();
        LinkedList<X509CertImpl> certList = new LinkedList<X509CertImpl>();

        // A cert that is the default for any usage is left out of all three lists, so, for
        // example, a sign cert that is not the key cert does not appear in keyCerts.
        for (X509CertImpl cert : allCerts) {
            if (cert != keyCert && cert != signCert && cert != trustCert) {
                signCertList.add(cert);
                keyCertList.add(cert);
                certList.add(cert);
            }
        }
        // Adding the defaults last at index 0 keeps the remaining certs in their original order
        // behind them; with no certs each array holds a single null.
        keyCertList.add(0, keyCert);
        signCertList.add(0, signCert);
        certList.add(0, trustCert);

        keyCerts = keyCertList.toArray(new X509CertImpl[keyCertList.size()]);
        signCerts = signCertList.toArray(new X509CertImpl[signCertList.size()]);
        trustCerts = certList.toArray(new X509CertImpl[certList.size()]);

        // The whole key list is scanned, so when several keys match the same certificate the last
        // one wins.
        for (PrivateKeyBag pk : keys) {
            if (pk.matchesCertificate(keyCert)) {
                keyEntry = pk;
            }
            if (pk.matchesCertificate(signCert)) {
                certEntry = pk;
            }
            if (pk.matchesCertificate(trustCert)) {
                trustEntry = pk;
            }
        }
    }

    /**
     * Adds certificates to allCerts and decrypted keys to keys, in bag order; unknown bag types
     * are logged and skipped, but an unknown certificate type fails the whole store.
     */
    private final void collectSafeBags(AsnSequence encodedClearSafeBags, byte[] passBytes1, LinkedList<X509CertImpl> allCerts, LinkedList<PrivateKeyBag> keys) throws ParseException, IOException, ParseException, SecException, AuthException {
        for (int j = 0; j < encodedClearSafeBags.elementCount(); j++) {
            AsnSequence safeBag = (AsnSequence) encodedClearSafeBags.getElement(j);
            ObjectIdentifier safeBagType = (ObjectIdentifier) safeBag.getElement(0);
            // Each SafeBag is read by position: element 0 is the bag type OID, element 1 the
            // tagged bag value and the optional element 2 the attributes.
            Asn1Object safeBagValue = ((Asn1Tagged) safeBag.getElement(1)).getObject();
            if (safeBag.elementCount() > 2) {
                // the bag attributes are parsed but not kept
                new SignedAttributes((AsnSequence) safeBag.getElement(2));
            }
            if (safeBagType.matches(ObjectIdentifier.CERT_BAG)) {
                AsnSequence certBag = (AsnSequence) safeBagValue;
                ObjectIdentifier certType = (ObjectIdentifier) certBag.getElement(0);
                if (!certType.matches(ObjectIdentifier.X509_CERT_TYPE)) {
                    throw new SecException("Unknown certType " + certType);
                }
                Asn1Tagged tag = (Asn1Tagged) certBag.getElement(1);
                AsnOctetString octetString = (AsnOctetString) tag.getObject();
                allCerts.add(new X509CertImpl(octetString.getContent()));
            } else if (safeBagType.matches(ObjectIdentifier.SHROUDED_KEY_BAG)) {
                // The first element of the shrouded key bag's algorithm identifier picks the
                // password form: PBES2 gets the UTF-8 form, any other scheme the BMPString form
                // with its two zero bytes.
                ObjectIdentifier pbe = (ObjectIdentifier) ((AsnSequence) ((AsnSequence) safeBagValue).getElement(0)).getElement(0);
                byte[] pass = pbe.matches(ObjectIdentifier.PBES2) ? pbes2Password(passBytes1) : passBytes1;
                keys.add(Pkcs8Decryptor.parsePrivateKeyInfo(Pkcs8Decryptor.decryptPrivateKeyInfo((AsnSequence) safeBagValue, pass)));
            } else {
                Logger.logWarning("Ignored the PKCS#12 safeBagType " + safeBagType);
            }
        }
    }

    /**
     * Derives a key for PKCS#12 encryption and integrity protection from a
     * password, a salt and an iteration count.
     */
    public static byte[] deriveKeyPkcs12(byte[] P, byte id, byte[] s, int c, Digest A, int kLen) {
        // block size of the digest
        int v = !(A instanceof Sha256Digest) && !(A instanceof Sha384Digest)
            ? 64
            : 128;
        // D is v copies of the id byte, so id 3 with v = 64 gives 64 bytes of 0x03.
        byte[] D = new byte[v];
        for (int i = 0; i < D.length; i++) {
            D[i] = id;
        }
        byte[] S = repeatToBlock(s, v);
        byte[] P_ = repeatToBlock(P, v);
        byte[] I = new byte[S.length + P_.length];
        System.arraycopy(S, 0, I, 0, S.length);
        System.arraycopy(P_, 0, I, S.length, P_.length);

        int dlen = A.getDigestLength();
        // n is kLen divided by the digest length, rounded up; for kLen 24 and a 20-byte digest,
        // two rounds are hashed.
        int n = (kLen - 1) / dlen + 1;
        int vs = (S.length - 1) / v + 1;
        vs += (P_.length - 1) / v + 1;
        byte[][] mkl = new byte[n][];
        for (int i = 0; i < n; i++) {
            byte[] DI = new byte[D.length + I.length];
            System.arraycopy(D, 0, DI, 0, D.length);
            System.arraycopy(I, 0, DI, D.length, I.length);
            byte[] A1 = DI;
            // The digest is applied c times to D || I, and A is reset after each digest so no
            // state carries into the next round or the next caller.
            for (int j = 0; j < c; j++) {
                A.update(A1);
                A1 = A.digest();
                A.reset();
            }
            mkl[i] = A1;
            // calc B
            byte[] B = new byte[v];
            // A1 is repeated to B len
            int p = 0;
            // B is A1 repeated to v bytes; a 20-byte A1 fills 64 bytes as three full copies plus
            // the first 4 bytes.
            for (int j = 0; j < B.length; j++) {
                B[j] = A1[p++];
                if (p == A1.length) {
                    p = 0;
                }
            }
            for (int j = 0; j < vs; j++) {
                byte[] Ij = new byte[v];
                System.arraycopy(I, j * v, Ij, 0, v);
                byte[] sum = new BigInteger(1, Ij).add(new BigInteger(1, B)).add(BigInteger.ONE).toByteArray();
                int sumlen = Math.min(sum.length, v);
                System.arraycopy(sum, Math.max(0, sum.length - v), I, j * v + (v - sumlen), sumlen);
            }
        }
        byte[] out = new byte[kLen];
        int i = 0;
        int j = 0;
        // The output is the round digests joined and cut to kLen; for kLen 24 and 20-byte digests,
        // round 0 gives all 20 bytes and round 1 its first 4.
        for (int k = 0; k < kLen; k++) {
            out[k] = mkl[i][j];
            j++;
            if (j == dlen) {
                i++;
                j = 0;
            }
        }
        return out;
    }

    private final byte[] encodePassword(String password) throws IOException {
        byte[] passBytes = new BmpString(password).encode();
        // The two extra bytes stay zero from array creation, giving the encoded password followed
        // by two zero bytes.
        byte[] passBytes1 = new byte[passBytes.length + 2];
        // encoded as bytes followed by two zero bytes
        System.arraycopy(passBytes, 0, passBytes1, 0, passBytes.length);
        return passBytes1;
    }

    /**
     * Returns the password for PBES2, which takes it as UTF-8 (RFC 9579), from the BMPString
     * form with two zero bytes that the PKCS#12 key derivation takes.
     */
    static byte[] pbes2Password(byte[] passBytes1) {
        // Drops the two trailing zero bytes before decoding as UTF-16BE, so they do not become a
        // NUL character in the UTF-8 result.
        return new String(passBytes1, 0, passBytes1.length - 2, StandardCharsets.UTF_16BE).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] repeatToBlock(byte[] s, int v) {
        // A null input is treated as empty, and an empty input yields an empty array.
        if (s == null) {
            s = new byte[0];
        }
        int sblen = 0;
        if (s.length > 0) {
            // The length is rounded up to a whole number of v-byte blocks; a 10-byte input with v
            // = 64 gives 64 bytes, the input repeated six times plus its first 4 bytes.
            sblen = v * ((s.length - 1) / v + 1);
        }
        byte[] ret = new byte[sblen];
        int j = 0;
        for (int i = 0; i < sblen; i++) {
            ret[i] = s[j];
            j++;
            if (j == s.length) {
                j = 0;
            }
        }
        return ret;
    }

    /**
     * Returns the stored array itself, so changes to it by the caller are seen by later calls.
     */
    public X509CertImpl[] getKeyCerts() {
        return keyCerts;
    }

    public X509CertImpl[] getSignCerts() {
        return signCerts;
    }

    public X509CertImpl[] getTrustCerts() {
        return trustCerts;
    }

    public PrivateKeyBag getKeyEntry() {
        return keyEntry;
    }

    public PrivateKeyBag getCertEntry() {
        return certEntry;
    }

    public PrivateKeyBag getTrustEntry() {
        return trustEntry;
    }

}
