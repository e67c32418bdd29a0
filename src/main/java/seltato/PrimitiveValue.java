/*
 * Holds a time-valued certificate extension and prints that time as its formatted text.
 */
package seltato;

import java.text.ParseException;

public class PrimitiveValue extends Extension
{
    public PrimitiveValue(ObjectIdentifier objectId, boolean critical, Asn1Object value)
    {
        this.extnId=objectId;
        this.critical=critical;
        this.value=value;
        // The cast throws ClassCastException unless the value is an AsnTime, so construction fails
        // for any other value type.
        this.time=(AsnTime)value;
    }
    
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        buf.append(this.time.toString());
        return buf.toString();
    }
    
    private AsnTime time;
}
