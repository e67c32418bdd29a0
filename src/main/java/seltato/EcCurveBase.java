package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An elliptic curve over a prime field, y^2 = x^3 + ax + b mod p, with a base point of order n and
 * cofactor h; and the registry that finds the curve named or given by the parameters of an EC key.
 * P-256, P-384 and brainpoolP384r1 have classes of their own; the other named curves come from
 * Bouncy Castle's table.
 */
public class EcCurveBase {

    private final BigInteger prime;
    private BigInteger a;
    private BigInteger b;
    private final BigInteger order;
    private final BigInteger cofactor;
    private EcDomainParams basePoint;
    private byte[] oid;
    private String name;

    /**
     * @param p the field prime
     * @param a the coefficient a
     * @param b the coefficient b
     * @param n the order of the base point
     * @param h the cofactor
     */
    protected EcCurveBase(BigInteger p, BigInteger a, BigInteger b, BigInteger n, BigInteger h) {
        this.prime = p;
        this.a = a;
        this.b = b;
        this.order = n;
        this.cofactor = h;
    }

    /**
     * Sets the base point.
     */
    protected void setDomainParams(EcDomainParams basePoint) {
        this.basePoint = basePoint;
    }

    /**
     * Finds the curve of an EC public key.
     *
     * @param params the parameters of the key's algorithm: the OID of a named curve, or explicit
     *        ECParameters (X9.62)
     * @return the curve
     * @throws ParseException if the curve is unknown or the parameters are malformed
     */
    public static EcCurveBase fromParameters(Asn1Object params) throws ParseException {
        if (params instanceof ObjectIdentifier) {
            ObjectIdentifier id = (ObjectIdentifier) params;
            if (id.matches(P256Curve.OID)) {
                return new P256Curve();
            }
            if (id.matches(P384Curve.OID)) {
                return new P384Curve();
            }
            if (id.matches(ObjectIdentifier.BRAINPOOL_P384R1)) {
                return new BrainpoolP384r1();
            }
            ASN1ObjectIdentifier bcOid = new ASN1ObjectIdentifier(id.toString());
            X9ECParameters x9 = ECNamedCurveTable.getByOID(bcOid);
            if (null == x9 || !(x9.getCurve() instanceof ECCurve.AbstractFp)) {
                throw new ParseException("Unsupported EC curve " + id, 0);
            }
            ECPoint g = x9.getG().normalize();
            EcCurveBase curve = new EcCurveBase(x9.getCurve().getField().getCharacteristic(),
                    x9.getCurve().getA().toBigInteger(), x9.getCurve().getB().toBigInteger(), x9.getN(), x9.getH());
            curve.setDomainParams(new EcDomainParams(curve, g.getAffineXCoord().toBigInteger(),
                    g.getAffineYCoord().toBigInteger()));
            curve.oid = id.getOidBytes();
            curve.name = ECNamedCurveTable.getName(bcOid);
            return curve;
        }
        if (params instanceof AsnSequence) {
            // ECParameters ::= SEQUENCE { version, fieldID SEQUENCE { prime-field, p },
            //   curve SEQUENCE { a, b, seed OPTIONAL }, base, order, cofactor OPTIONAL }
            try {
                AsnSequence seq = (AsnSequence) params;
                AsnSequence field = (AsnSequence) seq.getElement(1);
                AsnSequence coefficients = (AsnSequence) seq.getElement(2);
                EcCurveBase curve = new EcCurveBase(((Asn1Integer2) field.getElement(1)).getValue(),
                        new BigInteger(1, ((AsnOctetString) coefficients.getElement(0)).encode()),
                        new BigInteger(1, ((AsnOctetString) coefficients.getElement(1)).encode()),
                        ((Asn1Integer2) seq.getElement(4)).getValue(),
                        seq.elementCount() > 5 ? ((Asn1Integer2) seq.getElement(5)).getValue() : BigInteger.ONE);
                curve.setDomainParams(new EcDomainParams(curve, ((AsnOctetString) seq.getElement(3)).encode()));
                return curve;
            } catch (IOException | ClassCastException e) {
                throw new ParseException("Malformed EC parameters: " + e, 0);
            }
        }
        throw new ParseException("Unsupported EC parameters " + params, 0);
    }

    /**
     * Switches a Brainpool curve to its other variant (RFC 5639): the random curve (r1) to the twisted
     * one (t1, a = -3) over the same field with the same order, and back. Nothing in the code says
     * more of the variants; this is the plain reading for EC domain parameters. A curve without a
     * variant, such as P-256, stays as it is.
     *
     * @throws ParseException if the other variant's base point is not on its curve
     */
    public void switchVariant() throws ParseException {
        for (Enumeration<?> names = ECNamedCurveTable.getNames(); names.hasMoreElements();) {
            String other = (String) names.nextElement();
            X9ECParameters x9 = ECNamedCurveTable.getByName(other);
            if (other.startsWith("brainpool") && prime.equals(x9.getCurve().getField().getCharacteristic())
                    && order.equals(x9.getN()) && !a.equals(x9.getCurve().getA().toBigInteger())) {
                ECPoint g = x9.getG().normalize();
                a = x9.getCurve().getA().toBigInteger();
                b = x9.getCurve().getB().toBigInteger();
                setDomainParams(new EcDomainParams(this, g.getAffineXCoord().toBigInteger(),
                        g.getAffineYCoord().toBigInteger()));
                oid = ObjectIdentifier.oid(ECNamedCurveTable.getOID(other).getId());
                name = other;
                return;
            }
        }
    }

    /**
     * @return the OID of the named curve, or null for explicitly given parameters
     */
    public byte[] getOid() {
        return oid;
    }

    /**
     * @return the field prime p
     */
    public BigInteger getPrime() {
        return prime;
    }

    /**
     * @return the order n of the base point
     */
    public BigInteger getOrder() {
        return order;
    }

    BigInteger getA() {
        return a;
    }

    BigInteger getB() {
        return b;
    }

    /**
     * @return the curve and base point for Bouncy Castle's EC arithmetic
     */
    ECDomainParameters toDomainParameters() {
        ECCurve curve = new ECCurve.Fp(prime, a, b, order, cofactor);
        return new ECDomainParameters(curve,
                curve.createPoint(basePoint.getPublicX(), basePoint.getPublicY()), order, cofactor);
    }

    @Override
    public String toString() {
        return null != name ? name : "EC curve over a " + prime.bitLength() + " bit field";
    }
}
