package seltato;

import java.nio.charset.Charset;

/**
 *  An ASN.1 character string: its content octets are its text in one
 *  character set.
 */
public abstract class Asn1CharString extends Asn1Primitive
{
    private final Charset charset;

    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     *  @param charset The character set of the text.
     */
    protected Asn1CharString(final byte[] bytes, final Charset charset)
    {
        setEncoded(bytes);
        this.charset = charset;
    }

    @Override
    public boolean isString()
    {
        return true;
    }

    /**
     *  Returns the text, after the indentation if that is asked for.
     */
    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + new String(encoded,charset);
    }

} /* class Asn1CharString */
