package seltato;

public class CancelSecSignIdAuthSessionRequest extends SecRouterMsg {

    private String sessionId;

    public CancelSecSignIdAuthSessionRequest(String sessionId) {
        this.sessionId = sessionId;
    }

    public CancelSecSignIdAuthSessionRequest(Asn1Sequence seq) {
        this.sessionId = ((Utf8String) seq.getElement(0)).toString();
    }

    @Override
    protected Asn1Tagged encode() {
        final Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new Utf8String(sessionId));
        return new Asn1Tagged(seq, 17, false);
    }

    @Override
    public String getName() {
        return "SRCancelSecSignIdAuthSessionRequest";
    }
}
