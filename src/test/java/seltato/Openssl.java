package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

/** Runs openssl for the tests that make their keys, certificates and signatures with it. */
final class Openssl {

    /**
     * Runs openssl in a folder and fails the test unless it exits with 0.
     * @param errors whether what openssl writes to stderr comes with its output, else it is dropped
     * @return its output
     */
    static byte[] run(Path dir, boolean errors, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        ProcessBuilder b = new ProcessBuilder(cmd).directory(dir.toFile());
        Process p = (errors ? b.redirectErrorStream(true) : b.redirectError(ProcessBuilder.Redirect.DISCARD)).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + new String(out));
        return out;
    }
}
