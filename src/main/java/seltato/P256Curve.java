/*
 * Sets up the curve P-256: the constructor hands its field and curve constants to EcCurveBase,
 * then attaches the base point, and getOid and toString name the curve for encoding and display.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The NIST curve P-256 (secp256r1, FIPS 186-4).
 */
public final class P256Curve extends EcCurveBase {

    /** The OID 1.2.840.10045.3.1.7. */
    static final byte[] OID = ObjectIdentifier.oid("1.2.840.10045.3.1.7");

    /**
     * Creates the curve with its base point.
     */
    public P256Curve() throws ParseException {
        // The FIPS 186-4 prime p, coefficient a (p minus 3: it ends in FC where p ends in FF), b,
        // group order n and cofactor 1.
        super(
                new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16),
                new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16),
                new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16),
                new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16),
                BigInteger.ONE
        );
        // The base point follows super() because the curve itself, this, cannot be passed inside
        // the super call.
        super.setDomainParams(new EcDomainParams(this,
                new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16),
                new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
        ));
    }

    @Override
    public byte[] getOid() { return OID; }

    /**
     * The SEC 2 name of the curve.
     */
    @Override
    public String toString() { return "secp256r1"; }
}
