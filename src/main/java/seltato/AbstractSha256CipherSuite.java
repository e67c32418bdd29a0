package seltato;

/**
 * Abstract class for cipher suites that use SHA-256.
 */
public abstract class AbstractSha256CipherSuite extends AbstractBlockCipherSuite {

    /**
     * Constructor.
     */
    protected AbstractSha256CipherSuite() {
        // Sets the hmac field that the parent class uses for both MAC computations.
        hmac = new Hmac(new Sha256Digest2());
    }

    @Override
    public int getMacLength() {
        // 32 bytes is the SHA-256 output length, which HMAC-SHA256 also produces.
        return 32;
    }

    @Override
    public Digest createDigest() {
        return new Sha256Digest2();
    }

}
