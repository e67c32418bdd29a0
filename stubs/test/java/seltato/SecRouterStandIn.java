/*
 * Stand-in for the SecRouter, the server SecAuthenticator logs in to (and for the SecSign ID
 * server behind it), which cannot be had here. A test source, never in SecAuthenticator.jar.
 * An HTTPS server on 127.0.0.1 with its own certificate, made by keytool at start, that takes
 * the SecRouterMsg DER bodies POSTed to /~~~SecRouterMsg~~~:
 *  - GetChallengeRequest: refuses a certificate it was not told to accept (result code 3),
 *    else opens a session with a random 20-byte challenge;
 *  - VerifySignedChallengeRequest: verifies the signed challenge (PKCS#1 or ECDSA over the raw
 *    challenge) with the key of that certificate and answers with the certificate's subject,
 *    or with result code 5;
 *  - CreateSecSignIdAuthSessionRequest: refuses an unknown SecSign ID (result code 6), else
 *    starts a SecSign ID session that stays pending until confirm() accepts it;
 *    GetSecSignIdAuthSessionStateRequest reports its state, CancelSecSignIdAuthSessionRequest
 *    cancels it, AbortLoginRequest ends the session.
 * Start: java -cp target/classes:target/test-classes seltato.SecRouterStandIn PORT SERVERCERT.der
 * [CLIENTCERT.der|pem ... | id:SECSIGNID ...]; it writes its TLS certificate to SERVERCERT.der,
 * and each line read from standard input is a SecSign ID whose pending session it accepts.
 * It serves until it is stopped.
 */
package seltato;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SecRouterStandIn {

    /** Result code: OK. */
    public static final int OK = 1;
    /** Result code: the request could not be read or is no request. */
    public static final int BAD_REQUEST = 2;
    /** Result code: the authentication certificate is not accepted. */
    public static final int CERTIFICATE_REFUSED = 3;
    /** Result code: no such session, or no challenge open in it. */
    public static final int UNKNOWN_SESSION = 4;
    /** Result code: the signed challenge does not verify. */
    public static final int SIGNATURE_INVALID = 5;
    /** Result code: the SecSign ID is unknown. */
    public static final int UNKNOWN_SECSIGNID = 6;

    private static final char[] PASSWORD = "secrouter".toCharArray();

    /** A login session: the certificate and open challenge, or the SecSign ID and its state. */
    private static class Session {
        X509Certificate certificate;
        byte[] challenge;
        String secSignId;
        int state;
        String subject;
    }

    private final SecureRandom random = new SecureRandom();
    private final Set<X509Certificate> accepted = new HashSet<>();
    private final Set<String> secSignIds = new HashSet<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final X509Certificate certificate;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Makes the TLS key and certificate and starts the server on 127.0.0.1.
     * @param port The port, or 0 for a free one.
     */
    public SecRouterStandIn(int port) throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("secrouter", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "secrouter", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "365", "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-keystore", store.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (0 != keytool.waitFor()) {
            throw new IOException("keytool could not make the SecRouter key");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        certificate = (X509Certificate) keys.getCertificate("secrouter");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/~~~SecRouterMsg~~~", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Returns the port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Returns the server's TLS certificate. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** Accepts logins with this authentication certificate. */
    public synchronized void acceptCertificate(X509Certificate cert) {
        accepted.add(cert);
    }

    /** Makes a SecSign ID known. */
    public synchronized void addSecSignId(String secSignId) {
        secSignIds.add(secSignId);
    }

    /**
     * Accepts the pending SecSign ID sessions of a SecSign ID, as its user would on the phone.
     * @return True if a pending session was accepted.
     */
    public synchronized boolean confirm(String secSignId) {
        boolean found = false;
        for (Session s : sessions.values()) {
            if (secSignId.equals(s.secSignId) && GetSecSignIdAuthSessionStateResponse.PENDING == s.state) {
                s.state = GetSecSignIdAuthSessionStateResponse.ACCEPTED;
                s.subject = secSignId;
                found = true;
            }
        }
        return found;
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            SecRouterMsg answer;
            try {
                answer = answer(SecRouterMsg.decode(exchange.getRequestBody().readAllBytes()));
            } catch (Exception e) {
                answer = new SRResultCodeResponse(BAD_REQUEST, "Cannot read the request: " + e);
            }
            byte[] body = answer.getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private synchronized SecRouterMsg answer(SecRouterMsg msg) throws GeneralSecurityException, IOException {
        if (msg instanceof GetChallengeRequest) {
            GetChallengeRequest req = (GetChallengeRequest) msg;
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(req.getCertificate()));
            if (!accepted.contains(cert)) {
                return new SRResultCodeResponse(CERTIFICATE_REFUSED, "The certificate of "
                        + cert.getSubjectX500Principal().getName() + " is not accepted.");
            }
            Session s = new Session();
            s.certificate = cert;
            s.challenge = new byte[20];
            random.nextBytes(s.challenge);
            String id = (null != req.getClientName()) ? req.getClientName() : new BigInteger(64, random).toString(16);
            sessions.put(id, s);
            return new GetChallengeResponse(id, s.challenge);
        }
        if (msg instanceof VerifySignedChallengeRequest) {
            VerifySignedChallengeRequest req = (VerifySignedChallengeRequest) msg;
            Session s = sessions.get(req.getSessionId());
            if (null == s || null == s.challenge) {
                return new SRResultCodeResponse(UNKNOWN_SESSION, "No challenge open in session " + req.getSessionId() + ".");
            }
            String alg = s.certificate.getPublicKey().getAlgorithm();
            Signature sig = Signature.getInstance("NONEwith" + ("EC".equals(alg) ? "ECDSA" : alg));
            sig.initVerify(s.certificate.getPublicKey());
            sig.update(s.challenge);
            s.challenge = null;
            boolean valid;
            try {
                valid = sig.verify(req.getSignedChallenge());
            } catch (SignatureException e) {
                valid = false;
            }
            if (!valid) {
                return new SRResultCodeResponse(SIGNATURE_INVALID, "The signed challenge does not verify.");
            }
            s.subject = s.certificate.getSubjectX500Principal().getName();
            return new VerifySignedChallengeResponse(s.subject);
        }
        if (msg instanceof CreateSecSignIdAuthSessionRequest) {
            CreateSecSignIdAuthSessionRequest req = (CreateSecSignIdAuthSessionRequest) msg;
            if (!secSignIds.contains(req.getLabel())) {
                return new SRResultCodeResponse(UNKNOWN_SECSIGNID, "The SecSign ID " + req.getLabel() + " is unknown.");
            }
            Session s = sessions.computeIfAbsent(req.getContext(), k -> new Session());
            s.secSignId = req.getLabel();
            s.state = GetSecSignIdAuthSessionStateResponse.PENDING;
            s.subject = null;
            return new CreateSecSignIdAuthSessionResponse(s.state, passIcon());
        }
        if (msg instanceof GetSecSignIdAuthSessionStateRequest) {
            GetSecSignIdAuthSessionStateRequest req = (GetSecSignIdAuthSessionStateRequest) msg;
            Session s = sessions.get(req.getSessionId());
            if (null == s || null == s.secSignId) {
                return new SRResultCodeResponse(UNKNOWN_SESSION, "No SecSign ID session " + req.getSessionId() + ".");
            }
            int state = s.state;
            if (req.isEndSession() && GetSecSignIdAuthSessionStateResponse.PENDING != state) {
                s.secSignId = null;
            }
            return new GetSecSignIdAuthSessionStateResponse(state,
                    GetSecSignIdAuthSessionStateResponse.ACCEPTED == state ? s.subject : null);
        }
        if (msg instanceof CancelSecSignIdAuthSessionRequest) {
            Session s = sessions.get(((CancelSecSignIdAuthSessionRequest) msg).getSessionId());
            if (null == s || null == s.secSignId) {
                return new SRResultCodeResponse(UNKNOWN_SESSION, "No SecSign ID session to cancel.");
            }
            s.state = GetSecSignIdAuthSessionStateResponse.CANCELED;
            return new CancelSecSignIdAuthSessionResponse();
        }
        if (msg instanceof AbortLoginRequest) {
            AbortLoginRequest req = (AbortLoginRequest) msg;
            if (!req.isKeepSession()) {
                sessions.remove(req.getSessionId());
            }
            return new SRResultCodeResponse(OK, "Login aborted.");
        }
        return new SRResultCodeResponse(BAD_REQUEST, msg.getName() + " is no request.");
    }

    /** The access pass icon the user compares on the phone: a small image of a random colour. */
    private byte[] passIcon() throws IOException {
        BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics g = icon.getGraphics();
        g.setColor(new Color(random.nextInt(0x1000000)));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", out);
        return out.toByteArray();
    }

    /**
     * Starts the stand-in: PORT SERVERCERT.der [CLIENTCERT ... | id:SECSIGNID ...]. Each line
     * of standard input is a SecSign ID whose pending session is accepted. Serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        SecRouterStandIn router = new SecRouterStandIn(Integer.parseInt(args[0]));
        Files.write(Paths.get(args[1]), router.getCertificate().getEncoded());
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("id:")) {
                router.addSecSignId(args[i].substring(3));
            } else {
                try (InputStream in = new FileInputStream(args[i])) {
                    router.acceptCertificate((X509Certificate) cf.generateCertificate(in));
                }
            }
        }
        System.out.println("SecRouter stand-in on 127.0.0.1:" + router.getPort() + ", certificate in " + args[1]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; null != (line = in.readLine()); ) {
            System.out.println(router.confirm(line.trim()) ? "accepted " + line : "no pending session of " + line);
        }
    }
}
