package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * RSA Signature Scheme with Appendix - Probabilistic Signature Scheme (PSS)
 * parameters.
 * <pre>
 *  RSASSA-PSS-params ::= SEQUENCE {
 *      hashAlgorithm      [0] HashAlgorithm,
 *      maskGenAlgorithm   [1] MaskGenAlgorithm,
 *      saltLength         [2] INTEGER DEFAULT 20,
 *      trailerField       [3] INTEGER DEFAULT 1 }
 *    HashAlgorithm ::= AlgorithmIdentifier
 *    MaskGenAlgorithm ::= AlgorithmIdentifier
 * </pre>
 */
public class RsaPssParams extends Asn1Object implements Asn1Encodable {

    private ObjectIdentifier hashAlgorithm;
    private boolean hasHashNullParam = false;
    private boolean mgfParamNull = false;
    private int saltLength = 20;

    /**
     * Constructs a PSS parameters object from a given hashAlgorithm and an
     * associated <tt>saltLength</tt>.
     * 
     * @param hashAlgorithm hash function used for hashing the input of the mgf1
     *          function to generate a mask octet string
     * @param saltLength the salt length in bytes
     */
    public RsaPssParams(ObjectIdentifier hashAlgorithm, int saltLength) {
        this.hashAlgorithm = hashAlgorithm;
        this.saltLength = saltLength;
    }

    /**
     * Constructs a PSS parameters object from a given ASN.1 representation.
     * This method throws ParseException after unknown tags found in the ASN.1
     * object or unsupported values for the mask generation function and the
     * trailer.
     * 
     * @param rsaPssParamseq
     *          ASN.1 representation of the PSS parameters which will be
     *          interpreted from an acceptor point of view rather than from a
     *          creator's point of view.
     * @param expectedHashAlgo
     *          hash algorithm the PSS hash algorithm has to match, or null
     * @throws ParseException
     */
    public RsaPssParams(AsnSequence rsaPssParamseq, ObjectIdentifier expectedHashAlgo) throws ParseException {
        hashAlgorithm = new ObjectIdentifier(ObjectIdentifier.PSS_DEFAULT_HASH);
        ObjectIdentifier mgfAlgo = new ObjectIdentifier(ObjectIdentifier.MGF1);
        ObjectIdentifier hashAlgo = new ObjectIdentifier(ObjectIdentifier.PSS_DEFAULT_HASH);
        int trailer = 1;
        for (int i = 0; i < rsaPssParamseq.elementCount(); i++) {
            Asn1Tagged field = (Asn1Tagged) rsaPssParamseq.getElement(i);
            int tag = field.getTagNo();
            Asn1Object value = field.getObject();
            switch (tag) {
                case 0:
                    AlgorithmIdentifier hashAlgoId = new AlgorithmIdentifier((AsnSequence) value);
                    hashAlgorithm = hashAlgoId.getAlgorithm();
                    hasHashNullParam = (hashAlgoId.getParameters() != null);
                    break;
                case 1:
                    AlgorithmIdentifier maskGenAlgoId = new AlgorithmIdentifier((AsnSequence) value);
                    mgfAlgo = maskGenAlgoId.getAlgorithm();
                    AsnSequence mgfParams = (AsnSequence) maskGenAlgoId.getParameters();
                    switch (mgfParams.elementCount()) {
                        case 2:
                            if (!(mgfParams.getElement(1) instanceof Asn1Null)) {
                                throw new ParseException("The 2nd. PSS mask generation function's parameter needs to be null. " + mgfParams, 0);
                            } else {
                                this.mgfParamNull = true;
                            }
                            // falls through
                        case 1:
                            hashAlgo = (ObjectIdentifier) mgfParams.getElement(0);
                            break;
                        default:
                            throw new ParseException("The PSS mask generation function needs to have exactly 1 or 2" + " parameters, not " + mgfParams.elementCount(), 0);
                    }
                    break;
                case 2:
                    saltLength = ((Asn1Integer2) value).getValue().intValue();
                    break;
                case 3:
                    trailer = ((Asn1Integer2) value).getValue().intValue();
                    break;
                default:
                    throw new ParseException("RSASSA-PSS-params contain unknown tag " + tag, 0);
            }
        }
        if (null != expectedHashAlgo && !hashAlgorithm.equals(expectedHashAlgo)) {
            throw new ParseException("The SignerInfo's hash algorithm " + expectedHashAlgo + " does not match the PSS hash algorithm " + hashAlgorithm + ".", 0);
        }

        if (!mgfAlgo.matches(ObjectIdentifier.MGF1)) {
            throw new ParseException("The PSS mask generation function " + mgfAlgo + " is not supported. Only MGF1 is supported.", 0);
        }
        if (!hashAlgo.equals(hashAlgorithm)) {
            throw new ParseException("The PSS MGF1 hash algorithm " + hashAlgo + " does not match the PSS hash algorithm " + hashAlgorithm + ".", 0);
        }
        if (trailer != 1) {
            throw new ParseException("The PSS trailer is not 1 but " + trailer,0);
        }
    }

    /**
     * Retrieves the hash algorithm used for hashing the input of the mask generation function.
     * @return ObjectIdentifier of the hash Function used
     */
    public ObjectIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Retrieves the salt length.
     * @return the salt length
     */
    public int getSaltLength() {
        return saltLength;
    }

    private final AsnSequence toSequence() {
        AsnSequence pssParamSequence = new AsnSequence(true);
        // adds a hashAlgorithm only for non-default values
        if (!hashAlgorithm.matches(ObjectIdentifier.PSS_DEFAULT_HASH)) {
            AlgorithmIdentifier hashAlgoId = new AlgorithmIdentifier(hashAlgorithm, hasHashNullParam ? new Asn1Null() : null);
            pssParamSequence.addElement(new Asn1Tagged(hashAlgoId, 0, false));
        }
        // adds an MGF1 maskGenAlgorithm only for a non-default hash algorithm
        if (!hashAlgorithm.matches(ObjectIdentifier.PSS_DEFAULT_HASH)) {
            AsnSequence mgfAlgoParams = new AsnSequence(true);
            mgfAlgoParams.addElement(hashAlgorithm);
            if (mgfParamNull) {
                mgfAlgoParams.addElement(new Asn1Null());
            }
            AlgorithmIdentifier mgfAlgoId = new AlgorithmIdentifier(new ObjectIdentifier(ObjectIdentifier.MGF1), mgfAlgoParams);
            pssParamSequence.addElement(new Asn1Tagged(mgfAlgoId, 1, false));
        }
        if (saltLength != 20) {
            pssParamSequence.addElement(new Asn1Tagged(new Asn1Integer2(BigInteger.valueOf(saltLength)), 2, false));
        } 
        return pssParamSequence;
    }

    @Override
    public byte[] encode() {
        return this.toSequence().encode();
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        this.toSequence().encodeTo(out);
    }

    @Override
    public long contentLength() {
        return this.toSequence().contentLength();
    }

    @Override
    public long getEncodedLength() {
        return this.toSequence().getEncodedLength();
    }

    @Override
    public String format(String indent, boolean verbose) throws ParseException {
        return this.toSequence().format(indent, verbose);
    }

}
