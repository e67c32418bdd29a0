/*
 * Decodes an age-declaration extension whose tagged value holds one of three alternatives: a
 * minimum age, a full-age flag with a country, or a date of birth. The constructor fills only the
 * field for the tag it finds, and format prints the first set field, checking minimum age, then
 * country, then date.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

/**
 * An age declaration extension.
 */
public class AgeDeclaration extends Extension
{
    public AgeDeclaration(ObjectIdentifier objectId, boolean ciritical, Asn1Object value)
    throws ParseException
    {
        this.extnId=objectId;
        this.critical=ciritical;
        this.value=value;
        
        Asn1Tagged tag=(Asn1Tagged)value;
        
        // The tag number picks the alternative. Any tag other than 0, 1 or 2 throws a
        // ParseException that carries the tag number as its error offset.
        switch(tag.getTagNo())
        {
            case 0: this.notYoungerThan=((Asn1Integer2)tag.getObject(2)).getValue().intValue();
                    break;
            case 1: AsnSequence seq=(AsnSequence)tag.getObject(16);
                    int i=0;
                    // A sequence with two elements reads the boolean from index 0 and the country
                    // from index 1. A sequence with one element leaves fullAge true and reads the
                    // country from index 0.
                    if(seq.elementCount()>1) this.fullAge=((Asn1Boolean)seq.getElement(i++)).getValue();
                    this.country=seq.getElement(i++).toString();
                    break;
            case 2: this.dateOfBirth=((AsnTime)tag.getObject(24)).getTime();
                    break;
            default: throw new ParseException("unknown tag in decl. major.", tag.getTagNo());
        }
    }
    
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        
        // The value -1 marks this alternative as unset, so a decoded age of 0 still prints.
        if(this.notYoungerThan>=0)
        {
            buf.append("not younger than "+this.notYoungerThan);
        }
        else if(this.country!=null)
        {
            if(!this.fullAge) buf.append("NOT ");
            buf.append("full age at country "+this.country);
        }
        else if(this.dateOfBirth!=null)
        {
            buf.append(this.dateOfBirth.toString());
        }
        
        return buf.toString();
    }
    
    // either or must be null/-1
    private int notYoungerThan=-1;
    
    private boolean fullAge=true;
    private String country;
    
    private Date dateOfBirth;
}
