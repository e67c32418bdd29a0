/*
 * Keeps an organization policy qualifier as plain text taken from its parsed value. The
 * constructor stores the oid, criticality and value and converts the value to a string once;
 * format then returns only that string, preceded by the indent when withOid is set.
 */
package seltato;

/**
 * Organisation des CA der diese CPS festgelegt hat.
 */
public class OrganizationPolicyQualifier extends Extension
    {
    private String organization;

    public OrganizationPolicyQualifier(ObjectIdentifier oid, boolean critical, Asn1Object value)
        throws java.text.ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;
        

        // Value must not be null, since toString is called on it here.
        this.organization = value.toString();
        }


    @Override
    public ObjectIdentifier getExtnId()
        {
        // Always returns the fixed organization-qualifier identifier, not the oid that was passed
        // to the constructor.
        return new ObjectIdentifier(ObjectIdentifier.POLICY_QUALIFIER_ORGANIZATION);
        }


    @Override
    public String format(String indent, boolean withOid)
        throws java.text.ParseException
        {
        StringBuffer buf = new StringBuffer();
        if(withOid) buf.append(indent);

        buf.append(organization);

        return buf.toString();
        }
    
    }
