package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * class for storing the profession info of a professional admission
 * information certificate extension.
 */
public class Admissions2 extends Asn1Object implements Asn1Encodable
{
    /** asn1 structure constructor. */
    public Admissions2(AsnSequence sequence) throws ParseException
    {
        this.sequence=sequence;
        
        for(int i=0; i<sequence.elementCount(); i++)
        {
            Asn1Object asn1Object=sequence.getElement(i);
            
            if(asn1Object instanceof Asn1Tagged)
            {
                Asn1Tagged taggedObject=(Asn1Tagged)asn1Object;
                Asn1Object taggedASN=taggedObject.getObject();
                
                if(taggedASN instanceof ObjectIdentifier) taggedASN=taggedObject.getObject(16);
                
                switch(taggedObject.getTagNo())
                {
                    case 0: this.admissionAuthority=new GeneralName((Asn1Tagged)taggedASN); break;
                    case 1: this.namingAuthority=new NamingAuthority((AsnSequence)taggedASN); break;
                    default: throw new ParseException("Admissions unknown tag: "+taggedObject.getTagNo(), 0);
                }                    
            }
            else
            {                
                Vector temp=new Vector();
                AsnSequence seq=(AsnSequence)asn1Object;
                
                for(int j=0; j<seq.elementCount(); j++)
                {
                    AsnSequence asn1=(AsnSequence)seq.getElement(j);
                    temp.addElement(new Admissions(asn1));
                }
                
                this.professionInfos=(Admissions[])temp.toArray(new Admissions[temp.size()]);
            }
        }
    }
    
    /** Returns an array of admission statements.
     * @return an array of admission details - or <code>null</code>
     * if none are specified.*/
    public Admissions[] getProfessionInfos()
    {
    	return this.professionInfos;
    }
    
    /** Gets the encoded form of this object.
     * @return a byte array of the ASN.1 structure representing this object.
     * @throws IOException if an error occurred.*/
    @Override
    public byte[] getEncoded()
    {
        return this.sequence.getEncoded();
    }

    /** Encodes the call and writes the ASN.1 structure into the specified 
     * output stream.
     * @param strm the output stream to write the encoded data to.
     * @throws IOException if i/o fails.*/
    @Override
    public void encodeTo(OutputStream strm) throws IOException
    {
        this.sequence.encodeTo(strm);
    }
    
    @Override
    public long getEncodedLength()
    {
        return this.sequence.getEncodedLength();
    }
    
    @Override
    public long contentLength()
    {
        return this.sequence.contentLength();
    }

    /** Gets a human readable string version of this certificate extension.
     * @param indent the indentation to print the extension at<p>
     * @param newLine a flag indicating if the indented form should be started 
     * with the indentation or not<p>
     * @return a string containing this extension in readable form.*/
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
            buf.append(i+"admissionAuthority = \n");
            buf.append(this.admissionAuthority.format(i, true)+"\n");
        }
        
        if(null!=this.namingAuthority)
        {
            buf.append(i+"namingAuthority = \n");
            buf.append(this.namingAuthority.format(i, true)+"\n");
        }
        
        boolean multi=this.professionInfos.length>1;
        
        buf.append(i+"professionInfos = \n");
        if(multi) buf.append(i+"{\n");
        
        for(int x=0; x<this.professionInfos.length; x++)
        {
            buf.append(this.professionInfos[x].format(multi?i2:i, true)+"\n");
        }
        
        if(multi) buf.append(i+"}\n");
        
        buf.append(indent+"}");
        
        return buf.toString();
    }
    
    private AsnSequence sequence;
    
    /** The admission authority, or <code>null</code>. */
    private GeneralName admissionAuthority; 
    
    /** The naming authority or <code>null</code>. */
    private NamingAuthority namingAuthority;
    
    /** An array of admissions statements. */
    private Admissions[] professionInfos;
}
