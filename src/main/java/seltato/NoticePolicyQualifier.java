/*
 * Holds a policy-qualifier notice, captured as the string form of its value at construction, and
 * renders it back as that text.
 */
package seltato;

/**
 * Mitteilung des CA der diese CPS festgelegt hat.
 */
public class NoticePolicyQualifier extends Extension
    {
    private String notice;


    public NoticePolicyQualifier(ObjectIdentifier oid, boolean critical, Asn1Object value)
        throws java.text.ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;
        

        // value must be non-null here; format uses this captured string rather than reading value
        // again.
        this.notice = value.toString();
        }


    @Override
    public ObjectIdentifier getExtnId()
        {
        // Always the notice-qualifier OID, whatever oid the constructor received.
        return new ObjectIdentifier(ObjectIdentifier.POLICY_QUALIFIER_NOTICE);
        }


    @Override
    public String format(String indent, boolean indentFirst)
        throws java.text.ParseException
        {
        StringBuffer buf = new StringBuffer();
        if(indentFirst) buf.append(indent);

        buf.append(notice);

        return buf.toString();
        }
    
    }
