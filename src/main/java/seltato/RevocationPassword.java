/*
 * Decodes an octet-string extension value as UTF-8 text and prints it on its own line.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Class containing the value of the X.509 extension RevocationPassword (OID = ObjectIdentifier.D_TRUST_CSM_REVOCATION_PASSWORD).
 *
 */
public class RevocationPassword extends Extension {

    private String password;

    @SuppressWarnings("javadoc")
    public RevocationPassword(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
        try {
            // The value must be an AsnOctetString; another type fails the cast with an uncaught
            // ClassCastException, while an IOException from getContent becomes a ParseException at
            // offset 0.
            password = new String(((AsnOctetString) value).getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ParseException("The D-Trust CSM revocation password could not be parsed: " + e.getMessage(), 0);
        }
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) {
        StringBuffer result = new StringBuffer();
        if (eliminateId) {
            result.append(indent);
        }
        // The password is followed by a newline.
        result.append(password + '\n');
        return result.toString();
    }
}
