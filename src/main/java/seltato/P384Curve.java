/*
 * Sets up the curve P-384 the same way: the field and curve constants go to EcCurveBase, then the
 * base point is attached, and getOid and toString identify the curve.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The NIST curve P-384 (secp384r1, FIPS 186-4).
 */
public final class P384Curve extends EcCurveBase {

    /** The OID 1.3.132.0.34. */
    static final byte[] OID = ObjectIdentifier.oid("1.3.132.0.34");

    /**
     * Creates the curve with its base point.
     */
    public P384Curve() throws ParseException {
        // Prime p, then a = p minus 3 (ending FC against FF), then b, group order n and cofactor
        // 1, all as FIPS 186-4 gives them for P-384.
        super(
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF", 16),
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC", 16),
                new BigInteger("B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF", 16),
                new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973", 16),
                BigInteger.ONE
        );
        // Base point coordinates x and y; they are set after super() because this cannot be used
        // inside the super call.
        super.setDomainParams(new EcDomainParams(this,
                new BigInteger("AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7", 16),
                new BigInteger("3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F", 16)
        ));
    }

    /**
     * Callers get the shared static array, so they must not change it.
     */
    @Override
    public byte[] getOid() { return OID; }

    @Override
    public String toString() { return "secp384r1"; }
}
