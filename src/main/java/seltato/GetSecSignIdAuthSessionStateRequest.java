package seltato;

/**
 * Asks the SecRouter for the state of the SecSign ID login session that a
 * {@link CreateSecSignIdAuthSessionRequest} started.
 */
public class GetSecSignIdAuthSessionStateRequest extends SecRouterMsg {

    private String sessionId;
    private boolean endSession;
    private String targetPath;

    /**
     * @param sessionId The session ID.
     * @param endSession True if the SecRouter ends the SecSign ID session once it is no
     * longer pending.
     * @param targetPath The path the session is for.
     */
    public GetSecSignIdAuthSessionStateRequest(String sessionId, boolean endSession, String targetPath) {
        this.sessionId = sessionId;
        this.endSession = endSession;
        this.targetPath = targetPath;
    }

    /**
     * Reads the request from its SEQUENCE.
     */
    public GetSecSignIdAuthSessionStateRequest(AsnSequence seq) {
        sessionId = ((Utf8String) seq.getElement(0)).toString();
        endSession = ((Asn1Boolean) seq.getElement(1)).getValue();
        targetPath = ((Utf8String) seq.getElement(2)).toString();
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Utf8String(sessionId));
        seq.addElement(new Asn1Boolean(endSession));
        seq.addElement(new Utf8String(targetPath));
        return new Asn1Tagged(seq, 15, false);
    }

    /** Returns the session ID. */
    public String getSessionId() {
        return sessionId;
    }

    /** Returns true if the SecRouter ends the session once it is no longer pending. */
    public boolean isEndSession() {
        return endSession;
    }

    @Override
    public String getName() {
        return "SRGetSecSignIdAuthSessionStateRequest";
    }
}
