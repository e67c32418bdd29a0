package seltato;

import java.text.ParseException;

public class AbortLoginRequest extends SecRouterMsg {

    private String sessionId;
    private boolean keepSession;
    private String message;

    public AbortLoginRequest(String sessionId, boolean keepSession, String message) {
        this.sessionId = sessionId;
        this.keepSession = keepSession;
        this.message = message;
    }

    public AbortLoginRequest(AsnSequence seq) throws ParseException {
        sessionId = ((Utf8String) seq.getElement(0)).toString();
        keepSession = ((Asn1Boolean) seq.getElement(1)).getValue();
        if (seq.elementCount() > 2) {
            message = ((Asn1Tagged) seq.getElement(2)).getObject()
                .toString();
        }
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(sessionId));
        seq.addElement(new Asn1Boolean(keepSession));
        if (null != message) {
            Asn1Tagged msgTag = new Asn1Tagged(new Utf8String(message), 0, false);
            seq.addElement(msgTag);
        }
        return new Asn1Tagged(seq, 19, false);
    }

    @Override
    public String getName() {
        return "SRAbortLoginRequest";
    }
}
