package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  An ASN.1 value with a primitive encoding: its tag number, then its
 *  content octets as they are.
 */
public abstract class Asn1Primitive extends Asn1Object
{
    /**
     *  Returns the tag number this value is written with.
     */
    protected abstract int tagNumber();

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

} /* class Asn1Primitive */
