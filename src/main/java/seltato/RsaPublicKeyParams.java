package seltato;

import java.math.BigInteger;

/**
 * An RSA public key: modulus and public exponent.
 */
public class RsaPublicKeyParams {

    private final BigInteger modulus;
    private final BigInteger exponent;

    /**
     * @param modulus the modulus n
     * @param exponent the public exponent e
     */
    public RsaPublicKeyParams(BigInteger modulus, BigInteger exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    /**
     * Applies the public key: s^e mod n, as many bytes as the modulus has.
     */
    byte[] apply(byte[] signature) {
        BigInteger m = new BigInteger(1, signature).modPow(exponent, modulus);
        byte[] raw = m.toByteArray();
        byte[] result = new byte[(modulus.bitLength() + 7) / 8];
        int n = Math.min(raw.length, result.length);
        System.arraycopy(raw, raw.length - n, result, result.length - n, n);
        return result;
    }

    /**
     * @return the modulus length in bits
     */
    int getBitLength() {
        return modulus.bitLength();
    }
}
