package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/** Runs openssl for the tests that make their keys, certificates and signatures with it. */
final class Openssl {

    /**
     * Runs openssl in a folder and fails the test unless it exits with 0.
     * @param errors whether what openssl writes to stderr comes with its output, else it is dropped
     * @return its output
     */
    static byte[] run(Path dir, boolean errors, String... args) throws Exception {
        // The command line is "openssl" followed by the arguments.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder b = new ProcessBuilder(cmd).directory(dir.toFile());
        Process p = (errors ? b.redirectErrorStream(true) : b.redirectError(ProcessBuilder.Redirect.DISCARD)).start();
        // All output is read before waitFor, so openssl cannot stall on a full pipe.
        byte[] out = p.getInputStream().readAllBytes();
        // On failure the message holds the command and what openssl wrote.
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + new String(out));
        return out;
    }

    /** Makes a CA (ca.pem, ca.key) and under it an RSA leaf (rsa.pem, rsa.key, serial 3) and a P-256 leaf (ec.pem, ec.key, serial 2). */
    static void caAndLeaves(Path dir) throws Exception {
        run(dir, true, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=Test CA", "-days", "2");
        run(dir, true, "req", "-nodes", "-keyout", "rsa.key", "-out", "rsa.csr", "-subj", "/CN=Leaf rsa", "-newkey", "rsa:2048");
        run(dir, true, "req", "-nodes", "-keyout", "ec.key", "-out", "ec.csr", "-subj", "/CN=Leaf ec", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256");
        for (String l : new String[] { "rsa", "ec" })
            run(dir, true, "x509", "-req", "-in", l + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "" + l.length(), "-days", "2", "-out", l + ".pem");
    }

    /** Reads the private key NAME.key ("rsa" or "ec"). */
    static PrivateKey key(Path dir, String name) throws Exception {
        // The algorithm comes from the name ("RSA" or "EC"); the key is turned into unencrypted
        // PKCS#8 DER as PKCS8EncodedKeySpec needs.
        return KeyFactory.getInstance(name.toUpperCase()).generatePrivate(new PKCS8EncodedKeySpec(run(dir, true, "pkcs8", "-topk8", "-nocrypt", "-in", name + ".key", "-outform", "DER")));
    }
}
