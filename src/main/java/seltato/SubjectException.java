package seltato;

import java.text.ParseException;

/**
 * An algorithm (hash or signature) is not supported.
 */
public class SubjectException extends ParseException {

    private static final long serialVersionUID = 1L;

    private final String algorithmName;

    /**
     * @param message the error text
     * @param algorithmName the name or OID of the unsupported algorithm
     */
    public SubjectException(String message, String algorithmName) {
        super(message, 0);
        this.algorithmName = algorithmName;
    }

    /**
     * @return the name or OID of the unsupported algorithm
     */
    public String getSubjectName() {
        return algorithmName;
    }
}
