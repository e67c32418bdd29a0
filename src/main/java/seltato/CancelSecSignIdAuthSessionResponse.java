package seltato;

public class CancelSecSignIdAuthSessionResponse extends SecRouterMsg {

    public CancelSecSignIdAuthSessionResponse() {
    }

    public CancelSecSignIdAuthSessionResponse(Asn1Sequence seq) {
    }

    @Override
    protected Asn1Tagged encode() {
        final Asn1Sequence seq = new Asn1Sequence(true);
        return new Asn1Tagged(seq, 18, false);
    }

    @Override
    public String getName() {
        return "SRCancelSecSignIdAuthSessionResponse";
    }
}
