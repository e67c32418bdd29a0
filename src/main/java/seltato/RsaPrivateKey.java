/*
 * Reads one DER object from a stream, requires it to be a sequence and keeps that sequence while
 * copying the RSA integers out of it by position. Encoding, lengths and formatting all come from
 * the kept sequence, so output matches the parsed structure and not the extracted fields.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Decodes the content of a RSAPrivateKey structure.
 * <pre>
 * RSAPrivateKey ::= SEQUENCE {
 *      version Version,
 *      modulus INTEGER, --n
 *      publicExponent INTEGER, --e
 *      privateExponent INTEGER, --d
 *      prime1 INTEGER, --p
 *      prime2 INTEGER, --q
 *      exponent1 INTEGER, --d mod(p-1)
 *      exponent2 INTEGER, --d mod(q-1)
 *      coefficient INTEGER, --(inverse of q mod p)
 *      otherPrimeInfos OtherPrimeInfos OPTIONAL
 * }
 * </pre>
 */
public class RsaPrivateKey extends Asn1Object implements Asn1Encodable {

    private AsnSequence keySequence;
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;

    public RsaPrivateKey(InputStream in) throws ParseException, IOException {
        Asn1Object obj = DerCodec.readObject(in);
        if (!(obj instanceof AsnSequence)) {
            // The error names the class of what was read, or null when nothing was returned.
            throw new ParseException("Invalid privKey class: " + (obj == null ? "null" : obj.getClass().getName()), 0);
        }
        this.keySequence = (AsnSequence) obj;
        // The fields are filled only after the sequence is stored, since loadFields reads them
        // from keySequence.
        loadFields();
    }

    /**
     * Index 0 holds the version, so reading starts at index 1; a sequence with fewer than nine
     * elements, or a non-integer at any of these positions, fails in getElement or in the cast,
     * and any elements after index 8 are not read.
     */
    protected void loadFields() throws ParseException {
        modulus = ((Asn1Integer2) keySequence.getElement(1)).getValue();
        publicExponent = ((Asn1Integer2) keySequence.getElement(2)).getValue();
        privateExponent = ((Asn1Integer2) keySequence.getElement(3)).getValue();
        prime1 = ((Asn1Integer2) keySequence.getElement(4)).getValue(); 
        prime2 = ((Asn1Integer2) keySequence.getElement(5)).getValue();
        exponent1 = ((Asn1Integer2) keySequence.getElement(6)).getValue(); 
        exponent2 = ((Asn1Integer2) keySequence.getElement(7)).getValue();
        coefficient = ((Asn1Integer2) keySequence.getElement(8)).getValue(); 
    }

    public BigInteger getModulus() {
        return modulus;
    }
    public BigInteger getPrivateExponent() {
        return privateExponent;
    }
    public BigInteger getPublicExponent() {
        return publicExponent;
    }
    public BigInteger getPrime1() {
        return prime1;
    }
    public BigInteger getPrime2() {
        return prime2;
    }


    @Override
    public byte[] encode() throws IOException {
        // Re-encodes the stored sequence instead of rebuilding it from the BigInteger fields.
        return keySequence.encode();
    }
    @Override
    public void encodeTo(OutputStream out) throws IOException {
        keySequence.encodeTo(out);
    }
    @Override
    public long contentLength() {
        return keySequence.contentLength();
    }
    @Override
    public long getEncodedLength() {
        return keySequence.getEncodedLength();
    }
    @Override
    public String format(String indent, boolean verbose) throws ParseException {
        return keySequence.format(indent, verbose);
    }

}
