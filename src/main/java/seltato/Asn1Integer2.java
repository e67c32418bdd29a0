package seltato;

import java.math.BigInteger;

/**
 *  An ASN.1 INTEGER.
 */
public class Asn1Integer2 extends Asn1Primitive
{
    /**
     *  Creates an integer from its DER content octets.
     *  @param bytes The two's complement content octets.
     */
    public Asn1Integer2(final byte[] bytes)
    {
        setEncoded(bytes);
    }

    /**
     *  Creates an integer from its value.
     *  @param value The value.
     */
    public Asn1Integer2(final BigInteger value)
    {
        setEncoded(value.toByteArray());
    }

    /**
     *  Returns the value.
     */
    public BigInteger getValue()
    {
        return new BigInteger(encoded);
    }

    /**
     *  Returns the two's complement content octets.
     */
    public byte[] getValueBytes()
    {
        return encoded;
    }

    @Override
    protected int tagNumber()
    {
        return 2;
    }

    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + getValue();
    }

} /* class Asn1Integer2 */
