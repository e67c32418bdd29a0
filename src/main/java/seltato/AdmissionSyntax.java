package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

/** Extension value class for the admission syntax of a certificate.*/
public class AdmissionSyntax extends Extension
{
    /** Constructor that builds up the extension from the components.
     * @param id the extension OID to use.
     * @param critical the critical flag.
     * @param value the Asn1Object value.*/
    public AdmissionSyntax(ObjectIdentifier id, boolean critical, Asn1Object value) 
    throws ParseException
    {
        this.extnId=id;
        this.critical=critical;
        this.value=value;
        
        // somtimes implicit octet encoding is used so AsnSequence
        // must be derived first 
        
        AsnSequence seq=null;
        if(value instanceof AsnOctetString)
		{
			try
			{
				seq=(AsnSequence)DerCodec.readObjectFromBytes(((AsnOctetString)value).getContent());
			}
			catch(IOException ioe)
			{
				Logger.logThrowable(ioe);
				throw new ParseException(ioe.getMessage(), 0);
			}
		}
		else seq=(AsnSequence)value;

        int index=0;
        
        Asn1Object asn1=seq.getElement(index);
        if(asn1 instanceof Asn1Tagged) 
        {            
            Asn1Tagged wrappedAuthority=(Asn1Tagged)asn1;
            this.admissionAuthority=new GeneralName(wrappedAuthority);
            index++;
        }
        
        Vector temp=new Vector();
        AsnSequence admissionsSequence=(AsnSequence)seq.getElement(index);
        
        for(int i=0; i<admissionsSequence.elementCount(); i++)
        {
            AsnSequence asn1Adm=(AsnSequence)admissionsSequence.getElement(i);
            temp.addElement(new Admissions2(asn1Adm));
        }
        
        this.admissions=(Admissions2[])temp.toArray(new Admissions2[temp.size()]);
    }
    
    /** Returns an array of structures that represent the admisssion details.
     * @return an array of admission details.*/
    public Admissions2[] getAdmissions()
    {
    	return this.admissions;
    }
    
    /** Writes extension in a pretty print way contained in an indented string.
     * @param indent string containing spaces to be added in front of the string.<p>
     * @param newLine if true the indentation is added in front of the string.<p>
     * @return the created string. <p>*/
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        final String i=indent+"    ";
        final String i2=indent+"        ";
        
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        
        buf.append("{\n");
        
        if(null!=this.admissionAuthority)
        {
            buf.append(i+"admissionAuthority = "+this.admissionAuthority.format(i, false)+"\n");
        }
        
        boolean multi=this.admissions.length>1;
        
        buf.append(i+"admissions = \n");
        if(multi) buf.append(i+"{\n");
        
        for(int x=0; x<this.admissions.length; x++)
        {
            buf.append(this.admissions[x].format(multi?i2:i, true)+"\n");
        }
        
        if(multi) buf.append(i+"}\n");
        
        buf.append(indent+"}");
        
        return buf.toString();
    }

    /** The admission authority, or <code>null</code>. */
    private GeneralName admissionAuthority; 
    
    /** An array of admissions. */
    private Admissions2[] admissions;
}
