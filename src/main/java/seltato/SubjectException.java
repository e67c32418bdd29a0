package seltato;

import java.text.ParseException;

/**
 * An algorithm (hash or signature) is not supported.
 */
public class SubjectException extends ParseException {

    private static final long serialVersionUID = 1L;

    private final String subjectName;

    /**
     * @param message the error text
     * @param subjectName the name or OID of the unsupported algorithm
     */
    public SubjectException(String message, String subjectName) {
        super(message, 0);
        this.subjectName = subjectName;
    }

    /**
     * @return the name or OID of the unsupported algorithm
     */
    public String getSubjectName() {
        return subjectName;
    }
}
