/*
 * Checks CMS EnvelopedData in both directions, and PKCS#12 reading, against openssl. Each test
 * runs in a fresh temporary directory holding the document and the keys from Openssl.caAndLeaves.
 * EncryptionUtil.encrypt wraps one content key for an RSA and an EC certificate, and openssl cms
 * -decrypt must recover the document with either key. In the other direction the parsed envelope
 * hands out each recipient's wrapped key or key-agreement point. The test performs the RSA or ECDH
 * step with the JDK, and the envelope derives the content key and decrypts. Pkcs12Store must open
 * files exported by openssl under two option sets with a non-ASCII password.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#12 soft keys and CMS EnvelopedData against openssl. */
class EnvelopeTest {

    static final byte[] DOC = "enveloped document".getBytes();

    @TempDir
    Path dir;

    byte[] openssl(String... args) throws Exception {
        return Openssl.run(dir, true, args);
    }

    byte[] read(String name) throws Exception {
        return Files.readAllBytes(dir.resolve(name));
    }

    /** A CA and an RSA and a P-256 leaf under it. */
    @BeforeEach
    void keys() throws Exception {
        Openssl.caAndLeaves(dir);
        Files.write(dir.resolve("doc"), DOC);
    }

    @Test
    void encryptForCertificatesOpensslDecrypts() throws Exception {
        byte[] rsa = openssl("x509", "-in", "rsa.pem", "-outform", "DER");
        byte[] ec = openssl("x509", "-in", "ec.pem", "-outform", "DER");
        // The last argument of encrypt selects the cipher. Case 0 runs without a Random and the
        // others with one.
        for (int cipher : new int[] { 0, 3, 4, 5 }) {
            // Both certificates are recipients of one envelope, so each key alone must open it.
            Files.write(dir.resolve("e.der"), EncryptionUtil.encrypt(DOC, new byte[][] { rsa, ec }, cipher == 0 ? null : new Random(), cipher));
            for (String k : new String[] { "rsa", "ec" })
                assertArrayEquals(DOC, openssl("cms", "-decrypt", "-inform", "DER", "-in", "e.der", "-recip", k + ".pem", "-inkey", k + ".key"), k + cipher);
        }
        // Cipher 1 must fail with SecException, even for a single RSA recipient.
        assertThrows(SecException.class, () -> EncryptionUtil.encrypt(DOC, new byte[][] { rsa }, null, 1));
    }

    @Test
    void opensslEnvelopeDecryptsWithRsaAndEcdhKeys() throws Exception {
        openssl("cms", "-encrypt", "-aes256", "-outform", "DER", "-in", "doc", "-out", "e.der", "rsa.pem", "ec.pem");
        // The DER is read as a ContentInfo, whose decoded content is cast to EncryptedData.
        EncryptedData env = (EncryptedData) new ContentInfo((AsnSequence) DerCodec.readObjectFromBytes(read("e.der"))).getDecodedContent();
        assertEquals(2, env.getRecipientCount());
        assertEquals("Test CA", env.getRecipientIssuer(0).getCommonName());
        // The recipient whose certificate serial is 3 is the RSA one, confirmed by it having no
        // key-agreement data. r is its index and 1 - r is the EC recipient's.
        int r = env.getRecipientSerialNumber(0).intValue() == 3 ? 0 : 1;
        assertNull(env.getKeyAgreementData(r));
        // NoPadding returns the whole decrypted RSA block, padding included, and that block goes
        // to decryptContent unchanged.
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, Openssl.key(dir, "rsa"));
        assertArrayEquals(DOC, env.decryptContent(rsa.doFinal(env.getEncryptedKey(r))));

        byte[] point = env.getKeyAgreementData(1 - r);
        ECPrivateKey ec = (ECPrivateKey) Openssl.key(dir, "ec");
        // The point is read as 65 bytes: byte 0 is skipped, bytes 1 to 32 are x and bytes 33 to 64
        // are y, each unsigned.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(ec);
        // The JDK computes the ECDH shared secret from the leaf's private key and the point taken
        // from the envelope. deriveContentKey turns that secret into the content key.
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ec.getParams())), true);
        assertArrayEquals(DOC, env.decryptContent(env.deriveContentKey(1 - r, ka.generateSecret())));
        // A 32-byte secret that is not the agreed one must make derivation fail with IOException
        // rather than yield a wrong key.
        byte[] wrong = new byte[32];
        assertThrows(IOException.class, () -> env.deriveContentKey(1 - r, wrong));
    }

    @Test
    void pkcs12OpensWithPassword() throws Exception {
        for (String key : new String[] { "rsa", "ec" }) {
            X509CertImpl leaf = new X509CertImpl(openssl("x509", "-in", key + ".pem", "-outform", "DER"));
            // Two export option sets are used: -legacy with -nomaciter, and a SHA-256 MAC. Each
            // writes k.p12 under a password with a non-ASCII letter.
            for (String[] o : new String[][] { { "-legacy", "-nomaciter" }, { "-macalg", "sha256" } }) {
                openssl("pkcs12", "-export", o[0], o[1], "-in", key + ".pem", "-inkey", key + ".key",
                        "-certfile", "ca.pem", "-passout", "pass:t\u00e4st", "-out", "k.p12");
                Pkcs12Store store = new Pkcs12Store(new ByteArrayInputStream(read("k.p12")), "t\u00e4st");
                assertEquals(leaf.getSubject(), store.getKeyCerts()[0].getSubject(), key + o[0]);
                // The store holds two certificates, the leaf and the CA from -certfile, with the
                // leaf first.
                assertEquals(2, store.getKeyCerts().length);
                assertTrue(store.getKeyEntry().matchesCertificate(leaf));
                // matchesCertificate must reject the CA certificate, so a match ties the key to
                // its own leaf only.
                assertFalse(store.getKeyEntry().matchesCertificate(store.getKeyCerts()[1]));
            }
        }
        // k.p12 is now the last file written, the EC key with the SHA-256 MAC. A wrong password
        // must fail at the MAC check with the given message.
        ParseException e = assertThrows(ParseException.class, () -> new Pkcs12Store(new ByteArrayInputStream(read("k.p12")), "wrong"));
        assertTrue(e.getMessage().startsWith("PKCS#12 MAC found"), e.getMessage());
    }
}
