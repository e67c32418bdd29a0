package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PKCS#12 soft keys and CMS EnvelopedData against openssl. */
class EnvelopeTest {

    @TempDir
    Path dir;

    byte[] openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + new String(out));
        return out;
    }

    byte[] read(String name) throws Exception {
        return Files.readAllBytes(dir.resolve(name));
    }

    /** A CA and an RSA and a P-256 leaf under it. */
    @BeforeEach
    void keys() throws Exception {
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=Test CA", "-days", "2");
        openssl("req", "-nodes", "-keyout", "rsa.key", "-out", "rsa.csr", "-subj", "/CN=Leaf rsa", "-newkey", "rsa:2048");
        openssl("req", "-nodes", "-keyout", "ec.key", "-out", "ec.csr", "-subj", "/CN=Leaf ec", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256");
        for (String l : new String[] { "rsa", "ec" })
            openssl("x509", "-req", "-in", l + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "9", "-days", "2", "-out", l + ".pem");
    }

    @Test
    void pkcs12OpensWithPassword() throws Exception {
        for (String key : new String[] { "rsa", "ec" }) {
            X509CertImpl leaf = new X509CertImpl(openssl("x509", "-in", key + ".pem", "-outform", "DER"));
            for (String[] o : new String[][] { { "-legacy", "-nomaciter" }, { "-macalg", "sha256" } }) {
                openssl("pkcs12", "-export", o[0], o[1], "-in", key + ".pem", "-inkey", key + ".key",
                        "-certfile", "ca.pem", "-passout", "pass:t\u00e4st", "-out", "k.p12");
                Pkcs12Store store = new Pkcs12Store(new ByteArrayInputStream(read("k.p12")), "t\u00e4st");
                assertEquals(leaf.getSubject(), store.getKeyCerts()[0].getSubject(), key + o[0]);
                assertEquals(2, store.getKeyCerts().length);
                assertTrue(store.getKeyEntry().matchesCertificate(leaf));
                assertFalse(store.getKeyEntry().matchesCertificate(store.getKeyCerts()[1]));
            }
        }
        ParseException e = assertThrows(ParseException.class, () -> new Pkcs12Store(new ByteArrayInputStream(read("k.p12")), "wrong"));
        assertTrue(e.getMessage().startsWith("PKCS#12 MAC found"), e.getMessage());
    }
}
