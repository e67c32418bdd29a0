package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 *  An ASN.1 INTEGER.
 */
public class Asn1Integer2 extends Asn1Object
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

    /**
     *  Returns the tag number this value is written with.
     */
    protected int tagNumber()
    {
        return 2;
    }

    @Override
    public void encodeTo(final OutputStream out)
    throws IOException
    {
        DerCodec.writeHeader(out,tagNumber(),false,false,encoded.length);
        out.write(encoded);
    }

    @Override
    public boolean isPrimitive()
    {
        return true;
    }

    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + getValue();
    }

} /* class Asn1Integer2 */
