package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Returns the challenge of a {@link GetChallengeResponse}, signed with the
 * authentication key, to the SecRouter.
 */
public class VerifySignedChallengeRequest extends SecRouterMsg {

    private String sessionId;
    private byte[] signedChallenge;
    private String targetPath;

    /**
     * @param sessionId The session ID the SecRouter gave with the challenge.
     * @param signedChallenge The signature of the challenge.
     * @param targetPath The path the session is for.
     */
    public VerifySignedChallengeRequest(String sessionId, byte[] signedChallenge, String targetPath) {
        this.sessionId = sessionId;
        this.signedChallenge = signedChallenge;
        this.targetPath = targetPath;
    }

    /**
     * Reads the request from its SEQUENCE.
     */
    public VerifySignedChallengeRequest(AsnSequence seq) throws ParseException {
        sessionId = ((Utf8String) seq.getElement(0)).toString();
        try {
            signedChallenge = ((AsnOctetString) seq.getElement(1)).getContent();
        } catch (IOException ex) {
            throw new ParseException("Parsing of the signed challenge in SRVerifySignedChallengeRequest failed: "
                                     + ex.getMessage(), 0);
        }
        targetPath = ((Utf8String) seq.getElement(2)).toString();
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(sessionId));
        seq.addElement(new AsnOctetString(signedChallenge));
        seq.addElement(new Utf8String(targetPath));
        return new Asn1Tagged(seq, 20, false);
    }

    /** Returns the session ID. */
    public String getSessionId() {
        return sessionId;
    }

    /** Returns the signature of the challenge. */
    public byte[] getSignedChallenge() {
        return signedChallenge;
    }

    @Override
    public String getName() {
        return "SRVerifySignedChallengeRequest";
    }
}
