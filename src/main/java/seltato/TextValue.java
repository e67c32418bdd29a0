package seltato;

import java.text.ParseException;

/**
 * Extension whose value is described by its text form.
 *
 */
public class TextValue extends Extension {

    private String text;

    public TextValue(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        this.text = value.toString();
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
        result.append(text);
        return result.toString();
    }
}
