package seltato;

import java.text.ParseException;

public class PrimitiveValue extends Extension
{
    public PrimitiveValue(ObjectIdentifier objectId, boolean ciritical, Asn1Object value)
    {
        this.objectId=objectId;
        this.critical=ciritical;
        this.extnValue=value;
        this.value=(AsnTime)value;
    }
    
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        buf.append(this.value.toString());
        return buf.toString();
    }
    
    private AsnTime value;
}
