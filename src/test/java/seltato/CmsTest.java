/*
 * Exercises CMS SignedData in both directions, with openssl as the other party. Each test runs in
 * a fresh temporary directory, where keys() writes the document and Openssl.caAndLeaves creates
 * the keys and certificates. sign() runs openssl cms -sign there with extra flags and reads back
 * s.der, which SignedDataParser2 then parses, verifies and reports attributes from. In the other
 * direction the parser builds a new signer info, the JDK's NONEwithRSA supplies the signature
 * value, and openssl cms -verify must accept the result.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CMS SignedData: openssl signatures verify, a built signature passes openssl, signed attributes decode. */
class CmsTest {

    static final byte[] DOC = "signed document".getBytes();

    @TempDir
    Path dir;

    byte[] openssl(String... args) throws Exception {
        // The flag passed to Openssl.run is true just when the first argument is "cms".
        return Openssl.run(dir, args[0].equals("cms"), args);
    }

    /** A CA and two leaves under it, RSA and P-256. */
    @BeforeEach
    void keys() throws Exception {
        Files.write(dir.resolve("doc"), DOC);
        Openssl.caAndLeaves(dir);
    }

    byte[] sign(String key, String... extra) throws Exception {
        // A fixed openssl cms -sign command: binary input, SHA-256, and signer certificate and key
        // named after the prefix, written as DER to s.der. Extra flags are appended after it by
        // concat.
        String[] cmd = { "cms", "-sign", "-binary", "-md", "sha256", "-in", "doc", "-signer", key + ".pem", "-inkey", key + ".key", "-outform", "DER", "-out", "s.der" };
        openssl(concat(cmd, extra));
        return Files.readAllBytes(dir.resolve("s.der"));
    }

    /**
     * Returns a new array holding all of a followed by all of b; neither input is changed.
     */
    static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The expected digest comes from the library's own Sha256Digest2.
     */
    static byte[] sha256(byte[] b) {
        Digest d = new Sha256Digest2();
        d.update(b);
        return d.digest();
    }

    /**
     * Compares part against every window of in and returns the first start index. It returns -1 if
     * part is absent or longer than in; an empty part matches at 0.
     */
    static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part))
                return i;
        return -1;
    }

    @Test
    void opensslSignaturesVerify() throws Exception {
        // Each row is a key prefix followed by the extra sign flags. Only the PSS row has more
        // than two entries, which the s.length > 2 check relies on.
        String[][] signers = { { "rsa", "-nodetach" }, { "rsa", "-nodetach", "-keyopt", "rsa_padding_mode:pss" }, { "ec", "-nodetach" } };
        for (String[] s : signers) {
            byte[] der = sign(s[0], Arrays.copyOfRange(s, 1, s.length));
            SignedDataParser2 p = new SignedDataParser2(der);
            assertEquals(1, p.getSignerInfoCount());
            assertEquals(s.length > 2, p.getSignerInfo(0).getSignatureAlgorithm().getAlgorithm().matches(ObjectIdentifier.RSASSA_PSS));
            X509CertImpl cert = new X509CertImpl(openssl("x509", "-in", s[0] + ".pem", "-outform", "DER"));
            // The certificate embedded in the signature must equal the DER form of the signer's
            // pem file.
            assertArrayEquals(cert.getEncoded(), p.getCertificate(0).getEncoded());
            // The signing time must lie within a minute of now, since openssl stamps it while the
            // test runs.
            assertTrue(Math.abs(p.getSigningTime(0).getTime() - System.currentTimeMillis()) < 60000);
            assertArrayEquals(sha256(DOC), p.getMessageDigest(0));
            // With -nodetach the document is embedded, and getContentDigest is compared with the
            // document bytes themselves, not with a hash.
            assertArrayEquals(DOC, p.getContentDigest());
            Vector<TypedValue> v = new Vector<TypedValue>();
            assertTrue(p.verifySignatureAt(0, null, new Date(), false, v), String.join(" ", s));

            // Flips the low bit of the first embedded copy of the document. Verification must then
            // fail, because the content no longer matches the signed message digest.
            der[indexOf(der, DOC)] ^= 1;
            assertFalse(new SignedDataParser2(der).verifySignatureAt(0, null, new Date(), false, v), String.join(" ", s));
        }
    }

    @Test
    void detachedAndCertificateFromOutside() throws Exception {
        // With -nocerts the signer certificate is left out, and without -nodetach no content is
        // embedded.
        SignedDataParser2 p = new SignedDataParser2(sign("rsa", "-nocerts"));
        assertFalse(p.hasContent());
        Vector<TypedValue> v = new Vector<TypedValue>();
        // the signer's certificate is not in the signature: no verification without it
        ParseException e = assertThrows(ParseException.class, () -> p.verifySignature(0, DOC, null, null, null, new Date(), false, v));
        assertTrue(e.getMessage().contains("cert missing"));
        // After the certificate, converted from rsa.pem, is added from outside, the same call must
        // succeed.
        p.addCertificate(new X509CertImpl(openssl("x509", "-in", "rsa.pem", "-outform", "DER")));
        assertTrue(p.verifySignature(0, DOC, null, null, null, new Date(), false, v));
        // Other content against the same signature must yield false rather than an exception.
        assertFalse(p.verifySignature(0, "other document".getBytes(), null, null, null, new Date(), false, v));
    }

    @Test
    void builtSignaturePassesOpenssl() throws Exception {
        X509CertImpl cert = new X509CertImpl(openssl("x509", "-in", "rsa.pem", "-outform", "DER"));
        Digest sha256 = new Sha256Digest2();
        // Built from the content rather than parsed from an encoding, so a new signature can be
        // assembled.
        SignedDataParser2 p = new SignedDataParser2(DOC, null);
        // The signature algorithm chosen for the RSA certificate is checked by its dotted form.
        SignerInfo si = p.buildSignerInfo(true, null, sha256, false, cert, new Date(), null, null, null);
        assertEquals("1.2.840.113549.1.1.11", si.getSignatureAlgorithm().getAlgorithm().toString());

        // NONEwithRSA pads the bytes it is given but neither hashes them nor wraps them, so the
        // DigestInfo encoding is done here by Pkcs1.encodeDigestInfo.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(Openssl.key(dir, "rsa"));
        rsa.update(Pkcs1.encodeDigestInfo(si.getEncryptedDigest(), sha256));
        p.applySignature(si, rsa.sign(), false);
        Files.write(dir.resolve("out.der"), p.getEncoded());

        // openssl must verify against the test CA and write the embedded content to out.txt, which
        // must equal the document.
        String result = new String(openssl("cms", "-verify", "-inform", "DER", "-in", "out.der", "-CAfile", "ca.pem", "-out", "out.txt"));
        assertTrue(result.contains("Verification successful"), result);
        assertArrayEquals(DOC, Files.readAllBytes(dir.resolve("out.txt")));
        String print = new String(openssl("cms", "-cmsout", "-print", "-inform", "DER", "-in", "out.der"));
        // The printed structure must show both the signingTime and signingCertificateV2 attributes
        // of the built signer info.
        assertTrue(print.contains("signingTime") && print.contains("signingCertificateV2"), print);

        // Re-parsing the finished encoding checks that the library's own verification also accepts
        // it.
        assertTrue(new SignedDataParser2(p.getEncoded()).verifySignatureAt(0, null, new Date(), false, new Vector<TypedValue>()));
    }

    @Test
    void signedAttributesDecodeToTypes() throws Exception {
        // -cades makes openssl add an ESS signing-certificate attribute next to the usual signed
        // attributes.
        byte[] der = sign("ec", "-nodetach", "-cades");
        SignedAttributes sa = new SignedDataParser2(der).getSignerInfo(0).getSignedAttributes();
        String print = new String(openssl("cms", "-cmsout", "-print", "-inform", "DER", "-in", "s.der"));
        // Captures month, day, time, year and zone from openssl's UTCTIME line. Runs of spaces are
        // collapsed to one before parsing with a US-locale pattern.
        Matcher m = Pattern.compile("UTCTIME:(\\w+ +\\d+ [\\d:]+ \\d+ GMT)").matcher(print);
        assertTrue(m.find(), print);
        Date opensslTime = new SimpleDateFormat("MMM d HH:mm:ss yyyy z", Locale.US).parse(m.group(1).replaceAll(" +", " "));
        byte[] certDer = openssl("x509", "-in", "ec.pem", "-outform", "DER");

        // Counts only the four attribute types the test knows and skips any other; the count must
        // come to 4.
        int found = 0;
        for (int i = 0; i < sa.size(); i++) {
            Asn1Wrapper a = sa.get(i);
            if (a instanceof ContentTypeAttribute) {
                assertTrue(((ContentTypeAttribute) a).getContentType().matches(ObjectIdentifier.DATA));
                found++;
            } else if (a instanceof SigningTimeAttribute) {
                assertEquals(opensslTime, ((SigningTimeAttribute) a).getSigningTime());
                found++;
            } else if (a instanceof MessageDigestAttribute) {
                assertArrayEquals(sha256(DOC), ((MessageDigestAttribute) a).getMessageDigest());
                found++;
            } else if (a instanceof EssSigningCertificate) {
                // The first certificate hash must be the SHA-256 of the signer certificate's DER
                // encoding, and the hash algorithm is checked by its dotted form.
                assertArrayEquals(sha256(certDer), ((EssSigningCertificate) a).getCertHashes()[0]);
                assertEquals("2.16.840.1.101.3.4.2.1", ((EssSigningCertificate) a).getHashAlgorithms()[0].toString());
                found++;
            }
        }
        assertEquals(4, found);
    }
}
