package seltato;

import java.text.ParseException;

/** extension value class for the procuration info of a certificate via the
 * ISIS-MTT directory standard.*/
public class Procuration extends Extension
{
    /** Constructor that builds up the extension from the components.
     * @param id the extension OID to use.
     * @param critical the critical flag.
     * @param value the Asn1Object value.*/
    public Procuration(ObjectIdentifier id, boolean critical, Asn1Object value) 
    throws ParseException
    {
        this.extnId=id;
        this.critical=critical;
        this.value=value;
        
        // The value must be a sequence, and its last element carries the data.
        AsnSequence seq=(AsnSequence)value;
        Asn1Object sub=seq.getElement(seq.elementCount()-1);
        
        if(sub instanceof AsnSequence)
        {   
            // A nested sequence is accepted only as the single element with a tagged first entry;
            // it is then unwrapped and its own last element is used.
            if(seq.elementCount()==1 && ((AsnSequence)sub).elementCount()>0 && 
            ((AsnSequence)sub).getElement(0) instanceof Asn1Tagged) 
            {
                seq=(AsnSequence)sub;
            }
            else throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
            
            
            sub=seq.getElement(seq.elementCount()-1);
        }
        
        // The last element must be tagged [3]; any other tag is rejected below.
        Asn1Tagged taggedObject=(Asn1Tagged)sub;
        
        if(taggedObject.getTagNo()!=3) throw new ParseException("Certificate extension: ISIS procuration: wrong tag", 0);
        
        Asn1Object asn1=taggedObject.getObject();
        
        // A sequence inside [3] is rejected; only a tagged choice is read.
        if(asn1 instanceof AsnSequence) throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
        
        Asn1Tagged tagged=(Asn1Tagged)asn1;
        
        // Only choice [4] sets the name; any other tag leaves it null without error.
        switch(tagged.getTagNo())
        {
            case 4: // Name
                    try
                    {
                        this.name=new X500Name((AsnSequence)tagged.getObject());
                    }
                    catch(ClassCastException cce)
                    {
                        // fall back to the implicit encoding
                        Logger.logInfo("Procuration: Trying implicit encoding for Name");
                        this.name=new X500Name((AsnSequence)tagged.getObject(16));
                    }
                    break;
        }
        
        // With more than one element, the one before the last must be tagged. Only tag [2] sets
        // the type; other tags are ignored.
        if(seq.elementCount()>1) 
        {
            Asn1Tagged taggedObject2=(Asn1Tagged)
                                     seq.getElement(seq.elementCount()-2);
            if(taggedObject2.getTagNo()==2) this.type=taggedObject2.getObject();
        }
    }
    
    /** Returns the X500Name or <code>null</code> if none is specified. */
     public X500Name getName()
     {
         return this.name;
     }
     
     /** Returns the type as a string, or <code>null</code> if none is specified. */
     public String getType()
     {
         return this.type!=null?this.type.toString():null;
     }
     
    /** Writes extension in a pretty print way contained in an indented string.
     * @param indent string containing spaces to be added in front of the string.<p>
     * @param newLine if true the indentation is added in front of the string.<p>
     * @return the created string. <p>*/
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        // Nested lines are indented four spaces deeper than the braces.
        final String i=indent+"    ";
        
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        
        buf.append("{\n");
        
        if(this.type!=null)
        {
            buf.append(i+"type = "+this.type.format(i, false));
            buf.append('\n');
        }
        
        // The name is formatted with newLine set so it supplies its own indentation.
        if(this.name!=null) buf.append(this.name.format(i, true)+'\n');

        buf.append(indent);
        buf.append('}');
        
        return buf.toString();
    }
    
    private X500Name name;
    
    private Asn1Object type;
}
