package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 *  An ASN.1 TeletexString (tag 20); its text is read as ISO 8859-1.
 */
public class TeletexString extends Asn1Object
{
    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     */
    public TeletexString(final byte[] bytes)
    {
        setEncoded(bytes);
    }

    @Override
    public void encodeTo(final OutputStream out)
    throws IOException
    {
        DerCodec.writeHeader(out,20,false,false,encoded.length);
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
        return (indentFirst ? indent : "") + new String(encoded,StandardCharsets.ISO_8859_1);
    }

} /* class TeletexString */
