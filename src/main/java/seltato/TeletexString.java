package seltato;

import java.nio.charset.StandardCharsets;

/**
 *  An ASN.1 TeletexString (tag 20); its text is read as ISO 8859-1.
 */
public class TeletexString extends Asn1CharString
{
    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     */
    public TeletexString(final byte[] bytes)
    {
        super(bytes,StandardCharsets.ISO_8859_1);
    }

    @Override
    protected int tagNumber()
    {
        return 20;
    }

} /* class TeletexString */
