/*
 * Tests TlsSocket and TlsSessionCache against EchoServer, a JSSE server thread on loopback. It
 * serves one connection at a time, is limited to one protocol and cipher suite, and records
 * session ids, client certificates and its last failure. keys must run first: it widens the JDK's
 * disabled-algorithm list and creates the server and client PKCS#12 stores that both sides use.
 * ping connects, sends one line and returns the echo, checking the server certificate on every
 * call. tamperingRelay sits between client and server and flips one bit in a chosen server record,
 * so the tests can see which alert each side raises.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** TlsSocket against a JSSE echo server on 127.0.0.1 (self-signed RSA keys made by keytool). */
class TlsSocketTest {

    @TempDir
    static Path dir;

    /**
     * The server's identity. ping checks that it is the certificate the client sees.
     */
    static KeyStore server;
    /**
     * The client's identity, and also the trust anchor the server uses for client authentication.
     */
    static KeyStore client;

    static KeyStore keyStore(String name) throws Exception {
        // keytool is taken from the PATH and its output is discarded. A zero exit is required
        // before the store is read back from dir.
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "k",
                "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12", "-storepass", "secret",
                "-keystore", dir.resolve(name + ".p12").toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve(name + ".p12").toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    @BeforeAll
    static void keys() throws Exception {
        // TLS 1.0, 1.1 and RSA key exchange are off in the JDK by default; the server offers them here
        Security.setProperty("jdk.tls.disabledAlgorithms",
                Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("(TLSv1(\\.1)?|TLS_RSA_\\*),", ""));
        // JSSE resumes only sessions with the extended master secret (RFC 7627), which the client does not send
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        // The server store uses CN=localhost, the name ping connects to.
        server = keyStore("localhost");
        client = keyStore("client");
    }

    /** Answers one line per connection, one connection after another; notes what it saw. */
    static class EchoServer extends Thread {
        final SSLServerSocket socket;
        final List<byte[]> sessionIds = new ArrayList<>();
        volatile Certificate[] clientCertificates;
        volatile Exception failure;

        EchoServer(String protocol, String suite, boolean needClientAuth) throws Exception {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init(server, "secret".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(client);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            socket = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(0, 5,
                    java.net.InetAddress.getByName("127.0.0.1"));
            socket.setEnabledProtocols(new String[] { protocol });
            socket.setEnabledCipherSuites(new String[] { suite });
            socket.setNeedClientAuth(needClientAuth);
            // Daemon, so a server left blocked in accept does not keep the JVM alive. start()
            // comes last so that run sees the fully configured socket.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            while (true) {
                // Connections are served one by one, and a second client waits in the backlog
                // until this one is closed.
                try (SSLSocket s = (SSLSocket)socket.accept()) {
                    s.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // The first read completes the handshake, so the session id taken next is the
                    // negotiated one.
                    String line = in.readLine();
                    sessionIds.add(s.getSession().getId());
                    if (s.getNeedClientAuth()) {
                        clientCertificates = s.getSession().getPeerCertificates();
                    }
                    s.getOutputStream().write((line + "\n").getBytes());
                    s.getOutputStream().flush();
                    // Waits for one more byte or end of stream, so the connection stays open until
                    // the client closes it or the 5-second timeout passes.
                    in.read();
                } catch (Exception e) {
                    // Any failure, including one caused by a tampered record, is kept for the test
                    // to inspect. The loop ends only once the server socket has been closed.
                    failure = e;
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        }
    }

    static TlsSessionCache cache() throws Exception {
        // Each call gives a separate cache, so sessions are shared only between pings handed the
        // same instance.
        return new TlsSessionCache(new RandomSource(new SecureRandom()), 60);
    }

    /** Connects, sends a line and returns the echo. */
    static String ping(TlsSessionCache cache, int port) throws Exception {
        try (TlsSocket s = new TlsSocket(cache, 1, 3, "localhost", port, false, "localhost", 5000)) {
            s.getOutputStream().write("ping\n".getBytes());
            // The peer certificate is checked after the request is written and before the reply is
            // read.
            assertArrayEquals(server.getCertificate("k").getEncoded(), s.getPeerCertificates()[0].getEncoded());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    @ParameterizedTest
    @CsvSource({ "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2, TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLSv1.1, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLSv1, TLS_RSA_WITH_AES_128_CBC_SHA" })
    void connectsAndEchoes(String protocol, String suite) throws Exception {
        EchoServer echo = new EchoServer(protocol, suite, false);
        // Each parameter row limits the server to that protocol and suite, so the client must
        // negotiate exactly that pair.
        assertEquals("ping", ping(cache(), echo.socket.getLocalPort()));
        echo.socket.close();
    }

    @Test
    void resumesTheSessionWithTheSameCache() throws Exception {
        EchoServer echo = new EchoServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", false);
        TlsSessionCache cache = cache();
        int port = echo.socket.getLocalPort();
        assertEquals("ping", ping(cache, port));
        // After the first ping the cache holds a session for localhost and this port, and its id
        // is kept for comparison.
        byte[] id = cache.getSession("localhost", port).getSessionId();
        assertEquals("ping", ping(cache, port));
        assertArrayEquals(id, cache.getSession("localhost", port).getSessionId());
        // The server saw the same session id on both connections, so the second handshake resumed
        // the first session.
        assertArrayEquals(echo.sessionIds.get(0), echo.sessionIds.get(1));
        assertEquals("ping", ping(cache(), port));
        // A new cache has no session to offer, so the third connection gets a new id. sessionIds
        // entries 0 and 1 are equal, and entry 2 differs.
        assertFalse(java.util.Arrays.equals(id, echo.sessionIds.get(2)));
        echo.socket.close();
    }

    @Test
    void authenticatesTheClient() throws Exception {
        EchoServer echo = new EchoServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", true);
        TlsSessionCache cache = cache();
        byte[] p12 = java.nio.file.Files.readAllBytes(dir.resolve("client.p12"));
        // The client key and certificate from client.p12 reach the cache that ping uses through
        // CertChain, SoftKeyCard and KeystoreCryptoProvider.
        cache.setCredentials(new KeystoreCryptoProvider(new SoftKeyCard(new CertChain(p12, null), "secret")));
        assertEquals("ping", ping(cache, echo.socket.getLocalPort()));
        // The client certificate as the server saw it must be the one in client.p12.
        assertArrayEquals(client.getCertificate("k").getEncoded(), echo.clientCertificates[0].getEncoded());
        echo.socket.close();
    }

    @Test
    void failsWithoutACommonCipherSuite() throws Exception {
        // The server offers only an AES-GCM suite, and the client rejects the connection with
        // alert 40.
        EchoServer echo = new EchoServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", false);
        TlsException e = assertThrows(TlsException.class, () -> ping(cache(), echo.socket.getLocalPort()));
        assertEquals(40, e.getAlert()); // handshake_failure
        echo.socket.close();
    }

    /**
     * Relays between the client and the server, changing the last byte of the first server record
     * of the given type (23 application data) or of the handshake message of the given type (12
     * server key exchange).
     */
    static int tamperingRelay(int serverPort, int recordType, int messageType) throws IOException {
        // Backlog 1 on a free loopback port. The relay serves exactly one client, then its thread
        // ends.
        ServerSocket relay = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket c = relay.accept(); Socket s = new Socket("127.0.0.1", serverPort)) {
                // Client-to-server traffic is copied unchanged (-1, -1) on its own thread, while
                // this thread copies server-to-client with tampering.
                new Thread(() -> copy(c, s, -1, -1)).start();
                copy(s, c, recordType, messageType);
            } catch (IOException ignored) {
            }
        }).start();
        // Returns at once while accept runs on the relay thread, so the client can connect to this
        // port afterwards.
        return relay.getLocalPort();
    }

    static void copy(Socket from, Socket to, int recordType, int messageType) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // changed starts true when recordType is negative, so no byte in that direction is
            // touched.
            boolean changed = recordType < 0;
            byte[] header;
            // Each TLS record starts with a 5-byte header: the type, two version bytes and a
            // big-endian body length. For example, 17 03 03 00 40 is a 64-byte application-data
            // record.
            while ((header = in.readNBytes(5)).length == 5) {
                byte[] body = in.readNBytes(((header[3] & 0xFF) << 8) | (header[4] & 0xFF));
                for (int p = 0; !changed && header[0] == recordType && p < body.length; ) {
                    // For whole records (messageType < 0), len is body.length - 1, so the flipped
                    // byte is body[body.length - 2]. For handshake records, each message has a
                    // 1-byte type and a 3-byte length, so len is that length plus 4. For example,
                    // a server key exchange of length 0x000129 gives len 301 and flips its last
                    // byte, body[p + 300].
                    int len = messageType < 0 ? body.length - 1
                            : ((body[p + 1] & 0xFF) << 16 | (body[p + 2] & 0xFF) << 8 | (body[p + 3] & 0xFF)) + 4;
                    if (messageType < 0 || body[p] == messageType) {
                        body[p + len - 1] ^= 1;
                        changed = true;
                    }
                    p += len;
                }
                // The header is written unchanged because flipping a bit does not alter the body
                // length.
                out.write(header);
                out.write(body);
            }
            // When this side's stream ends, the output to the other side is half-closed, so its
            // reader sees end of stream.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    @Test
    void changedApplicationDataGivesBadRecordMac() throws Exception {
        EchoServer echo = new EchoServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", false);
        // Record type 23 with no message type flips a byte in the first application-data record
        // from the server, the one carrying the echoed line.
        int port = tamperingRelay(echo.socket.getLocalPort(), 23, -1);
        IOException e = assertThrows(IOException.class, () -> ping(cache(), port));
        assertTrue(e.getMessage().contains("bad record mac"), e.getMessage());
        // Polls up to 50 times at 100 ms intervals for the server to record the alert.
        for (int i = 0; i < 50 && null == echo.failure; i++) {
            Thread.sleep(100); // the server reads the alert
        }
        assertTrue(echo.failure.getMessage().contains("bad_record_mac"), echo.failure.toString());
        echo.socket.close();
    }

    @Test
    void changedServerKeyExchangeSignatureIsRefused() throws Exception {
        EchoServer echo = new EchoServer("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", false);
        // Record type 22 is handshake and message 12 is the server key exchange. In TLS 1.2 its
        // last bytes are the server's signature, so the flipped byte breaks that signature.
        int port = tamperingRelay(echo.socket.getLocalPort(), 22, 12);
        TlsException e = assertThrows(TlsException.class, () -> ping(cache(), port));
        assertEquals(51, e.getAlert()); // decrypt_error
        echo.socket.close();
    }
}
