package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 *  A context-specific or application tagged value. A parsed value keeps its
 *  content octets, which are read as the tagged object on request: as one
 *  encoded object for EXPLICIT tagging ({@link #getObject()}) or as the
 *  content of a universal type for IMPLICIT tagging ({@link #getObject(int)}).
 */
public class Asn1Tagged extends Asn1Object
{
    private final int tagNo;
    private final boolean application;
    private final boolean contextSpecific;
    private boolean constructed;
    private boolean implicit;
    private long length;
    private Asn1Object object;

    /**
     *  Creates a parsed tagged value from its content octets.
     *  @param tagNo The tag number.
     *  @param application Flag if it is an application tag.
     *  @param contextSpecific Flag if it is a context-specific tag.
     *  @param constructed Flag if the encoding is constructed.
     *  @param content The content octets.
     */
    public Asn1Tagged(final int tagNo, final boolean application, final boolean contextSpecific,
                      final boolean constructed, final byte[] content)
    {
        this.tagNo = tagNo;
        this.application = application;
        this.contextSpecific = contextSpecific;
        this.constructed = constructed;
        setEncoded(content);
    }

    /**
     *  Creates a parsed tagged value whose content octets are read from a
     *  stream when they are needed.
     *  @param tagNo The tag number.
     *  @param application Flag if it is an application tag.
     *  @param contextSpecific Flag if it is a context-specific tag.
     *  @param constructed Flag if the encoding is constructed.
     *  @param in The stream holding the content octets.
     *  @param length The number of content octets.
     */
    public Asn1Tagged(final int tagNo, final boolean application, final boolean contextSpecific,
                      final boolean constructed, final InputStream in, final long length)
    {
        this.tagNo = tagNo;
        this.application = application;
        this.contextSpecific = contextSpecific;
        this.constructed = constructed;
        this.length = length;
        setInputStream(in);
    }

    /**
     *  Creates a context-specific tagged value.
     *  @param object The tagged object.
     *  @param tagNo The tag number.
     *  @param implicit True for IMPLICIT tagging (the tag replaces the tag of
     *  the object), false for EXPLICIT tagging (the tag wraps the object).
     */
    public Asn1Tagged(final Asn1Object object, final int tagNo, final boolean implicit)
    {
        this.tagNo = tagNo;
        this.application = false;
        this.contextSpecific = true;
        setObject(object);
        this.implicit = implicit;
        // setObject has already set implicit to true, so the flag is assigned after it. EXPLICIT
        // content is a full encoding and is always constructed; IMPLICIT takes bit 0x20 of the
        // object's first tag octet.
        this.constructed = !implicit || (object.getEncoded()[0] & 0x20) != 0;
    }

    /**
     *  Returns the tag number.
     */
    public int getTagNo()
    {
        return tagNo;
    }

    /**
     *  Returns the EXPLICIT tagged object: the content octets read as one
     *  encoded object.
     *  @exception ParseException If the content is no encoded object.
     */
    public Asn1Object getObject()
    throws ParseException
    {
        // The first decoding is kept: a later getObject(int) returns this object whatever type it
        // asks for, and the reverse holds too.
        if (null == object)
        {
            object = DerCodec.readObjectFromBytes(content());
            implicit = false;
        }
        return object;
    }

    /**
     *  Returns the IMPLICIT tagged object: the content octets read as the
     *  content of the given universal type.
     *  @param univTag The universal tag number of the type, e.g. 16 for SEQUENCE.
     *  @exception ParseException If the content does not fit the type.
     */
    public Asn1Object getObject(final int univTag)
    throws ParseException
    {
        if (null == object)
        {
            try
            {
                // The content octets are read as the content of univTag, keeping the constructed
                // bit of this tag.
                object = DerCodec.createFromTag(univTag,content(),constructed);
            }
            catch (IOException e)
            {
                throw new ParseException("Cannot read tagged value as type "+univTag+": "+e.getMessage(),0);
            }
            implicit = true;
        }
        return object;
    }

    /**
     *  Replaces the tagged object; it is written with IMPLICIT tagging.
     *  @param object The new object.
     */
    public void setObject(final Asn1Object object)
    {
        this.object = object;
        this.implicit = true;
        this.constructed = (object.getEncoded()[0] & 0x20) != 0;
        // Clears the parsed octets so that encode() builds the content from the new object.
        setEncoded(null);
    }

    /**
     *  Returns the content octets.
     */
    private byte[] content()
    throws ParseException
    {
        try
        {
            return encode();
        }
        catch (IOException e)
        {
            throw new ParseException("Cannot read tagged value: "+e.getMessage(),0);
        }
    }

    @Override
    public byte[] encode()
    throws IOException
    {
        if (null == encoded && null != inputStream)
        {
            final byte[] b = new byte[(int)length];
            // A read may return fewer octets than asked, so the loop runs until the content is
            // full; end of stream before that is an error.
            for (int offset = 0; offset < b.length; )
            {
                final int read = inputStream.read(b,offset,b.length-offset);
                if (0 > read)
                    throw new IOException("EOF when reading tagged value");
                offset += read;
            }
            setEncoded(b);
            // Dropping the stream makes the content read only once; later calls return the stored
            // octets.
            inputStream = null;
        }
        if (null != encoded)
            return encoded;
        // EXPLICIT content is the object's full encoding, IMPLICIT only its content octets.
        return implicit ? object.encode() : object.getEncoded();
    }

    @Override
    public void encodeTo(final OutputStream out)
    throws IOException
    {
        final byte[] content = encode();
        // The length written is that of the content returned by encode(), so it matches the octets
        // that follow.
        DerCodec.writeHeaderWithLength(out,tagNo,contextSpecific,application,constructed,content.length);
        out.write(content);
    }

    @Override
    public String format(final String indent, final boolean indentFirst)
    throws ParseException
    {
        final StringBuffer sb = new StringBuffer();
        if (indentFirst)
            sb.append(indent);
        sb.append('[').append(tagNo).append("]\n");
        // A decoded object is shown nested; otherwise constructed content is listed as encoded
        // objects, one per line with no trailing newline, and primitive content as hex.
        if (null != object)
            sb.append(object.format(indent+"    ",true));
        else if (constructed)
        {
            // explicit or implicit: the content is a list of encoded objects
            final ByteArrayInputStream in = new ByteArrayInputStream(content());
            try
            {
                while (in.available() > 0)
                {
                    sb.append(DerCodec.readObject(in).format(indent+"    ",true));
                    if (in.available() > 0)
                        sb.append('\n');
                }
            }
            catch (IOException e)
            {
                throw new ParseException("Cannot read tagged value: "+e.getMessage(),0);
            }
        }
        else
            appendBytes(content(),sb,indent+"    ",true);
        return sb.toString();
    }

} /* class Asn1Tagged */
