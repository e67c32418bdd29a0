package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * The state of a SecSign ID login session, and the subject of the session
 * once it is accepted.
 */
public class GetSecSignIdAuthSessionStateResponse extends SecRouterMsg {

    /** The user has not answered yet. */
    public static final int PENDING = 1;
    /** The user accepted the login. */
    public static final int ACCEPTED = 2;
    /** The login was canceled. */
    public static final int CANCELED = 3;

    private int state;
    private String subject;

    /**
     * @param state The state: {@link #PENDING}, {@link #ACCEPTED} or {@link #CANCELED}.
     * @param subject The subject of the session once it is accepted, or null.
     */
    public GetSecSignIdAuthSessionStateResponse(int state, String subject) {
        this.state = state;
        this.subject = subject;
    }

    /**
     * Reads the response from its SEQUENCE.
     */
    public GetSecSignIdAuthSessionStateResponse(AsnSequence seq) throws ParseException {
        state = ((Asn1Integer2) seq.getElement(0)).getValue().intValue();
        if (seq.elementCount() > 1) {
            subject = ((Asn1Tagged) seq.getElement(1)).getObject().toString();
        }
    }

    @Override
    protected Asn1Tagged encode() {
        final AsnSequence seq = new AsnSequence(true);
        seq.addElement(new Asn1Integer2(BigInteger.valueOf(state)));
        if (null != subject) {
            seq.addElement(new Asn1Tagged(new Utf8String(subject), 0, false));
        }
        return new Asn1Tagged(seq, 16, false);
    }

    /** Returns the state: {@link #PENDING}, {@link #ACCEPTED} or {@link #CANCELED}. */
    public int getState() {
        return state;
    }

    /** Returns the subject of the session once it is accepted, or null. */
    public String getSubject() {
        return subject;
    }

    @Override
    public String getName() {
        return "SRGetSecSignIdAuthSessionStateResponse";
    }
}
