/*
 * Parses a private-key usage period, a sequence of tagged time values, into optional start and end
 * dates and prints them as a brace-delimited block. The constructor sets notBefore from tag 0 and
 * notAfter from tag 1; format lists whichever dates are present, one per line at an indent four
 * spaces deeper than the given one.
 */
package seltato;

import java.util.Date;

/**
 * Zeitraum in dem der Inhaber des Zertifikats seinen privaten Schlüssel
 * nutzen darf.
 */

public class PrivateKeyUsagePeriodExtension extends Extension
    {
    /**
     * Each stays null when its tag is absent, and format then omits its line.
     */
    private Date notBefore;
    private Date notAfter;

    public PrivateKeyUsagePeriodExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
        throws java.text.ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;
        

        AsnSequence sequence = (AsnSequence)value;


        int tagCode;
        Asn1Tagged tagged;
        AsnTime time;

        for(int i = 0; i < sequence.elementCount(); i++)
            {
            tagged = (Asn1Tagged)sequence.getElement(i);
            tagCode = tagged.getTagNo();
            // The time is decoded before the tag is checked, so an element with an unknown tag
            // must still read as a time before the tag error is raised.
            time = (AsnTime)tagged.getObject(24);

            switch(tagCode)
                {
                case 0:
                        notBefore = time.getTime();
                    break;

                case 1:
                        notAfter = time.getTime();
                    break;

                default:
                    // Unlike the policy-constraints parser, the error offset here is always 0.
                    throw new java.text.ParseException("Unknown tag in PrivKeyPeriod: " + tagCode, 0);
                }
            }
        }


    @Override
    public String format(String indent, boolean withOid) throws java.text.ParseException
        {
        StringBuffer buf = new StringBuffer();
        String indentLevel2 = indent + "    ";

        if(withOid) buf.append(indent);

        buf.append("{\n");

        if(notBefore != null)
            {
            buf.append(indentLevel2);
            buf.append("not before = ");
            // Printed through Date.toString, which uses the default time zone.
            buf.append(notBefore);
            buf.append('\n');
            }

        if(notAfter != null)
            {
            buf.append(indentLevel2);
            buf.append("not after = ");
            buf.append(notAfter);
            buf.append('\n');
            }

        // With no dates the result is just the braces; with indent "  ", withOid set and only
        // notBefore present it is "  {", an indented "not before" line, then "  }".
        buf.append(indent + "}");

        return buf.toString();
        }

    }
