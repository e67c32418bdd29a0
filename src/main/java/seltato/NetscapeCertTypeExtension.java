/*
 * Decodes the Netscape certificate-type bit string into three flags and renders them as names. The
 * constructor reads only the first content byte and sets a flag only when the unused-bit count
 * shows that bit belongs to the string.
 */
package seltato;

import java.text.ParseException;

/**
 * Informationen zum Einsatzzweck des Zertifikats.
 */
public class NetscapeCertTypeExtension extends Extension
    {
    private boolean sslClient = false;
    private boolean sslServer = false;
    private boolean sslCa     = false;


    public NetscapeCertTypeExtension(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
        {
        this.extnId      = oid;
        this.critical = critical;
        this.value    = value;

        // The value must be an Asn1BitString with at least one content byte, or the cast or
        // content[0] throws.
        Asn1BitString val     = (Asn1BitString)value;
        int unusedBits  = val.getUnusedBits();
        byte[] content  = val.getBytes();
        byte octet = content[0];

        sslClient = (0 < (octet & 0x80)); // 0
        // With unusedBits 6 only two bits remain, so client and server are read but not the CA
        // bit.
        if (unusedBits < 7) {
            sslServer = (0 < (octet & 0x40)); // 1
        }
        // Mask 0x04 is the sixth bit, inside the string only when two or fewer bits are unused.
        if (unusedBits < 3) {
            sslCa = (0 < (octet & 0x04));
        }
        }


    @Override
    public ObjectIdentifier getExtnId()
        {
        // Built from the fixed constant, not the oid given to the constructor.
        return new ObjectIdentifier(ObjectIdentifier.NETSCAPE_CERT_TYPE);
        }


    @Override
    public String format(String indent, boolean indentFirst) throws ParseException
        {
        StringBuffer buf = new StringBuffer();
        if(indentFirst) buf.append(indent);

        // With no flag set the result is empty apart from the optional indent.
        if (sslClient) buf.append("SSL-client ");
        if (sslServer) buf.append("SSL-server ");
        if (sslCa)     buf.append("SSL-CA");

        return buf.toString();
        }
    }
