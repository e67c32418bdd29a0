/*
 * Holds an extension whose value is an octet-string key identifier, which it exposes and formats
 * inside braces.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Class containing the value of an X.509 extension holding a key identifier.
 *
 */
public class KeyIdentifierExtension extends Extension {
    private AsnOctetString keyIdentifier;

    public KeyIdentifierExtension(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        // The value must be an octet string, or the cast throws ClassCastException.
        keyIdentifier = (AsnOctetString) value;
    }

    public byte[] getKeyIdentifier() throws IOException {
        // Returns the result of encode() on the octet string, not of getContent().
        return keyIdentifier.encode();
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean indentFirst) throws ParseException {
        String subindent = indent + "    ";
        // Adds 16 spaces, the length of "keyIdentifier = ", so that continuation lines of the
        // value line up under its first line.
        String subsubindent = subindent + "                ";

        StringBuffer result = new StringBuffer();
        if (indentFirst) {
            result.append(indent);
        }
        result.append("{\n");
        result.append(subindent + "keyIdentifier = " + keyIdentifier.format(subsubindent, false) + '\n');
        result.append(indent + "}");
        return result.toString();
    }
}
