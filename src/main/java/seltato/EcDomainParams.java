package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A point on an elliptic curve: an EC public key, or the base point of a curve.
 */
public class EcDomainParams {

    private final EcCurveBase curve;
    private final BigInteger x;
    private final BigInteger y;

    /**
     * @param curve the curve
     * @param x the affine x coordinate
     * @param y the affine y coordinate
     * @throws ParseException if the point is not on the curve
     */
    public EcDomainParams(EcCurveBase curve, BigInteger x, BigInteger y) throws ParseException {
        this.curve = curve;
        this.x = x;
        this.y = y;
        BigInteger p = curve.getPrime();
        if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0
                || !y.multiply(y).subtract(x.pow(3)).subtract(curve.getA().multiply(x))
                        .subtract(curve.getB()).mod(p).equals(BigInteger.ZERO)) {
            throw new ParseException("EC point is not on the curve " + curve, 0);
        }
    }

    /**
     * @param curve the curve
     * @param encoded the uncompressed encoding: 04, x, y
     * @throws ParseException if the encoding is not an uncompressed point on the curve
     */
    public EcDomainParams(EcCurveBase curve, byte[] encoded) throws ParseException {
        this(curve, coordinate(curve, encoded, 0), coordinate(curve, encoded, 1));
    }

    private static BigInteger coordinate(EcCurveBase curve, byte[] encoded, int index) throws ParseException {
        int len = (curve.getPrime().bitLength() + 7) / 8;
        if (encoded.length != 1 + 2 * len || encoded[0] != 4) {
            throw new ParseException("Not an uncompressed EC point of " + curve + ": " + encoded.length + " bytes", 0);
        }
        byte[] c = new byte[len];
        System.arraycopy(encoded, 1 + index * len, c, 0, len);
        return new BigInteger(1, c);
    }

    /**
     * @return the curve of the point
     */
    public EcCurveBase getCurve() {
        return curve;
    }

    /**
     * @return the affine x coordinate
     */
    public BigInteger getPublicX() {
        return x;
    }

    /**
     * @return the affine y coordinate
     */
    public BigInteger getPublicY() {
        return y;
    }

    /**
     * @return the size of the curve's field in bits
     */
    public int getFieldBits() {
        return curve.getPrime().bitLength();
    }

    /**
     * @return the uncompressed encoding: 04, x, y
     */
    public byte[] getEncoded() {
        int len = (curve.getPrime().bitLength() + 7) / 8;
        byte[] out = new byte[1 + 2 * len];
        out[0] = 4;
        copy(x, out, 1, len);
        copy(y, out, 1 + len, len);
        return out;
    }

    private static void copy(BigInteger v, byte[] out, int off, int len) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, off + len - n, n);
    }

    @Override
    public String toString() {
        return Hex.toHexString(getEncoded());
    }
}
