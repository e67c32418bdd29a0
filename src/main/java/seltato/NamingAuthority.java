package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * naming authority inside an admission statement.
 */
public class NamingAuthority extends Asn1Object implements Asn1Encodable
{
    /** Asn1 structure constructor.
     * @param sequence the Asn1 sequence holding the naming authority.
     * @throws ParseException if the parsing fails.*/
    public NamingAuthority(AsnSequence sequence) throws ParseException
    {
        this.sequence=sequence;
        int index=0;
        
        if(sequence.elementCount()>index)
        {
            Asn1Object asn1Object=sequence.getElement(0);
            if(asn1Object instanceof ObjectIdentifier) 
            {
                this.namingAuthorityId=(ObjectIdentifier)asn1Object;
                index++;
            }
            
            if(sequence.elementCount()>index)
            {
                asn1Object=sequence.getElement(index);
                if(asn1Object instanceof Asn1IA5String)
                {
                    this.namingAuthorityUrl=asn1Object;
                    index++;
                }

                if(sequence.elementCount()>index)
                    this.namingAuthorityText=sequence.getElement(index);
            }
        }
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
        
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        
        buf.append("{\n");
        
        if(null!=this.namingAuthorityId) 
            buf.append(i+"namingAuthorityId = "+this.namingAuthorityId.toString()+"\n");
        
        if(null!=this.namingAuthorityUrl)
            buf.append(i+"namingAuthorityUrl = "+this.namingAuthorityUrl.toString()+"\n");
        
        if(null!=this.namingAuthorityText)
            buf.append(i+"namingAuthorityText = "+this.namingAuthorityText.toString()+"\n");
        
        buf.append(indent+"}");
        
        return buf.toString();
    }
    
    private AsnSequence sequence;
    
    private ObjectIdentifier namingAuthorityId;
    
    private Asn1Object namingAuthorityUrl;
    private Asn1Object namingAuthorityText;
}
