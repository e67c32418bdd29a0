package seltato;

import java.io.IOException;
import java.text.ParseException;

public class GetChallengeResponse extends SecRouterMsg {

    private String sessionId;
    private byte[] challenge;

    public GetChallengeResponse(AsnSequence seq) throws ParseException {
        sessionId = ((Utf8String) seq.getElement(0)).toString();
        try {
            challenge = ((AsnOctetString) seq.getElement(1)).getContent();
        } catch (IOException ex) {
            throw new ParseException("Parsing of the challenge in SRGetChallengeResponse failed: "
                                     + ex.getMessage(), 0);
        }
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(sessionId));
        seq.addElement(new AsnOctetString(challenge));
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
