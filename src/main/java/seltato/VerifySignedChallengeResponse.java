package seltato;

/**
 * The SecRouter's answer to an accepted {@link VerifySignedChallengeRequest}:
 * the subject of the session it opened.
 */
public class VerifySignedChallengeResponse extends SecRouterMsg {

    private String subject;

    /**
     * @param subject The subject of the session.
     */
    public VerifySignedChallengeResponse(String subject) {
        this.subject = subject;
    }

    /**
     * Reads the response from its SEQUENCE.
     */
    public VerifySignedChallengeResponse(AsnSequence seq) {
        subject = ((Utf8String) seq.getElement(0)).toString();
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(subject));
        return new Asn1Tagged(seq, 21, false);
    }

    /** Returns the subject of the session. */
    public String getSubject() {
        return subject;
    }

    @Override
    public String getName() {
        return "SRVerifySignedChallengeResponse";
    }
}
