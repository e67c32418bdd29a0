/*
 * Reads one ASN.1 BER/DER element from a stream, maps it to a typed Asn1Object, and writes
 * matching tag and length headers. readObject parses the identifier octet, including multi-octet
 * tag numbers, then a definite or indefinite length; indefinite content is read by calling
 * readObject again until it returns null at the 00 00 end marker. Universal tags pick a concrete
 * class, while application and context-specific tags become Asn1Tagged. readObjectFromBytes bounds
 * the length by the array size, createFromTag maps a tag to a class for content already read, and
 * writeHeaderWithLength returns the header byte count that callers add to content lengths.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

public class DerCodec
{
    public static Asn1Object readObject(final InputStream bais)
    throws ParseException, IOException
    {
        // Integer.MAX_VALUE leaves the declared length effectively unbounded; this overload is
        // also the one used for each element of indefinite-length content.
        return readObject(bais,Integer.MAX_VALUE);
    } /* readObject(1) */

    /**
     * Returns null when it reads the end-of-contents pair 00 00. maxlength caps the declared
     * definite length, and EOF at any point becomes a ParseException.
     */
    public static Asn1Object readObject(final InputStream bais, int maxlength)
    throws ParseException, IOException
    {
        Asn1Object ret = null;

        // read identifier octet:
        int i = bais.read();
        if (0 > i)
            throw new ParseException("EOF when trying to read identifier octet",0);
        final int idfOctet = i;
        // Bit 8 marks context-specific, bit 7 application and bit 6 constructed; a private-class
        // octet sets both class flags. The low five bits hold the tag number.
        boolean isContextSpecificTag =  (0x80 & idfOctet) == 0x80;
        boolean isApplicationTag =      (0x40 & idfOctet) == 0x40;
        boolean isConstructedTag =      (0x20 & idfOctet) == 0x20;
        int tagNumber = idfOctet & 0x1f;
        // Example: 1F 81 00 reads 0x81 (continue, adds 1), then 0x00 (stop), giving tag number 1
        // shifted by 7, which is 128.
        if ((0x1f & tagNumber) == 0x1f)
        {
            // high tag number form: the tag number follows in base-128 octets
            tagNumber = 0;
            do
            {
                i = bais.read();
                if (0 > i)
                    throw new ParseException("EOF when trying to read identifier octet",0);
                tagNumber <<= 7;
                tagNumber |= (i & 0x7f);
            } while ((i & 0x80) == 0x80);
        }

        // read length octet:
        i = bais.read();
        if (0 > i)
            throw new ParseException("EOF when trying to read length octet",0);
        long tl = 0;
        boolean indefinite = false;
        Vector asns = null; /* in case indefinite length expected */
        // Short form: with bit 8 clear the octet itself is the length, 0 to 127.
        if ((0x80 & i) == 0x00)
        {
            tl = i;
            // Identifier 00 with length 00 is the end-of-contents marker; the null return ends the
            // collecting loop of the caller that is reading indefinite content.
            if (idfOctet == 0 && tl == 0)
                return null;
        }
        else
        {
            // Long form: the low seven bits give how many length octets follow, and zero means
            // indefinite length.
            final int lenlen = i & 0x7f;
            if ( 0 == lenlen )
            {
                indefinite = true;
                // indefinite length: elements are read up to the 0x00 0x00 end marker.
                // Only constructed encodings may use it.
                if (!isConstructedTag)
                    throw new ParseException("DER decoder: Only constructed types allowed for "+"indefinite length encoding.", 0);

                asns = new Vector();
                // Children are fully decoded before this element is built, so afterwards the
                // stream is positioned just past the end marker.
                for (;;)
                {
                    Asn1Object asn = readObject(bais); /* recursive */
                    if (null == asn)
                        break;
                    asns.addElement(asn);
                }
            }
            else
            {
                // Up to four octets are accepted and read big-endian; for example, 82 01 F4 gives
                // 500.
                if (lenlen > 4)
                    throw new ParseException("Decoding error: There are "+lenlen+" DER length octets. "+"Cannot handle more than four.",0);
                for (int l = 0; l < lenlen; ++l)
                {
                    i = bais.read();
                    if (0 > i)
                        throw new ParseException("EOF when trying to read length octet",0);
                    tl <<= 8;
                    tl |= i;
                }
            }
        }

        // Indefinite length leaves tl at 0, so this check only limits definite lengths.
        if (tl > maxlength)
            throw new ParseException("Decoding error: DER value has a length of "+tl
                    +" bytes. Cannot handle more than "+maxlength, 0);

        // Prim NULL tag? -> 05 00. So we set tl to 0 here.
        if (!isContextSpecificTag
        &&  !isApplicationTag
        &&  !isConstructedTag
        &&  tagNumber == 5)
            tl = 0;
        byte[] b = null;
        if (!indefinite)
        {
            ByteArrayOutputStream vbuf = new ByteArrayOutputStream();
            // The buffer holds at most 4096 bytes, so a large declared length is not allocated in
            // one go; read may return fewer bytes, so the loop repeats until tl bytes are in. With
            // tl 0 the loop does not run and b is an empty array.
            byte[] chunk = new byte[(int)Math.min(tl, 4096)];
            for (long offset = 0; offset < tl; )
            {
                final int read = bais.read(chunk,0,(int)Math.min(chunk.length, tl-offset));
                if (0 > read)
                    throw new ParseException("EOF when trying to read value",0);
                vbuf.write(chunk,0,read);
                offset += read;
            }
            b = vbuf.toByteArray();
        }

        if (!isContextSpecificTag && !isApplicationTag)
        {
            // Indefinite content is rebuilt from the decoded children collected above.
            if (indefinite)
            {
                int siz = asns.size();
                AsnSequence seq = null;
                AsnSequence objsOctet;
                switch (tagNumber)
                {
                    case 16: /* SEQUENCE */
                        seq = new AsnSequence(true);
                        break;
                    case 17: /* SET */
                        seq = new AsnSequence(false);
                        break;
                    // An indefinite OCTET STRING may consist only of OCTET STRING pieces. A single
                    // piece is returned as is, because ret still holds it after the loop; zero or
                    // several pieces are wrapped together in one AsnOctetString.
                    case 4: /* OCTET STRING */
                        objsOctet = new AsnSequence(true);
                        for (int j = 0; j < siz; ++j)
                        {
                            ret = (Asn1Object)asns.elementAt(j);
                            if (!(ret instanceof AsnOctetString))
                                throw new ParseException("DER decoder: tag in indefinite octet string"+" mismatch at "+j+": "+ret.getClass().getName(),0);
                            objsOctet.addElement(ret);
                        }
                        if (1 != siz)
                            ret = new AsnOctetString(objsOctet);
                        break;
                    default:
                        throw new ParseException("DER decoder: Only SET and SEQUENCE "+"allowed for indefinite length encoding, not : "+tagNumber,0);
                } /* switch */
                // For SEQUENCE and SET the children are added in stream order.
                if (null != seq)
                {
                    for (int j = 0; j < siz; ++j)
                        seq.addElement((Asn1Object)asns.elementAt(j));
                    ret = seq;
                } /* if */
            } /* if */
            else if (null != b)
            {
                // Definite content: the universal tag number selects the class that parses the
                // bytes.
                switch (tagNumber)
                {
                    case 16: /* SEQUENCE */
                        ret = new AsnSequence(b,true);
                        break;
                    case 17: /* SET */
                        ret = new AsnSequence(b,false);
                        break;
                    case 2: /* INTEGER */
                        ret = new Asn1Integer2(b);
                        break;
                    case 23: /* UTCTime */
                        ret = new AsnTime(b,false);
                        break;
                    case 24: /* GeneralizedTime */
                        ret = new AsnTime(b,true);
                        break;
                    case 3: /* BIT STRING */
                        ret = new Asn1BitString(b);
                        break;
                    case 4: /* OCTET STRING */
                        ret = new AsnOctetString(b,isConstructedTag);
                        break;
                    case 1: /* BOOLEAN */
                        ret = new Asn1Boolean(b);
                        break;
                    case 5: /* NULL */
                        ret = new Asn1Null();
                        break;
                    case 6: /* OBJECT IDENTIFIER */
                        // Each subidentifier ends with an octet whose bit 8 is clear, so empty
                        // content or a final octet with bit 8 set means the identifier was cut
                        // short.
                        if (0 == b.length || (b[b.length-1] & 0x80) != 0)
                            throw new ParseException("DER decoder found a truncated object identifier",0);
                        ret = new ObjectIdentifier(b);
                        break;
                    case 10: /* ENUMERATED */
                        ret = new Asn1Enumerated(b);
                        break;
                    case 12: /* UTF8String */
                        ret = new Utf8String(b);
                        break;
                    // These four tag numbers share one class; the tag number is passed in so the
                    // object keeps which string type it was read as.
                    case 18:
                    case 22:
                    case 26:
                    case 27:
                        ret = new Asn1IA5String(b,(byte)tagNumber);
                        break;
                    case 30:
                        ret = new BmpString(b);
                        break;
                    case 19:
                        ret = new AsnUtf8String(b);
                        break;
                    case 20:
                        ret = new TeletexString(b);
                        break;
                    default:
                        throw new ParseException("DER decoder found unknown tag: "+tagNumber,0);
                } /* switch */
            } /* if */
            else
            {
                switch (tagNumber)
                {
                    case 16: /* SEQUENCE */
                        ret = new AsnSequence(bais,tl,true);
                        break;
                    case 4: /* OCTET STRING */
                        ret = new AsnOctetString(bais,tl);
                        break;
                    default:
                        throw new ParseException("DER decoder found unknown tag or did not expect the encoding to be so big: "+tagNumber,0);
                } /* switch */
            } /* else */
        } /* if */
        else
        {
            // Tagged indefinite content is flattened: each child is re-encoded with getEncoded and
            // the results are concatenated as the tagged value's content.
            if (indefinite)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (int j= 0; j < asns.size(); ++j)
                    baos.write(((Asn1Object)asns.elementAt(j)).getEncoded());
                b = baos.toByteArray();
            }
            if (null != b)
                ret = new Asn1Tagged(tagNumber,isApplicationTag,isContextSpecificTag,isConstructedTag,b);
            else
                ret = new Asn1Tagged(tagNumber,isApplicationTag,isContextSpecificTag,isConstructedTag,bais,tl);
        }

        return ret;
    } /* readObject(..) */

    /**
     * Decodes the first element in the array; the array size bounds any declared length, and bytes
     * after that element are not examined.
     */
    public static Asn1Object readObjectFromBytes(final byte[] bytes)
    throws ParseException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try
        {
            return DerCodec.readObject(bais,bytes.length);
        }
        catch (IOException e)
        {
            throw new ParseException("IO error reading the DER bais: "+e.getMessage(),0);
        }
    } /* readObjectFromBytes(byte[]) */

    /**
     * Maps a universal tag number to the class that parses content bytes already read;
     * isConstructed is used only for OCTET STRING, and unknown numbers raise a ParseException.
     */
    public static Asn1Object createFromTag(final int tagNo, final byte[] bytes, boolean isConstructed)
    throws ParseException, IOException
    {
        Asn1Object ret = null;
        switch (tagNo)
        {
            case 16: /* SEQUENCE */
                ret = new AsnSequence(bytes,true);
                break;
            case 17: /* SET */
                ret = new AsnSequence(bytes,false);
                break;
            case 12: /* UTF8String */
                ret = new Utf8String(bytes);
                break;
            case 19:
                ret = new AsnUtf8String(bytes);
                break;
            case 23: /* UTCTime */
                ret = new AsnTime(bytes,false);
                break;
            case 24: /* GeneralizedTime */
                ret = new AsnTime(bytes,true);
                break;
            case 2: /* INTEGER */
                ret = new Asn1Integer2(bytes);
                break;
            case 3: /* BIT STRING */
                ret = new Asn1BitString(bytes);
                break;
            case 4: /* OCTET STRING */
                ret = new AsnOctetString(bytes,isConstructed);
                break;
            case 1: /* BOOLEAN */
                ret = new Asn1Boolean(bytes);
                break;
            case 5: /* NULL */
                ret = new Asn1Null();
                break;
            case 6: /* OBJECT IDENTIFIER */
                ret = new ObjectIdentifier(bytes);
                break;
            case 10: /* ENUMERATED */
                ret = new Asn1Enumerated(bytes);
                break;
            case 18:
            case 22:
            case 26:
            case 27:
                ret = new Asn1IA5String(bytes,(byte)tagNo);
                break;
            case 30:
                ret = new BmpString(bytes);
                break;
            case 20:
                ret = new TeletexString(bytes);
                break;
            default:
                throw new ParseException("DER decoder found unknown tag: "+tagNo,0);
        } /* switch */
        return ret;
    } /* createFromTag */

    /**
     * Writes an identifier and length header with the application bit never set and returns the
     * number of octets written.
     */
    protected static int writeHeader
    (  final OutputStream baos,
       final int           tlvType,
       final boolean       isContextSpecificTag,
       final boolean       isConstructedTag,
       final long          lval
    )
    throws IOException
    {
        return writeHeaderWithLength ( baos, tlvType, isContextSpecificTag, false, isConstructedTag, lval );
    }

    /**
     * Builds the identifier octet from the class and constructed flags plus the tag, then the
     * length octets, and returns the total octet count, which getEncodedLength adds to the content
     * length.
     */
    protected static int writeHeaderWithLength
    ( final OutputStream baos,
      int  tlvType,
      boolean isContextSpecificTag,
      final boolean isApplicationTag,
      final boolean isConstructedTag,
      long lval )
    throws IOException
    {
        int len = 0;
        // write identifier octet:
        int i = 0;
        if(isContextSpecificTag )
            i = 0x80;
        if ( isApplicationTag )
            i |= 0x40;
        if (isConstructedTag)
            i |= 0x20;

        // Tag numbers up to 30 fit in the low five bits; 31 and above use 0x1f followed by
        // base-128 octets.
        if (tlvType < 31)
        {
            baos.write(i | tlvType);
            ++len;
        }
        else
        {
            baos.write (i | 0x1f);
            ++len;
            i = tlvType;
            // os counts base-128 digits, and every digit but the last carries bit 8. Example: 128
            // needs two digits, written 81 00, the form readObject decodes back to 128.
            int os = 0;
            while (i > 0)
            {
                i >>= 7;
                ++os;
            }
            for (int k = os-1; k > 0; --k)
            {
                baos.write(((tlvType >> k*7) & 0x7f) | 0x80);
                ++len;
            }
            baos.write(tlvType & 0x7f);
            ++len;
        }

        // Lengths below 128 take one octet; longer ones are written as 0x80 plus the octet count,
        // then the value big-endian, so 500 gives 82 01 F4.
        if (lval < 128)
        {
            baos.write((int)lval);
            ++len;
        }
        else
        {
            int os = 0;
            final long lval0 = lval;
            while (lval > 0)
            {
                lval >>= 8;
                ++os;
            }
            baos.write(0x80 | os);
            ++len;
            for (int k = os-1; k >= 0; --k)
            {
                i = (int)(lval0 >> (k<<3) & 0xffL);
                if (i < 0 || i > 0xff)
                    throw new IOException("DER len tag "+i);
                baos.write(i);
                ++len;
            }
        }
        return len;
    } /* writeHeaderWithLength() */

} /* class DerCodec */
