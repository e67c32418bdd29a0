/*
 * Supplies key length, name and registry code for plain RSA key exchange with 128-bit AES-CBC and
 * SHA-1.
 */
package seltato;

public class RsaAes128CbcSha extends AbstractSha1CipherSuite {

    @Override
    public int getKeyLength() {
        return 16; // 128 bits
    }

    @Override
    public String toString() {
        return "TLS_RSA_WITH_AES_128_CBC_SHA";
    }

    @Override
    public int getId() {
        return 0x002F;
    }
}
