/*
 * Wraps an extension whose value is an ASN.1 time, keeps the decoded Date, and prints it as
 * locale-formatted text.
 */
package seltato;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateValue extends Extension
{
    public DateValue(ObjectIdentifier objectId, boolean ciritical, Asn1Object value) throws ParseException
    {
        this.extnId=objectId;
        this.critical=ciritical;
        this.value=value;
        // A value that is not a time object throws ClassCastException here.
        this.date=((AsnTime)value).getTime();
    }
    
    public Date getDate()
    {
        return this.date;
    }
    
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        // DateFormat.getInstance uses the default locale's short date and time style, so the
        // output changes with locale.
        buf.append(DateFormat.getInstance().format(this.date));
        return buf.toString();
    }
    
    private Date date;
}
