/*
 * Keeps the URI of a policy qualifier as a string taken from its parsed value. The constructor
 * stores the oid, criticality and value and converts the value once; format returns only that
 * string, preceded by the indent when withOid is set.
 */
package seltato;

/**
 * URI der CPS des CA.
 */
public class UriPolicyQualifier extends Extension
    {
    private String uri;

    public UriPolicyQualifier(ObjectIdentifier oid, boolean critical, Asn1Object value)
        throws java.text.ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;
        

        // Value must not be null, since toString is called on it here.
        this.uri = value.toString();
        }


    @Override
    public ObjectIdentifier getExtnId()
        {
        // Always returns the fixed URI-qualifier identifier, not the oid that was passed in.
        return new ObjectIdentifier(ObjectIdentifier.POLICY_QUALIFIER_URI);
        }


    @Override
    public String format(String indent, boolean withOid)
        throws java.text.ParseException
        {
        StringBuffer buf = new StringBuffer();
        if(withOid) buf.append(indent);

        buf.append(uri);

        return buf.toString();
        }
    
    }
