package seltato;

import java.text.ParseException;

/**
 * An attribute of unknown type.
 *
 * @see AttributeCertificate
 */
public class RawAttribute extends Extension
    {
    private String text;


    /**
     * Create an unknown attribute.
     */
    public RawAttribute(final ObjectIdentifier attributeOid, final boolean critical, final Asn1Object value) throws ParseException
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
        return new ObjectIdentifier(ObjectIdentifier.RAW_ATTRIBUTE);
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
