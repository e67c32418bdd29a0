package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 *  An ASN.1 BMPString (tag 30): UTF-16 big endian text.
 */
public class BmpString extends Asn1Object
{
    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     */
    public BmpString(final byte[] bytes)
    {
        setEncoded(bytes);
    }

    /**
     *  Creates a string from its text.
     *  @param text The text.
     */
    public BmpString(final String text)
    {
        setEncoded(text.getBytes(StandardCharsets.UTF_16BE));
    }

    @Override
    public void encodeTo(final OutputStream out)
    throws IOException
    {
        DerCodec.writeHeader(out,30,false,false,encoded.length);
        out.write(encoded);
    }

    @Override
    public boolean isString()
    {
        return true;
    }

    @Override
    public boolean isPrimitive()
    {
        return true;
    }

    /**
     *  Returns the text, after the indentation if that is asked for.
     */
    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + new String(encoded,StandardCharsets.UTF_16BE);
    }

} /* class BmpString */
