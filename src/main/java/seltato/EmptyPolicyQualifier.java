/*
 * Stands for a policy qualifier without content: it keeps the given oid, criticality and value but
 * formats to nothing.
 */
package seltato;

/**
 * Wird verwendet, wenn keine Policy-Qualifier definiert wurden
 */
public class EmptyPolicyQualifier extends Extension
    {


    public EmptyPolicyQualifier(ObjectIdentifier oid, boolean critical, Asn1Object value)
        throws java.text.ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;
        }


    @Override
    public String format(String indent, boolean withOid)
        {
        // Always empty, whatever indent and withOid are, so callers print nothing for this
        // qualifier.
        return "";
        }

    }
