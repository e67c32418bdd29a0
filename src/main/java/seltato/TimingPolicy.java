/*
 * Parses a SEQUENCE whose first element is a sequence of policy identifiers and whose remaining
 * elements are tagged items. Tag 0 holds the maximum offset and tag 1 the maximum delay, each
 * decoded into a TimeStamp. format prints the identifiers in a nested brace block, then whichever
 * of the two values is present.
 */
package seltato;

import java.text.ParseException;
import java.util.Vector;

/**
 * Class containing the value of the timing policy extension (OID = ObjectIdentifier.TIMING_POLICY).
 *
 */
public class TimingPolicy extends Extension {
    /**
     * Elements of the first inner sequence, kept in order without a type check and read back as
     * Asn1Object when formatting.
     */
    private Vector policyIds = new Vector();
    /**
     * Null when no tag 0 item is present; a repeated tag overwrites the earlier value.
     */
    private TimeStamp maxOffset;
    private TimeStamp maxDelay;

    public TimingPolicy(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        AsnSequence sequence = (AsnSequence) value;
        // Element 0 is always treated as the policy list, so the tagged items are read only from
        // index 1.
        AsnSequence temp = (AsnSequence) sequence.getElement(0);
        for (int i = 0; i < temp.elementCount(); i++) {
            policyIds.add(temp.getElement(i));
        }

        // For example, [policies, [1] delay] sets only maxDelay; a tag other than 0 or 1 aborts
        // the whole parse with a ParseException.
        for (int i = 1; i < sequence.elementCount(); i++) {
            Asn1Tagged tagged = (Asn1Tagged) sequence.getElement(i);
            int tag = tagged.getTagNo();
            switch (tag) {
                case 0:
                    maxOffset = new TimeStamp((AsnSequence) tagged.getObject());
                    break;
                case 1:
                    maxDelay = new TimeStamp((AsnSequence) tagged.getObject());
                    break;
                default:
                    throw new ParseException("unknown tag in timing policy: " + tag, 0);
            }
        }
    }

    @Override
    public ObjectIdentifier getExtnId() {
        // Returns a fresh identifier built from the constant rather than the stored extnId.
        return new ObjectIdentifier(ObjectIdentifier.TIMING_POLICY);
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
        result.append("{\n");
        result.append(subindent + "policy IDs\n" + subindent + "{\n");
        for (int i = 0; i < policyIds.size(); i++) {
            // Each identifier is formatted with eliminateId true at subsubindent, so it carries
            // its own eight extra spaces of indentation.
            result.append(((Asn1Object) policyIds.get(i)).format(subsubindent, true) + "\n");
        }
        result.append(subindent + "}\n");
        if (null != maxOffset) {
            result.append(subindent);
            result.append("max offset = ");
            // Formatted with eliminateId false, so the timestamp continues on the same line after
            // "max offset = ".
            result.append(maxOffset.format(subindent, false) + '\n');
        }
        if (null != maxDelay) {
            result.append(subindent);
            result.append("max delay = ");
            result.append(maxDelay.format(subindent, false) + '\n');
        }
        result.append(indent + "}");
        return result.toString();
    }
}
