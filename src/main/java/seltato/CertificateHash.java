/*
 * Decodes a certificate-hash extension, a sequence of an algorithm identifier followed by an
 * octet-string digest. It exposes both parts and prints them as an indented block in braces.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class CertificateHash extends Extension
{
    public CertificateHash(ObjectIdentifier objectId, boolean critical, Asn1Object extnValue) 
    throws ParseException, IOException
    {
        this.extnId=objectId;
        this.critical=critical;
        this.value=extnValue;
        
        AsnSequence seq=(AsnSequence)extnValue;
        
        // Element 0 must be a sequence and element 1 an octet string, or the casts throw
        // ClassCastException.
        this.hashAlgorithm=new AlgorithmIdentifier((AsnSequence)seq.getElement(0));
        this.certificateHash=((AsnOctetString)seq.getElement(1)).getContent();
    }
    
    /** Returns the hash algorithm of this extension. */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return this.hashAlgorithm;
    }
    
    /** Returns the certificate hash. */
    public byte[] getHash()
    {
        // Returns the stored array itself, so a change the caller makes shows up in later calls.
        return this.certificateHash;
    }
    
    @Override
    public String format(String indent, boolean newLine) throws ParseException
    {
        // Field names print four spaces deeper than the braces, and the hex digest eight spaces
        // deeper.
        final String i=indent+"    ";
        final String i2=indent+"        ";
        
        StringBuffer buf=new StringBuffer();
        if(newLine) buf.append(indent);
        buf.append("{\n");
        
        buf.append(i+"hashAlgorithm = \n"+this.hashAlgorithm.format(i, true)+'\n');
        buf.append(i+"certificateHash = \n"+i2+Hex.toHexString(this.certificateHash, ' ')+'\n');

        buf.append(indent+"}");
        
        return buf.toString();
    }
    
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] certificateHash;
}
