package seltato;

/**
 * Abstract class for cipher suites that use SHA-1.
 */
public abstract class AbstractSha1CipherSuite extends AbstractBlockCipherSuite {

    /**
     * Constructor.
     */
    protected AbstractSha1CipherSuite() {
        // Sets the hmac field that the parent class uses for both MAC computations.
        hmac = new Hmac(new Sha1Digest());
    }

    @Override
    public int getMacLength() {
        // 20 bytes is the SHA-1 output length, which HMAC-SHA1 also produces.
        return 20;
    }

    @Override
    public Digest createDigest() {
        return new Sha256Digest2();
    }

}
