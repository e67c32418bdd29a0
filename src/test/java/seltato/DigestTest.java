/*
 * Runs known-answer checks on the digest classes and on the HMAC and PBKDF2 built on them. The
 * first test looks up each OID through DigestFactory, checks the exact class returned, hashes
 * "abc" and compares the start of the hex digest. It also expects an unmapped OID to be refused
 * and looks up one algorithm URL. The second test checks fixed published values for HMAC and
 * PBKDF2.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Digests, HMAC and PBKDF2 with known answers; the digest OIDs map to the classes the callers use. */
class DigestTest {

    static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

    @Test
    void eachOidGivesItsClassAndKnownAnswer() throws Exception {
        // Each row holds the hex bytes given to the ObjectIdentifier constructor, the class
        // DigestFactory must return, and a leading part of the expected hex digest of "abc". Most
        // expectations are only prefixes, hence startsWith.
        Object[][] table = {
            { "2B0E03021A", Sha1Digest.class, "A9993E364706816ABA3E25717850C26C9CD0D89D" },
            { "608648016503040201", Sha256Digest2.class, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD" },
            { "608648016503040202", Sha256Digest.class, "CB00753F45A35E8BB5A03D699AC65007272C32AB0EDED163" },
            { "608648016503040203", Sha384Digest.class, "DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA2" },
            { "608648016503040204", Sha224WithRsa.class, "23097D223405D8228642A477BDA255B32AADBCE4BDA0B3F7" },
            { "608648016503040207", Sha1Hash.class, "E642824C3F8CF24AD09234EE7D3C766FC9A3A5168D0C94AD" },
            { "608648016503040208", Sha224Hash.class, "3A985DA74FE225B2045C172D6BD390BD855F086E3E9D525B" },
            { "608648016503040209", Sha256Hash.class, "EC01498288516FC926459F58E2C6AD8DF9B473CB0FC08C25" },
            { "60864801650304020A", Sha224WithEcdsa.class, "B751850B1A57168A5693CD924B6B096E08F621827444F70D" },
            { "2B24030201", DsaDigester.class, "8EB208F7E05D987A9B044A8E98C6B087F15A0BFC" },
            { "2A864886F70D0205", Md5Digest.class, "900150983CD24FB0D6963F7D28E17F72" },
            { "2A864886F70D0204", EcdsaSha1Alt.class, "A448017AAF21D8525FC10AE87AA6729D" },
        };
        for (Object[] row : table) {
            Digest d = DigestFactory.getDigest(new ObjectIdentifier(Hex.toBytes((String) row[0])));
            // Comparing Class objects demands exactly that class, not a subclass.
            assertEquals(row[1], d.getClass());
            d.update(ABC);
            // The expectations are in upper case, so Hex.toHex must produce upper-case digits. The
            // algorithm name serves as the failure message.
            assertTrue(Hex.toHex(d.digest()).startsWith((String) row[2]), d.getAlgorithmName());
        }
        // An OID without a mapping must raise SubjectException rather than return null.
        assertThrows(SubjectException.class, () -> DigestFactory.getDigest(new ObjectIdentifier(Hex.toBytes("2A864886F70D0202"))));
        // The lookup by algorithm URL must return this exact class.
        assertEquals(Sha384Digest.class, DigestFactory.getByAlgorithmUrl("http://www.w3.org/2001/04/xmlenc#sha512").getClass());
    }

    /**
     * compute takes the message first and the key second. deriveKeyPbkdf2 takes the HMAC,
     * password, salt, iteration count and output length in bytes. For the 25-byte output, SHA-1's
     * 20-byte blocks need a second block, cut after 5 bytes.
     */
    @Test
    void hmacAndPbkdf2KnownAnswers() {
        // The HMAC key is twenty bytes, each set to 0x0B.
        byte[] key = new byte[20];
        java.util.Arrays.fill(key, (byte) 0x0B);
        // RFC 4231 test case 1
        assertEquals("B0344C61D8DB38535CA8AFCEAF0BF12B881DC200C9833DA726E9376C2E32CFF7",
                Hex.toHex(new Hmac(new Sha256Digest2()).compute("Hi There".getBytes(StandardCharsets.US_ASCII), key)));
        // RFC 6070, c = 4096
        assertEquals("4B007901B765489ABEAD49D926F721D065A429C1", Hex.toHex(PbeKeyDerivation.deriveKeyPbkdf2(
                new Hmac(new Sha1Digest()), "password".getBytes(), "salt".getBytes(), 4096, 20)));
        // RFC 6070, dkLen 25 spans two blocks
        assertEquals("3D2EEC4FE41C849B80C8D83662C0E44A8B291A964CF2F07038", Hex.toHex(PbeKeyDerivation.deriveKeyPbkdf2(
                new Hmac(new Sha1Digest()), "passwordPASSWORDpassword".getBytes(),
                "saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25)));
    }
}
