package seltato;

import java.text.ParseException;

/**
 * Default class containing the value of a statement without formatted output.
 *
 */
public class DefaultStatement extends Extension {

    public DefaultStatement(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {
        StringBuffer result = new StringBuffer();
        if (eliminateId) {
            result.append(indent);
        }
        
        result.append(value.toString());
        return result.toString();
    }
}
