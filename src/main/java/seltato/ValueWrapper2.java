package seltato;

import java.text.ParseException;

/** Wrapper class to print a simple Asn1Object Extension value.*/
public class ValueWrapper2 extends Extension
{
    /** Constructor that builds up the extension from the components.
     * @param objectId the extension OID to use.
     * @param critical the critical flag.
     * @param value any Asn1Object value.*/
    public ValueWrapper2(ObjectIdentifier objectId, boolean critical, Asn1Object value)
    throws ParseException
    {
        this.extnId=objectId;
        this.critical=critical;
        this.value=value;
    }
    
    /** Prints the wrapped value as an indented string.
     * @param indent string containing spaces to be added in front of the string.<p>
     * @param newLine if true the indentation is added in front of the string.<p>
     * @return the created string. <p>*/
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        return this.value.format(indent, newLine);
    }
}
