package seltato;

public class CancelSecSignIdAuthSessionRequest extends SecRouterMsg {

    private String sessionId;

    public CancelSecSignIdAuthSessionRequest(String sessionId) {
        this.sessionId = sessionId;
    }

    public CancelSecSignIdAuthSessionRequest(AsnSequence seq) {
        this.sessionId = ((Utf8String) seq.getElement(0)).toString();
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(sessionId));
        return new Asn1Tagged(seq, 17, false);
    }

    @Override
    public String getName() {
        return "SRCancelSecSignIdAuthSessionRequest";
    }
}
