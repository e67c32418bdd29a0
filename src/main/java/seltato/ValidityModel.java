/*
 * Reads the first element of a SEQUENCE as the validity-model identifier, logs when it is not the
 * chain model, and prints that identifier.
 */
package seltato;

import java.text.ParseException;

/**
 * Class containing the value of the X.509 extension Validity Model
 *
 */
public class ValidityModel extends Extension {
    /** Model OID */
    private ObjectIdentifier modelOid;

    public ValidityModel(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        // The type is checked before the cast, so a wrong type gives a ParseException rather than
        // a ClassCastException.
        if (!(value instanceof AsnSequence)) {
            throw new ParseException("ValidityModel must be SEQUENCE, not " + value, 0);
        }
        
        // Only element 0 is read and later elements are ignored; an element that is not an
        // ObjectIdentifier throws ClassCastException.
        ObjectIdentifier element = (ObjectIdentifier) (((AsnSequence) value).getElement(0));
        modelOid = element;
        if (!element.matches(ObjectIdentifier.VALIDITY_MODEL_CHAIN)) {
            // A model other than chain is still accepted and is only logged at level 10.
            Logger.log("validity model not equal to chain." + element, 10);
        }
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
        result.append(modelOid);
        return result.toString();
    }
}
