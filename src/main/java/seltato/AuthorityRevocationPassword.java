/*
 * Wraps the authority revocation password extension and decodes its octet-string value as UTF-8
 * text for display.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Class containing the value of the X.509 extension AuthorityRevocationPassword
 * (OID = ObjectIdentifier.D_TRUST_CSM_AUTHORITY_REVOCATION_PASSWORD).
 *
 */
public class AuthorityRevocationPassword extends Extension {
    /** The password for revocation by the authority */
    private String password;

    @SuppressWarnings("javadoc")
    public AuthorityRevocationPassword(ObjectIdentifier objectId, boolean critical, Asn1Object value)
            throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
        try {
            // A value that is not an octet string fails with ClassCastException, and an
            // IOException from reading the content becomes a ParseException at offset 0.
            password = new String(((AsnOctetString) value).getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ParseException("The D-Trust CSM authority revocation password could not be parsed: "
                    + e.getMessage(), 0);
        }
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean indentFirst) {
        StringBuffer result = new StringBuffer();
        if (indentFirst) {
            result.append(indent);
        }
        // Prints only the bare password and a newline, with no braces or label.
        result.append(password + '\n');
        return result.toString();
    }
}
