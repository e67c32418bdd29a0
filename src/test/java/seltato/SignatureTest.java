/*
 * Verifies signatures made with the openssl command line using the program's own verifiers, and
 * checks when algorithms stop being accepted. openssl runs in a fresh temporary folder with its
 * stderr dropped. hashOfDoc writes the file "doc" that the dgst commands sign and returns its
 * SHA-256, so it must run before any signing. Each verification test flips one bit to show that a
 * changed signature fails.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RSA (PKCS#1 v1.5, PSS) and ECDSA (P-256, brainpoolP256r1) signatures made by openssl; algorithm dates. */
class SignatureTest {

    @TempDir
    Path dir;

    byte[] openssl(String... args) throws Exception {
        return Openssl.run(dir, false, args);
    }

    byte[] hashOfDoc() throws Exception {
        Files.write(dir.resolve("doc"), "signed document".getBytes());
        Digest d = new Sha256Digest2();
        d.update(Files.readAllBytes(dir.resolve("doc")));
        return d.digest();
    }

    @Test
    void rsaPkcs1AndPss() throws Exception {
        byte[] hash = hashOfDoc();
        openssl("genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048", "-out", "k.pem");
        // openssl prints "Modulus=HEX", and substring(8) drops the 8-character prefix. 65537 is
        // the public exponent genpkey uses by default.
        String modulus = new String(openssl("rsa", "-in", "k.pem", "-noout", "-modulus")).trim().substring(8);
        RsaPublicKeyParams key = new RsaPublicKeyParams(new BigInteger(modulus, 16), BigInteger.valueOf(65537));
        ObjectIdentifier sha256 = new Sha256Digest2().getOid();

        byte[] sig = openssl("dgst", "-sha256", "-sign", "k.pem", "doc");
        // The third argument is the PSS salt length, with 0 meaning PKCS#1 v1.5. The OID from
        // Sha256Digest does not match the one in the signature, so verification with it fails.
        assertTrue(RsaSignatureVerifier.verify(sig, hash, 0, sha256, key));
        assertFalse(RsaSignatureVerifier.verify(sig, hash, 0, new Sha256Digest().getOid(), key));
        byte[] pss = openssl("dgst", "-sha256", "-sign", "k.pem", "-sigopt", "rsa_padding_mode:pss",
                "-sigopt", "rsa_pss_saltlen:32", "doc");
        // A salt length of 32 matches rsa_pss_saltlen:32 passed to openssl.
        assertTrue(RsaSignatureVerifier.verify(pss, hash, 32, sha256, key));
        sig[17] ^= 1;
        pss[17] ^= 1;
        assertFalse(RsaSignatureVerifier.verify(sig, hash, 0, sha256, key));
        assertFalse(RsaSignatureVerifier.verify(pss, hash, 32, sha256, key));
    }

    @Test
    void ecdsaOnNistAndBrainpoolCurves() throws Exception {
        byte[] hash = hashOfDoc();
        // Each pair is openssl's curve name and the hex content of that curve's OID, as given to
        // ObjectIdentifier.
        String[][] curves = { { "prime256v1", "2A8648CE3D030107" }, { "brainpoolP256r1", "2B2403030208010107" } };
        for (String[] c : curves) {
            openssl("ecparam", "-name", c[0], "-genkey", "-noout", "-out", "e.pem");
            byte[] spki = openssl("pkey", "-in", "e.pem", "-pubout", "-outform", "DER");
            EcCurveBase curve = EcCurveBase.fromParameters(new ObjectIdentifier(Hex.toBytes(c[1])));
            // A 256-bit public point in uncompressed form, 0x04 followed by X and Y, is 65 bytes,
            // and it ends the DER public key.
            EcDomainParams pub = new EcDomainParams(curve, Arrays.copyOfRange(spki, spki.length - 65, spki.length));
            byte[] sig = openssl("dgst", "-sha256", "-sign", "e.pem", "doc");
            EcdsaVerifier verifier = new EcdsaVerifier(curve);
            // openssl writes an ECDSA signature as a DER SEQUENCE of r and s, which DerCodec reads
            // back.
            assertTrue(verifier.verify((AsnSequence) DerCodec.readObjectFromBytes(sig), hash, pub), c[0]);
            sig[sig.length - 1] ^= 1;
            assertFalse(verifier.verify((AsnSequence) DerCodec.readObjectFromBytes(sig), hash, pub), c[0]);
        }
    }

    @Test
    void algorithmsPastTheirDateAreRefused() throws Exception {
        // a timestamp's message imprint, as TimeStampResponse2 checks it
        AsnSequence algorithm = new AsnSequence(true);
        algorithm.addElement(new Sha1Digest().getOid());
        algorithm.addElement(new Asn1Null());
        AsnSequence seq = new AsnSequence(true);
        seq.addElement(algorithm);
        seq.addElement(new AsnOctetString(new byte[20]));
        MessageImprint imprint = new MessageImprint(seq);
        // hashMessage hashes with the algorithm named in the imprint.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Hex.toHex(imprint.hashMessage("abc".getBytes())));
        Date in2010 = new Date(1262304000000L);
        Date in2020 = new Date(1590969600000L);
        // The check passes at the first time and throws at the second.
        imprint.verify(in2010, null, true, new Vector<TypedValue>());
        assertThrows(VerificationException.class, () -> imprint.verify(in2020, null, true, new Vector<TypedValue>()));
        // no check time: the signing time counts
        imprint.verify(null, in2010, true, null);

        // At the same check time a 2048-bit RSA key passes, while 1024 bits, given as the fourth
        // argument, is refused.
        new RsaSignatureVerifier().checkValidity(in2020, null, false, 2048, -1, false, null);
        assertThrows(VerificationException.class,
                () -> new RsaSignatureVerifier().checkValidity(in2020, null, false, 1024, -1, false, null));
    }
}
