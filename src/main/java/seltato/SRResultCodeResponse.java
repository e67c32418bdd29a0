package seltato;

import java.math.BigInteger;

/**
 * The SecRouter's result of a request that has no other answer, or of one
 * that failed: a result code (1 = OK) and a message.
 */
public class SRResultCodeResponse extends SecRouterMsg {

    private int resultCode;
    private String message;

    /**
     * @param resultCode The result code, 1 for OK.
     * @param message The text of the result.
     */
    public SRResultCodeResponse(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    /**
     * Reads the response from its SEQUENCE.
     */
    public SRResultCodeResponse(AsnSequence seq) {
        resultCode = ((Asn1Integer2) seq.getElement(0)).getValue().intValue();
        message = ((Utf8String) seq.getElement(1)).toString();
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Asn1Integer2(BigInteger.valueOf(resultCode)));
        seq.addElement(new Utf8String(message));
        return new Asn1Tagged(seq, 22, false);
    }

    /** Returns the result code, 1 for OK. */
    public int getResultCode() {
        return resultCode;
    }

    /** Returns the text of the result. */
    public String getMessage() {
        return message;
    }

    @Override
    public String getName() {
        return "SRResultCodeResponse";
    }
}
