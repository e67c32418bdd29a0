package seltato;

import java.text.ParseException;

/**
 * Default class containing the value of an X.509 extension without internal status.
 *
 */
public class GenericExtension extends Extension {

    public GenericExtension(ObjectIdentifier objectId, boolean critical, Asn1Object value, byte[] encodedValue) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
        this.encodedValue = encodedValue;
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean indentFirst) throws ParseException {
        // Prefers the decoded value, falls back to hex of the raw encoding, and throws rather than
        // return empty output when neither is set.
        if (value != null) {
            return value.format(indent, indentFirst);
        }

        if (encodedValue != null) {
            return Hex.toHexString(encodedValue);
        }

        throw new IllegalStateException("No value is set for the cert extension " + extnId.toString());
    }
}
