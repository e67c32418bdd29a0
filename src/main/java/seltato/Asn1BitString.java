package seltato;

/**
 *  An ASN.1 BIT STRING. The content octets start with the number of unused
 *  bits in the last octet.
 */
public class Asn1BitString extends Asn1Primitive
{
    /**
     *  Creates a bit string from its DER content octets.
     *  @param bytes The content octets, the unused-bits octet first.
     */
    public Asn1BitString(final byte[] bytes)
    {
        setEncoded(bytes);
    }

    /**
     *  Creates a bit string.
     *  @param unusedBits The number of unused bits in the last octet.
     *  @param bits The octets holding the bits.
     */
    public Asn1BitString(final byte unusedBits, final byte[] bits)
    {
        final byte[] b = new byte[bits.length+1];
        b[0] = unusedBits;
        System.arraycopy(bits,0,b,1,bits.length);
        setEncoded(b);
    }

    /**
     *  Returns the octets holding the bits, without the unused-bits octet.
     */
    public byte[] getBytes()
    {
        final byte[] b = new byte[Math.max(0,encoded.length-1)];
        System.arraycopy(encoded,encoded.length-b.length,b,0,b.length);
        return b;
    }

    /**
     *  Returns the number of unused bits in the last octet.
     */
    public int getUnusedBits()
    {
        return encoded.length > 0 ? encoded[0] : 0;
    }

    /**
     *  Returns whether the named bit is set; bit 0 is the most significant
     *  bit of the first octet. Bits beyond the string are not set.
     *  @param n The bit number.
     */
    public boolean getBit(final int n)
    {
        final int i = 1 + n/8;
        return i < encoded.length && (encoded[i] & (0x80 >> (n%8))) != 0;
    }

    @Override
    protected int tagNumber()
    {
        return 3;
    }

    @Override
    public String format(final String indent, final boolean indentFirst)
    {
        final StringBuffer sb = new StringBuffer();
        appendBytes(getBytes(),sb,indent,indentFirst);
        return sb.toString();
    }

} /* class Asn1BitString */
