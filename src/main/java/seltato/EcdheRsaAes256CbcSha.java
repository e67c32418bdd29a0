/*
 * Supplies key length, name and registry code for ECDHE with RSA, 256-bit AES-CBC and SHA-1.
 */
package seltato;

public class EcdheRsaAes256CbcSha extends AbstractSha1CipherSuite {

    @Override
    public int getKeyLength() {
        return 32; // 256 bits
    }

    @Override
    public String toString() {
        return "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
    }

    @Override
    public int getId() {
        return 0xC014;
    }

}
