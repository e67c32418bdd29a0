package seltato;

import java.nio.charset.StandardCharsets;

/**
 *  An ASN.1 BMPString (tag 30): UTF-16 big endian text.
 */
public class BmpString extends Asn1CharString
{
    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     */
    public BmpString(final byte[] bytes)
    {
        super(bytes,StandardCharsets.UTF_16BE);
    }

    /**
     *  Creates a string from its text.
     *  @param text The text.
     */
    public BmpString(final String text)
    {
        this(text.getBytes(StandardCharsets.UTF_16BE));
    }

    @Override
    protected int tagNumber()
    {
        return 30;
    }

} /* class BmpString */
