package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 *  An ASN.1 IA5String, NumericString, VisibleString or GeneralString (ASCII text); the tag tells which.
 */
public class Asn1IA5String extends Asn1Object
{
    private final byte tag;

    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     *  @param tag The universal tag number: 18, 22, 26 or 27.
     */
    public Asn1IA5String(final byte[] bytes, final byte tag)
    {
        setEncoded(bytes);
        this.tag = tag;
    }

    @Override
    public void encodeTo(final OutputStream out)
    throws IOException
    {
        DerCodec.writeHeader(out,tag,false,false,encoded.length);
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

} /* class Asn1IA5String */
