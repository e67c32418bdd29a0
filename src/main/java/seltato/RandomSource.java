package seltato;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A secure random generator that mixes a further source, e.g. the random generator of a smart
 * card, into the JDK's: each output is the JDK's random bytes XOR the source's.
 */
public class RandomSource extends SecureRandom {

    private static final long serialVersionUID = 1L;

    private final Random source;

    /**
     * @param source the random generator to mix in
     * @throws SecException if the source does not deliver random bytes
     */
    public RandomSource(Random source) throws SecException {
        this.source = source;
        try {
            source.nextBytes(new byte[8]);
        } catch (RuntimeException | Error e) {
            throw new SecException(e.toString());
        }
    }

    @Override
    public void nextBytes(byte[] bytes) {
        super.nextBytes(bytes);
        byte[] mix = new byte[bytes.length];
        source.nextBytes(mix);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= mix[i];
        }
    }
}
