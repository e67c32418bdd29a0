package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.ParseException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SecRouter messages: DER round trip, and a card login against the SecRouter stand-in. */
class SecRouterMsgTest {

    @TempDir
    Path dir;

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
            SecRouterMsg back = SecRouterMsg.decode(m.getEncoded());
            assertSame(m.getClass(), back.getClass(), m.getName());
            assertArrayEquals(m.getEncoded(), back.getEncoded(), m.getName());
        }
        assertEquals("alice", ((GetSecSignIdAuthSessionStateResponse) SecRouterMsg.decode(messages[5].getEncoded())).getSubject());
        assertThrows(ParseException.class, () -> SecRouterMsg.decode(new Asn1Tagged(new AsnSequence(true), 30, false).getEncoded()));
    }

    @Test
    void loginWithSignedChallenge() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        for (String name : new String[] {"alice", "mallory"}) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", name,
                    "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-storepass", "secret",
                    "-keystore", dir.resolve("k.p12").toString()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, p.waitFor());
        }
        try (InputStream in = new FileInputStream(dir.resolve("k.p12").toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        X509Certificate alice = (X509Certificate) keys.getCertificate("alice");
        SecRouterStandIn router = new SecRouterStandIn(0);
        try {
            router.acceptCertificate(alice);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("secrouter", router.getCertificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            URL url = new URL("https://127.0.0.1:" + router.getPort() + "/~~~SecRouterMsg~~~");

            GetChallengeResponse challenge = (GetChallengeResponse) send(url, tls, new GetChallengeRequest(null, alice.getEncoded()));
            Signature sig = Signature.getInstance("NONEwithRSA");
            sig.initSign((PrivateKey) keys.getKey("alice", "secret".toCharArray()));
            sig.update(challenge.getChallenge());
            byte[] signed = sig.sign();
            signed[0] ^= 1;
            SRResultCodeResponse bad = (SRResultCodeResponse) send(url, tls, new VerifySignedChallengeRequest(challenge.getSessionId(), signed, "/"));
            assertEquals(SecRouterStandIn.SIGNATURE_INVALID, bad.getResultCode());

            challenge = (GetChallengeResponse) send(url, tls, new GetChallengeRequest(null, alice.getEncoded()));
            sig.update(challenge.getChallenge());
            VerifySignedChallengeResponse ok = (VerifySignedChallengeResponse) send(url, tls,
                    new VerifySignedChallengeRequest(challenge.getSessionId(), sig.sign(), "/"));
            assertEquals("CN=alice", ok.getSubject());

            SRResultCodeResponse refused = (SRResultCodeResponse) send(url, tls,
                    new GetChallengeRequest(null, keys.getCertificate("mallory").getEncoded()));
            assertEquals(SecRouterStandIn.CERTIFICATE_REFUSED, refused.getResultCode());
            assertTrue(refused.getMessage().contains("CN=mallory"));
        } finally {
            router.stop();
        }
    }

    private static SecRouterMsg send(URL url, SSLContext tls, SecRouterMsg msg) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setSSLSocketFactory(tls.getSocketFactory());
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(msg.getEncoded());
        }
        try (InputStream in = con.getInputStream()) {
            return SecRouterMsg.decode(in.readAllBytes());
        }
    }
}
