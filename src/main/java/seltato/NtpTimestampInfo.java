/*
 * Parses the NTP timestamp info extension into four time stamps and an optional list of leap
 * events, then prints them as a nested block.
 */
package seltato;

import java.text.ParseException;
import java.util.Vector;

/**
 * Class containing the value of the NTP timestamp info extension (OID = ObjectIdentifier.NTP_TIMESTAMP_INFO)
 *
 */
public class NtpTimestampInfo extends Extension {
    private TimeStamp ntpTime;
    private TimeStamp offset;
    private TimeStamp delay;
    private TimeStamp expiration;
    private Vector leapEvents = new Vector();

    public NtpTimestampInfo(ObjectIdentifier objectId, boolean critical, Asn1Object value) throws ParseException {
        this.extnId = objectId;
        this.critical = critical;
        this.value = value;

        // Positions are fixed: elements 0 to 3 must each be a sequence holding a time stamp, in
        // the order time, offset, delay, expiration.
        AsnSequence sequence = (AsnSequence) value;
        ntpTime = new TimeStamp((AsnSequence) sequence.getElement(0));
        offset = new TimeStamp((AsnSequence) sequence.getElement(1));
        delay = new TimeStamp((AsnSequence) sequence.getElement(2));
        expiration = new TimeStamp((AsnSequence) sequence.getElement(3));

        // A fifth element is optional; when present it is a sequence whose elements are each kept
        // as one leap event.
        if (sequence.elementCount() > 4) {
            AsnSequence events = (AsnSequence) sequence.getElement(4);
            for (int i = 0; i < events.elementCount(); i++) {
                leapEvents.add(events.getElement(i));
            }
        }
    }

    /**
     * Ignores the stored extnId and builds a fresh identifier for the NTP timestamp info OID on
     * every call.
     */
    @Override
    public ObjectIdentifier getExtnId() {
        return new ObjectIdentifier(ObjectIdentifier.NTP_TIMESTAMP_INFO);
    }

    /**
     * Return a description of the value.
     */
    @Override
    public String format(String indent, boolean indentFirst) throws ParseException {
        String subindent = indent + "    ";
        StringBuffer result = new StringBuffer();
        if (indentFirst) {
            result.append(indent);
        }
        result.append("{\n");
        result.append(subindent);
        result.append("NTP time = ");
        result.append(ntpTime.format(subindent, false) + '\n');
        result.append(subindent);
        result.append("offset = ");
        result.append(offset.format(subindent, false) + '\n');
        result.append(subindent);
        result.append("delay = ");
        result.append(delay.format(subindent, false) + '\n');
        result.append(subindent);
        result.append("expiration = ");
        result.append(expiration.format(subindent, false) + '\n');
        // The leap-event block is printed only when at least one event was parsed, so an empty
        // list prints no empty braces.
        if (leapEvents.size() > 0) {
            result.append(subindent + "leap events\n" + subindent + "{\n");
            for (int i = 0; i < leapEvents.size(); i++) {
                result.append(((Asn1Object) leapEvents.get(i)).format(subindent, true) + "\n");
            }
            result.append(subindent + "}\n");
        }
        result.append(indent + "}");
        return result.toString();
    }
}
