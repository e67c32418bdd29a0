package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A message digest (hash) algorithm, with the identifiers that X.509, CMS and XML signatures give
 * it and the last day on which it counts as suitable for signatures. The JDK's providers compute
 * the hashes; Bouncy Castle supplies RIPEMD-160 and MD4, which the JDK lacks.
 * <p>
 * Several subclass names do not name their algorithm: each subclass says which one its callers
 * need. The suitability dates are the project's table, after the German BNetzA/BSI catalogues of
 * algorithms for qualified signatures: MD4, MD5 until 2004, RIPEMD-160 until 2010, SHA-1 and
 * SHA-224 until 2015, SHA3-224 until 2022, the longer SHA-2 and SHA-3 hashes until 2030.
 */
public abstract class Digest implements Cloneable {

    /** Provider for the algorithms the JDK lacks, created on first use. */
    private static Provider extraProvider;

    private final String algorithm;
    private final int blockSize;
    private final byte[] oid;
    private final byte[] rsaOid;
    private final byte[] ecdsaOid;
    private final String uriName;
    private final String uri;
    private final Date expiry;
    private MessageDigest engine;

    /**
     * @param algorithm the JCA name of the algorithm
     * @param blockSize the input block size in bytes (for HMAC)
     * @param oid the OID of the hash algorithm, dotted
     * @param rsaOid the OID of RSA PKCS#1 v1.5 signatures with this hash, or null
     * @param ecdsaOid the OID of ECDSA signatures with this hash, or null
     * @param uriName the name in the XML signature method URIs, e.g. "sha256"
     * @param uri the XML digest method URI, or null
     * @param expiry the last day (yyyy-MM-dd) on which it is suitable for signatures
     */
    protected Digest(String algorithm, int blockSize, String oid, byte[] rsaOid, byte[] ecdsaOid,
            String uriName, String uri, String expiry) {
        this.algorithm = algorithm;
        this.blockSize = blockSize;
        this.oid = ObjectIdentifier.oid(oid);
        this.rsaOid = rsaOid;
        this.ecdsaOid = ecdsaOid;
        this.uriName = uriName;
        this.uri = uri;
        this.expiry = endOfDay(expiry);
        this.engine = newEngine(algorithm);
    }

    private static MessageDigest newEngine(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            synchronized (Digest.class) {
                if (null == extraProvider) {
                    extraProvider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
                }
            }
            try {
                return MessageDigest.getInstance(algorithm, extraProvider);
            } catch (NoSuchAlgorithmException e2) {
                throw new IllegalStateException("No provider for " + algorithm, e2);
            }
        }
    }

    /**
     * Parses a day (yyyy-MM-dd) and returns its last millisecond, UTC.
     */
    static Date endOfDay(String day) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new Date(f.parse(day).getTime() + 24L * 3600 * 1000 - 1);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(day);
        }
    }

    /**
     * Throws if an algorithm is past its suitability date at the check time, or else at the
     * signing time, or else now.
     *
     * @param what the algorithm (and key size) for the message
     * @param expiry the last moment of suitability, null for no known end
     */
    static void checkExpiry(String what, Date expiry, Date checkTime, Date signingTime)
            throws VerificationException {
        Date at = null != checkTime ? checkTime : null != signingTime ? signingTime : new Date();
        if (null != expiry && at.after(expiry)) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            throw new VerificationException(what + " is not suitable for signatures after "
                    + f.format(expiry) + " (checked for " + f.format(at) + ").");
        }
    }

    /**
     * Adds data to the hash.
     */
    public void update(byte[] data) {
        engine.update(data);
    }

    /**
     * Adds all bytes of a stream to the hash.
     */
    public void updateStream(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            engine.update(buffer, 0, n);
        }
    }

    /**
     * Completes the hash and resets the digest.
     *
     * @return the hash value
     */
    public byte[] digest() {
        return engine.digest();
    }

    /**
     * Discards the data added so far.
     */
    public void reset() {
        engine.reset();
    }

    /**
     * @return a new digest of the same algorithm
     */
    public Digest createDigest() {
        try {
            Digest copy = (Digest) clone();
            copy.engine = newEngine(algorithm);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the length of the hash value in bytes
     */
    public int getDigestLength() {
        return engine.getDigestLength();
    }

    /**
     * @return the input block size in bytes
     */
    int getBlockSize() {
        return blockSize;
    }

    /**
     * @return the algorithm name, e.g. "SHA-256"
     */
    public String getAlgorithmName() {
        return algorithm;
    }

    /**
     * @return the OID of the hash algorithm
     */
    public ObjectIdentifier getOid() {
        return new ObjectIdentifier(oid);
    }

    /**
     * @return the OID of RSA PKCS#1 v1.5 signatures with this hash, or null
     */
    public ObjectIdentifier getRsaAlgorithmId() {
        return null == rsaOid ? null : new ObjectIdentifier(rsaOid);
    }

    /**
     * @return the OID of ECDSA signatures with this hash, or null
     */
    public ObjectIdentifier getEcdsaAlgorithmId() {
        return null == ecdsaOid ? null : new ObjectIdentifier(ecdsaOid);
    }

    /**
     * @return the XML signature DigestMethod URI, or null
     */
    public String getAlgorithmUrl() {
        return uri;
    }

    /**
     * @return the XML SignatureMethod URI for RSA PKCS#1 v1.5 with this hash, or null
     */
    public String getRsaPkcs1Uri() {
        if ("sha1".equals(uriName)) {
            return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        }
        return uriName.startsWith("sha3") ? null : "http://www.w3.org/2001/04/xmldsig-more#rsa-" + uriName;
    }

    /**
     * @return the XML SignatureMethod URI for RSA-PSS with this hash and MGF1
     */
    public String getRsaPssUri() {
        return "http://www.w3.org/2007/05/xmldsig-more#" + uriName + "-rsa-MGF1";
    }

    /**
     * @return the XML SignatureMethod URI for ECDSA with this hash, or null
     */
    public String getEcdsaUri() {
        return null == ecdsaOid || uriName.startsWith("sha3") ? null
                : "http://www.w3.org/2001/04/xmldsig-more#ecdsa-" + uriName;
    }

    /**
     * @return the RSA-PSS salt length used with this hash: its digest length
     */
    public int getSaltLength() {
        return getDigestLength();
    }

    /**
     * @return the last moment on which the algorithm is suitable for signatures
     */
    public Date getExpirationDate() {
        return expiry;
    }

    /**
     * Checks that the hash algorithm is suitable for signatures at the check time, or else at the
     * signing time, or else now.
     *
     * @param checkTime the time the signature is checked for, or null
     * @param signingTime the time of signing, or null
     * @param acceptWithoutAttributes not read by the hash check
     * @param keyBits not read by the hash check
     * @param fieldBits not read by the hash check
     * @param verbose not read by the hash check
     * @param results not written by the hash check
     * @throws VerificationException if the algorithm is past its suitability date
     */
    public void checkValidity(Date checkTime, Date signingTime, boolean acceptWithoutAttributes,
            int keyBits, int fieldBits, boolean verbose, Vector results) throws VerificationException {
        checkExpiry("The hash algorithm " + algorithm, expiry, checkTime, signingTime);
    }

    @Override
    public String toString() {
        return algorithm;
    }
}
