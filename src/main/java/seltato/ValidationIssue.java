/*
 * Records one validation finding: a numeric code, a fallback message, an optional value and a
 * severity taken from the error flag. Equality and hashing use only the code. getDescription
 * prefers a catalogue message found by the code.
 */
package seltato;

public class ValidationIssue {
    private int code;
    private String message;
    private String value;
    private int severity;

    public ValidationIssue(int code, String msg) {
        // Issues built without the error flag count as errors.
        this(code, msg, null, true);
    }

    public ValidationIssue(int code, String msg, String value) {
        this(code, msg, value, true);
    }

    public ValidationIssue(int code, String msg, boolean error) {
        this(code, msg, null, error);
    }

    public ValidationIssue(int code, String message, String value, boolean error) {
        this.code = code;
        this.message = message;
        this.value = value;
        // 2 = error, 1 = warning
        this.severity = error ? 2 : 1;
    }

    public boolean hasValue() {
        return value != null;
    }

    private final String severityName() {
        if (severity == 2) {
            return "error";
        } else if (severity == 1) {
            return "warning";
        } else {
            return "info";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (o instanceof ValidationIssue) {
            // Only the code is compared, matching hashCode, so issues with the same code but
            // different messages or values are duplicates in sets and maps.
            return ((ValidationIssue) o).code == code;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return code;
    }

    public String getDescription() {
        // Code 17 looks up key 20000017; with value "x" the result is that message plus ": x". The
        // fallback branch shows the severity name but not the value.
        if (Messages.hasMessage(20000000 + code)) {
            return Messages.getMessage(20000000 + code) + (hasValue() ? ": " + value : "");
        } else {
            return message + " (" + severityName() + ")";
        }
    }

    @Override
    public String toString() {
        if (value != null) {
            return "code=" + code + " msg=" + message + " value=" + value + " type=" + severity + " (" + severityName() + ")";
        } else {
            return "code=" + code + " msg=" + message + " type=" + severity + " (" + severityName() + ")";
        }
    }

}
