package seltato;

import java.nio.charset.StandardCharsets;

/**
 *  An ASN.1 IA5String, NumericString, VisibleString or GeneralString (ASCII text); the tag tells which.
 */
public class Asn1IA5String extends Asn1CharString
{
    private final byte tag;

    /**
     *  Creates a string from its DER content octets.
     *  @param bytes The content octets.
     *  @param tag The universal tag number: 18, 22, 26 or 27.
     */
    public Asn1IA5String(final byte[] bytes, final byte tag)
    {
        super(bytes,StandardCharsets.ISO_8859_1);
        this.tag = tag;
    }

    @Override
    protected int tagNumber()
    {
        return tag;
    }

} /* class Asn1IA5String */
