package seltato;

import java.text.ParseException;

/**
 * An unknown attribute of an v2 attribute certificate.
 *
 * @see AttributeCertificate
 */
public class RawAttributeV2 extends Extension
    {
    private String text;

    /**
     * Create an unknown attribute.
     */
    public RawAttributeV2(final ObjectIdentifier attributeOid, final boolean critical, final Asn1Object value) throws ParseException
        {
        extnId             = attributeOid;
        this.critical      = critical;
        this.value         = value;

        text               = value.toString();

        }

    @Override
    public
    ObjectIdentifier getExtnId()
        {
        return new ObjectIdentifier(ObjectIdentifier.RAW_ATTRIBUTE_V2);
        }

    /**
     * Produce a readable version of the attribute.
     * @param initialIndent String to indent the whole block with.
     * @param doIndent Set to true to use 'initialIndent'.
     */
    @Override
    public
    String format(String initialIndent, boolean doIndent) throws ParseException
        {
        StringBuffer str = new StringBuffer();

        if (doIndent)
            {
            str.append(initialIndent);
            }

        str.append(text);

        return str.toString();
        }

    }
