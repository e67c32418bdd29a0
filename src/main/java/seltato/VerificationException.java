package seltato;

import java.text.ParseException;

/**
 * A verification found a signature, hash or algorithm that is not acceptable, e.g. an algorithm
 * that is no longer suitable for signatures at the checked date. It is a {@link ParseException},
 * since verifications that declare only that exception pass it on.
 */
public class VerificationException extends ParseException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was not acceptable
     */
    public VerificationException(String message) {
        super(message, 0);
    }
}
