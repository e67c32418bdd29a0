package seltato;

import java.text.ParseException;

/**
 * A message between SecAuthenticator and the SecRouter: a SEQUENCE that is
 * EXPLICIT tagged with the context tag of its message type, sent as a DER
 * body to <code>/~~~SecRouterMsg~~~</code>.
 */
public abstract class SecRouterMsg {

    /**
     * Returns the message as its tagged SEQUENCE.
     */
    protected abstract Asn1Tagged encode();

    /**
     * Returns the name of the message type.
     */
    public abstract String getName();

    /**
     * Returns the DER encoding of the message.
     */
    public byte[] getEncoded() {
        return encode().getEncoded();
    }

    /**
     * Reads a message from its DER encoding; the context tag tells its type.
     * @param data The DER encoding.
     * @return The message.
     * @throws ParseException If the data is no known message.
     */
    public static SecRouterMsg decode(byte[] data) throws ParseException {
        final Asn1Object obj = DerCodec.readObjectFromBytes(data);
        if (!(obj instanceof Asn1Tagged)) {
            throw new ParseException("SecRouter message is not tagged.", 0);
        }
        final Asn1Tagged tagged = (Asn1Tagged) obj;
        final AsnSequence seq = (AsnSequence) tagged.getObject();
        switch (tagged.getTagNo()) {
        case 11:
            return new GetChallengeRequest(seq);
        case 12:
            return new GetChallengeResponse(seq);
        case 13:
            return new CreateSecSignIdAuthSessionRequest(seq);
        case 14:
            return new CreateSecSignIdAuthSessionResponse(seq);
        case 15:
            return new GetSecSignIdAuthSessionStateRequest(seq);
        case 16:
            return new GetSecSignIdAuthSessionStateResponse(seq);
        case 17:
            return new CancelSecSignIdAuthSessionRequest(seq);
        case 18:
            return new CancelSecSignIdAuthSessionResponse(seq);
        case 19:
            return new AbortLoginRequest(seq);
        case 20:
            return new VerifySignedChallengeRequest(seq);
        case 21:
            return new VerifySignedChallengeResponse(seq);
        case 22:
            return new SRResultCodeResponse(seq);
        default:
            throw new ParseException("Unknown SecRouter message tag " + tagged.getTagNo() + ".", 0);
        }
    }
}
