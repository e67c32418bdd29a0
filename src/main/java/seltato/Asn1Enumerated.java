package seltato;

import java.math.BigInteger;

/**
 *  An ASN.1 ENUMERATED value; it is encoded like an INTEGER with tag 10.
 */
public class Asn1Enumerated extends Asn1Integer2
{
    /**
     *  Creates an enumerated value from its DER content octets.
     *  @param bytes The content octets.
     */
    public Asn1Enumerated(final byte[] bytes)
    {
        super(bytes);
    }

    /**
     *  Creates an enumerated value.
     *  @param value The value.
     */
    public Asn1Enumerated(final BigInteger value)
    {
        super(value);
    }

    @Override
    protected int tagNumber()
    {
        return 10;
    }

} /* class Asn1Enumerated */
