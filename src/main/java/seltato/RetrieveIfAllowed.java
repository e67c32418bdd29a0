/*
 * Holds a single boolean extension value. It is either built from a flag with a fixed identifier
 * and marked non-critical, or parsed from a decoded Asn1Boolean; format prints the flag.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Class containing the value of the X.509 extension RetrieveIfAllowed (OID = ObjectIdentifier.RETRIEVE_IF_ALLOWED)
 *
 */
public class RetrieveIfAllowed extends Extension {

    private boolean retrieveIfAllowed;

    public RetrieveIfAllowed(boolean retrieveIfAllowed) throws ParseException {

        this.retrieveIfAllowed = retrieveIfAllowed;

        extnId = new ObjectIdentifier(ObjectIdentifier.RETRIEVE_IF_ALLOWED);
        critical = false;
        // The flag is wrapped as an Asn1Boolean so that the encoded value and the field agree.
        value = new Asn1Boolean(retrieveIfAllowed);
    }

    public RetrieveIfAllowed(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException,
            IOException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        // The identifier, flag and value are already stored when a non-boolean value is rejected
        // with a ParseException at offset 0 that includes the value's text.
        if (!(value instanceof Asn1Boolean)) {
            throw new ParseException("id-isismtt-at-retrieveIfAllowed must be boolean, not " + value, 0);
        }
        this.retrieveIfAllowed = ((Asn1Boolean) value).getValue();
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {

        String subindent = indent + "    ";
        String subsubindent = indent + "        ";

        StringBuffer result = new StringBuffer();
        if (eliminateId) {
            result.append(indent);
        }
        // With indent "  " and true, the output is "true  }".
        result.append(this.retrieveIfAllowed);
        result.append(indent + "}");
        return result.toString();
    }
}
