/*
 * Supplies key length, name and registry code for ECDHE with RSA, 128-bit AES-CBC and SHA-256.
 */
package seltato;

public class EcdheRsaAes128CbcSha256 extends AbstractSha256CipherSuite {

    public EcdheRsaAes128CbcSha256() {
    }

    @Override
    public int getKeyLength() {
        return 16; // 128 bits
    }

    @Override
    public String toString() {
        return "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
    }

    @Override
    public int getId() {
        // The IANA registry code for the name above.
        return 0xC027;
    }
}
