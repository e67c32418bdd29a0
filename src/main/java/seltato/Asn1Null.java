/*
 * Models the ASN.1 NULL value: it has no content octets, so its encoding is only a header with tag
 * number 5 and length 0.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  The ASN.1 NULL value.
 */
public class Asn1Null extends Asn1Object
{
    /**
     *  Creates the NULL value.
     */
    public Asn1Null()
    {
        setEncoded(new byte[0]);
    }

    @Override
    public void encodeTo(final OutputStream out)
    throws IOException
    {
        // NULL has no content octets, so only the header is written, with a length of zero.
        DerCodec.writeHeader(out,5,false,false,0);
    }

    @Override
    public boolean isPrimitive()
    {
        return true;
    }

    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        return (indentFirst ? indent : "") + "NULL";
    }

} /* class Asn1Null */
