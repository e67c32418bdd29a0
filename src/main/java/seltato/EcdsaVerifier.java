package seltato;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * ECDSA signatures on any curve of {@link EcCurveBase}; Bouncy Castle does the curve arithmetic,
 * since the JDK lacks the brainpool and explicitly given curves. EC keys are suitable for
 * signatures until 2010 below 224 bits, until 2015 below 250 bits, and until 2030 above.
 */
public class EcdsaVerifier extends SignatureVerifier {

    private final EcCurveBase curve;

    /**
     * @param curve the curve of the keys
     */
    public EcdsaVerifier(EcCurveBase curve) {
        this.curve = curve;
    }

    /**
     * Verifies an X9.62 signature: a SEQUENCE of the INTEGERs r and s.
     *
     * @param signature the decoded signature
     * @param hash the hash value that was signed
     * @param key the public key
     * @return true if the signature matches
     */
    public boolean verify(AsnSequence signature, byte[] hash, EcDomainParams key) {
        return verify(((Asn1Integer2) signature.getElement(0)).getValue(),
                ((Asn1Integer2) signature.getElement(1)).getValue(), hash, key);
    }

    /**
     * Verifies a signature given as r and s.
     *
     * @param r the first half of the signature
     * @param s the second half of the signature
     * @param hash the hash value that was signed
     * @param key the public key
     * @return true if the signature matches
     */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcDomainParams key) {
        ECDomainParameters domain = curve.toDomainParameters();
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(
                domain.getCurve().createPoint(key.getPublicX(), key.getPublicY()), domain));
        return signer.verifySignature(hash, r, s);
    }

    @Override
    public String getName() {
        return "ECDSA";
    }

    @Override
    public Date getExpiration(int keyBits, int fieldBits) {
        return Digest.endOfDay(keyBits < 224 ? "2010-12-31" : keyBits < 250 ? "2015-12-31" : "2030-12-31");
    }
}
