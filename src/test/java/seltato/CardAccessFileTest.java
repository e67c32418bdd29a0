/*
 * Builds EF.CardAccess SecurityInfos with Bouncy Castle and checks what CardAccessFile takes from
 * them. cardAccess assembles the set from info and brainpool, picking the PACE curve and whether
 * the id-TA entry is present, and the test reads the PACE, alternative PACE and chip
 * authentication parameters back.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.junit.jupiter.api.Test;

/** EF.CardAccess (BSI TR-03110 SecurityInfos) as a card with PACE on brainpoolP256r1 holds it. */
class CardAccessFileTest {

    /**
     * Prefixes the protocol OID to the given fields; the protocol string is the tail of the OID
     * under 0.4.0.127.0.7.2.2.
     */
    static DERSequence info(String protocol, ASN1Encodable... fields) {
        ASN1Encodable[] all = new ASN1Encodable[fields.length + 1];
        all[0] = new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2." + protocol);
        System.arraycopy(fields, 0, all, 1, fields.length);
        return new DERSequence(all);
    }

    /** The EC public key algorithm on the Brainpool curve with the last OID arc given (7: P256r1, 11: P384r1). */
    static DERSequence brainpool(String curve) {
        // The first OID is the EC public key algorithm; the second is the curve's OID.
        return new DERSequence(new ASN1Encodable[] {
            new ASN1ObjectIdentifier("1.2.840.10045.2.1"), new ASN1ObjectIdentifier("1.3.36.3.3.2.8.1.1." + curve) });
    }

    /**
     * The set always holds PACE domain parameters on the given curve with id 13, a PACE info entry
     * of version 1, chip authentication with version 2 and key id 1, and chip authentication
     * domain parameters on brainpoolP256r1. An id-TA entry of version 2 is added only if withTa.
     */
    static byte[] cardAccess(boolean withTa, String paceCurve) throws Exception {
        DERSequence brainpoolP256r1 = brainpool("7"), paceParams = brainpool(paceCurve);
        ASN1Integer one = new ASN1Integer(1), two = new ASN1Integer(2);
        DERSequence pace = info("4.2", paceParams, new ASN1Integer(13));
        DERSequence paceInfo = info("4.2.2", one, new ASN1Integer(13));
        DERSequence ta = info("2", two);
        DERSequence ca = info("3.2.2", two, one);
        DERSequence caDomain = info("3.2", brainpoolP256r1, one);
        return new DERSet(withTa ? new ASN1Encodable[] { pace, paceInfo, ta, ca, caDomain }
            : new ASN1Encodable[] { pace, paceInfo, ca, caDomain }).getEncoded();
    }

    @Test
    void readsTheDomainParameters() throws Exception {
        CardAccessFile file = new CardAccessFile(cardAccess(true, "7"));
        assertEquals("brainpoolP256r1", file.getPaceParams().toString());
        assertEquals("brainpoolP256t1", file.getPaceParamsAlt().toString());
        // The alternative parameters must have the same group order as the main ones.
        assertEquals(file.getPaceParams().getOrder(), file.getPaceParamsAlt().getOrder());
        assertEquals("brainpoolP256r1", file.getChipAuthParams().toString());
        // brainpoolP384r1 has a class of its own: its t1 variant is named as such
        CardAccessFile p384 = new CardAccessFile(cardAccess(true, "11"));
        assertEquals("brainpoolP384r1", p384.getPaceParams().toString());
        assertEquals("brainpoolP384t1", p384.getPaceParamsAlt().toString());
        // Arc 12, one past P384r1's 11, is the OID the alternative P384 parameters must carry.
        assertArrayEquals(ObjectIdentifier.oid("1.3.36.3.3.2.8.1.1.12"), p384.getPaceParamsAlt().getOid());
        // Without the id-TA entry the constructor must reject the file with this exact message.
        ParseException e = assertThrows(ParseException.class, () -> new CardAccessFile(cardAccess(false, "7")));
        assertEquals("id-TA missing in EF.CardAccess", e.getMessage());
    }
}
