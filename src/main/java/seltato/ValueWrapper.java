/*
 * Wraps any ASN.1 value as an Extension. The wrapper uses either a fixed identifier and
 * non-critical flag, or the identifier and flag it is given. Formatting is passed straight to the
 * wrapped value.
 */
package seltato;

import java.text.ParseException;

/**
 * Extension that wraps an arbitrary ASN.1 value.
 *
 */
public class ValueWrapper extends Extension {

    public ValueWrapper(Asn1Object value) throws ParseException {
        extnId = new ObjectIdentifier(ObjectIdentifier.VALUE_WRAPPER);
        critical = false;
        this.value = value;
    }

    public ValueWrapper(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;
    }

    /**
     * Returns the stored value object itself.
     */
    public Asn1Object getWrappedValue() {
        return value;
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean eliminateId) throws ParseException {
        StringBuffer result = new StringBuffer();
        // indent and eliminateId are passed on unchanged, so the output is exactly the wrapped
        // value's own format.
        result.append(value.format(indent, eliminateId));
        return result.toString();
    }
}
