/*
 * Parses a policy-constraints value, a sequence of tagged integers, into two optional skip counts
 * and renders them as German sentences. The constructor walks the sequence once, filling
 * requireExplicitPolicy from tag 0 and inhibitPolicyMapping from tag 1. Format then writes one
 * sentence per field that was found, each followed by a newline and a deeper indent, and finally
 * trims that trailing separator.
 */
package seltato;

/**
 *  Policy-Einschränkungen für Zertifikate in dieser Zertifizierungsstellen-Kette.
 */
public class PolicyConstraintsExtension extends Extension
    {
    /**
     * Each stays null when its tag is absent, and format then leaves out its sentence.
     */
    private Asn1Integer2 requireExplicitPolicy = null;
    private Asn1Integer2 inhibitPolicyMapping = null;

    public PolicyConstraintsExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
        throws java.text.ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;

        AsnSequence val = (AsnSequence) value;

        Asn1Tagged component;
        int tagCode;

        for(int i = 0; i < val.elementCount(); i++)
            {
            // Every element must be tagged; a different object type fails with a
            // ClassCastException rather than a ParseException.
            component = (Asn1Tagged)val.getElement(i);
            tagCode = component.getTagNo();

            switch(tagCode)
                {
                case 0:
                        // If a tag appears twice, the later element overwrites the earlier one.
                        requireExplicitPolicy = (Asn1Integer2)component.getObject(2);
                    break;
                case 1:
                        inhibitPolicyMapping = (Asn1Integer2)component.getObject(2);
                    break;
                default:
                    // Any tag other than 0 or 1 aborts parsing, and the tag number is also given
                    // as the error offset.
                    throw new java.text.ParseException("unknown tag in polCnstr: " + tagCode, tagCode);
                }
            }
        }




  @Override
  public String format(String indent, boolean withOid)
        throws java.text.ParseException
        {
        StringBuffer buf = new StringBuffer();
        String indentLevel2 = indent + "    ";

        if(withOid) buf.append(indent);

        if(null != requireExplicitPolicy)
            {
            buf.append("Eine von ");
            int skipCerts = requireExplicitPolicy.getValue().intValue();
            // A count of 0 refers to this CA itself; for example 2 produces "der 2. folgenden".
            if (0 == skipCerts)
                {
                buf.append("dieser");
                }
            else
                {
                buf.append("der "+skipCerts+". folgenden");
                }
            buf.append(" CA festgelegte Richtlinie muss in allen nachfolgenden Zertifikaten der Kette enthalten sein.");
            buf.append('\n');
            buf.append(indentLevel2);
            }

        if(null != inhibitPolicyMapping)
            {
            buf.append("Das Ersetzen von Richtlinien durch gleichwertige ist in allen nachfolgenden Zertifikaten der Kette nicht erlaubt");
            int skipCerts = inhibitPolicyMapping.getValue().intValue();
            // For a count of 0 the sentence is printed without the bracketed starting point.
            if (0 != skipCerts)
              buf.append(" (beginnend mit dem "+skipCerts+". folgenden Zertifikat)");
            buf.append('\n');
            buf.append(indentLevel2);
            }

        // Cuts the newline and second-level indent written after the last sentence; with indent ""
        // that removes 5 characters. This only matches the output when at least one of the two
        // fields was written.
        buf.setLength(buf.length() - indentLevel2.length() - 1);

        return buf.toString();
        }

    }
