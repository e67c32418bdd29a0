package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * RSA signatures, PKCS#1 v1.5 and PSS (through {@link Pkcs1}). RSA keys are suitable for
 * signatures until 2000 below 1024 bits, until 2010 below 1900 bits, and until 2030 above.
 */
public class RsaSignatureVerifier extends SignatureVerifier {

    /**
     * Verifies an RSA signature over a hash value.
     *
     * @param signature the signature value
     * @param hash the hash value that was signed
     * @param saltLength the PSS salt length; 0 for PKCS#1 v1.5
     * @param hashOid the hash algorithm
     * @param key the public key
     * @return true if the signature matches
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLength, ObjectIdentifier hashOid,
            RsaPublicKeyParams key) {
        byte[] em = key.apply(signature);
        try {
            if (saltLength > 0) {
                if ((key.getBitLength() - 1) % 8 == 0) {
                    // the encoded message is one byte shorter than the modulus
                    byte[] shorter = new byte[em.length - 1];
                    System.arraycopy(em, 1, shorter, 0, shorter.length);
                    em = shorter;
                }
                Pkcs1.verifyPss(hashOid, hash, em, saltLength);
                return true;
            }
            return ArrayUtil.areEqual(hash, Pkcs1.unpadHash(em, hashOid));
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return "RSA";
    }

    @Override
    public Date getExpiration(int keyBits, int fieldBits) {
        return Digest.endOfDay(keyBits < 1024 ? "2000-12-31" : keyBits < 1900 ? "2010-12-31" : "2030-12-31");
    }
}
