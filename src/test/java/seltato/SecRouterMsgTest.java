/*
 * Encodes one instance of each SecRouter message type, decodes it again with SecRouterMsg.decode,
 * and expects the same class and identical DER bytes. One decoded field is read back through its
 * getter. A tagged empty sequence with a tag the decoder does not map must be rejected.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

/** SecRouter messages: DER round trip. */
class SecRouterMsgTest {

    @Test
    void everyMessageRoundTrips() throws Exception {
        SecRouterMsg[] messages = {
            new GetChallengeRequest("S1", new byte[] {1, 2, 3}), new GetChallengeResponse("S1", new byte[20]),
            new CreateSecSignIdAuthSessionRequest("S1", "alice", "id.example", 25100),
            new CreateSecSignIdAuthSessionResponse(1, new byte[] {9}),
            new GetSecSignIdAuthSessionStateRequest("S1", true, "/"),
            new GetSecSignIdAuthSessionStateResponse(2, "alice"),
            new CancelSecSignIdAuthSessionRequest("S1"), new CancelSecSignIdAuthSessionResponse(),
            new AbortLoginRequest("S1", false, "canceled"),
            new VerifySignedChallengeRequest("S1", new byte[] {4, 5}, "/app"),
            new VerifySignedChallengeResponse("CN=Alice"), new SRResultCodeResponse(3, "refused") };
        for (SecRouterMsg m : messages) {
            // Comparing the re-encoded bytes shows every field survived, without needing equals on
            // each message type.
            SecRouterMsg back = SecRouterMsg.decode(m.getEncoded());
            assertSame(m.getClass(), back.getClass(), m.getName());
            assertArrayEquals(m.getEncoded(), back.getEncoded(), m.getName());
        }
        // Byte equality alone would not show that the getter returns the decoded subject field.
        assertEquals("alice", ((GetSecSignIdAuthSessionStateResponse) SecRouterMsg.decode(messages[5].getEncoded())).getSubject());
        assertThrows(ParseException.class, () -> SecRouterMsg.decode(new Asn1Tagged(new AsnSequence(true), 30, false).getEncoded()));
    }
}
