package seltato;

/**
 *  An ASN.1 BOOLEAN.
 */
public class Asn1Boolean extends Asn1Primitive
{
    /**
     *  Creates a boolean from its DER content octet.
     *  @param bytes The content octet; any value but 0 is TRUE.
     */
    public Asn1Boolean(final byte[] bytes)
    {
        setEncoded(bytes);
    }

    /**
     *  Creates a boolean.
     *  @param value The value.
     */
    public Asn1Boolean(final boolean value)
    {
        setEncoded(new byte[] { value ? (byte)0xff : 0 });
    }

    /**
     *  Returns the value.
     */
    public boolean getValue()
    {
        return encoded.length > 0 && encoded[0] != 0;
    }

    @Override
    protected int tagNumber()
    {
        return 1;
    }

    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + getValue();
    }

} /* class Asn1Boolean */
