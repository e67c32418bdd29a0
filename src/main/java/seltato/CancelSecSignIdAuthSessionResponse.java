/*
 * Models a response with no payload: the sequence constructor ignores its input, and encoding
 * wraps an empty sequence under tag 18.
 */
package seltato;

public class CancelSecSignIdAuthSessionResponse extends SecRouterMsg {

    public CancelSecSignIdAuthSessionResponse() {
    }

    public CancelSecSignIdAuthSessionResponse(AsnSequence seq) {
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        return new Asn1Tagged(seq, 18, false);
    }

    @Override
    public String getName() {
        return "SRCancelSecSignIdAuthSessionResponse";
    }
}
