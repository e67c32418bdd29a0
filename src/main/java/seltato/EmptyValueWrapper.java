/*
 * Holds an ASN.1 value as an extension with an id and a criticality flag. The no-argument
 * constructor builds a non-critical one holding an ASN.1 NULL. Formatting is left to the wrapped
 * value.
 */
package seltato;

import java.text.ParseException;

/**
 * Extension that wraps a value, by default an ASN.1 NULL.
 *
 */
public class EmptyValueWrapper extends Extension {

    public EmptyValueWrapper() throws ParseException {
        extnId = new ObjectIdentifier(ObjectIdentifier.EMPTY_VALUE_WRAPPER);
        critical = false;
        value = new Asn1Null();
    }

    public EmptyValueWrapper(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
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
        // The indent and eliminateId are passed through unchanged, so the wrapped value decides
        // whether to prefix the indent. Nothing is added around its text.
        result.append(value.format(indent, eliminateId));
        return result.toString();
    }
}
