package seltato;

import java.io.IOException;
import java.text.ParseException;

public class GetChallengeResponse extends SecRouterMsg {

    private String sessionId;
    private byte[] challenge;

    public GetChallengeResponse(Asn1Sequence seq) throws ParseException {
        sessionId = ((Utf8String) seq.getElement(0)).toString();
        try {
            challenge = ((Asn1OctetString) seq.getElement(1)).getContent();
        } catch (IOException ex) {
            throw new ParseException("Parsing of the challenge in SRGetChallengeResponse failed: "
                                     + ex.getMessage(), 0);
        }
    }

    @Override
    protected Asn1Tagged encode() {
        final Asn1Sequence seq = new Asn1Sequence(true);
        seq.addElement(new Utf8String(sessionId));
        seq.addElement(new Asn1OctetString(challenge));
        return new Asn1Tagged(seq, 12, false);
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getName() {
        return "SRGetChallengeResponse";
    }

}
