/*
 * Tests HttpRequest against servers run inside the test on loopback: a plain HTTP server and an
 * HTTPS server that share one handler, plus a hand-written proxy socket that requires Basic
 * authentication. Each request check runs twice, once with the jdk flag true and once false, so
 * both client paths must give the same entries, status codes and redirect handling. The HTTPS key
 * pair is made by keytool during class setup, and the loaded store is kept so a test can compare
 * it with the certificate the client reports. The tests expect that building a ProxyAuthenticator
 * from a proxy list routes later requests through that proxy. After each test the credential
 * provider and the proxy system properties are cleared so no routing carries over.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.*;

import com.sun.net.httpserver.*;

class HttpTest {

	static HttpServer server;
	static HttpsServer https;
	static KeyStore store;
	/**
	 * base is the plain server's root without a path; secure already ends in /data so HTTPS
	 * requests reach the 200 branch of handle.
	 */
	static String base, secure;
	static ExecutorService pool = Executors.newCachedThreadPool();

	@BeforeAll
	static void startServers() throws Exception {
		// Port 0 lets the system choose a free port, which is read back on the next lines to build
		// the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpTest::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		File ks = Files.createTempDirectory("https").resolve("s.p12").toFile();
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12",
			"-storepass", "secret", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=localhost",
			"-ext", "SAN=dns:localhost,ip:127.0.0.1").redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(ks), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "secret".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are set, so the server presents the generated certificate.
		ctx.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", HttpTest::handle);
		https.setExecutor(pool); // a refused client leaves its connection open
		https.start();
		secure = "https://127.0.0.1:" + https.getAddress().getPort() + "/data";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		https.stop(0);
		// Runs after both servers have stopped and interrupts any exchange threads still waiting
		// on connections that refused clients left open.
		pool.shutdownNow();
	}

	@AfterEach
	void noProxy() {
		ProxySocket.setCredentialProvider(null);
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(p);
	}

	/** /data: text with file name; POST echoes method, body and X-Test; /moved: 302 to /data; else 404. */
	static void handle(HttpExchange x) throws IOException {
		// A POST is echoed on any path, so POSTing "abc" with X-Test h1 answers "POST abc h1";
		// without the header the text ends in "null".
		String path = x.getRequestURI().getPath();
		// The body is read in full before the reply, including the empty body of a GET.
		byte[] body = x.getRequestBody().readAllBytes();
		int code = path.equals("/data") ? 200 : path.equals("/moved") ? 302 : 404;
		String text = "POST".equals(x.getRequestMethod())
			? "POST " + new String(body, StandardCharsets.UTF_8) + " " + x.getRequestHeaders().getFirst("X-Test")
			: code == 200 ? "hello" : "no";
		x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		// Every reply, including 404 and 302, names a.txt; the tests read this back through
		// getName.
		x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"a.txt\"");
		if (code == 302)
			x.getResponseHeaders().add("Location", "/data");
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	static String text(CertificateEntry e) {
		return new String(e.getData(), StandardCharsets.UTF_8);
	}

	/**
	 * Each call builds a new cache, so every HTTPS request in a test gets its own.
	 */
	static TlsSessionCache cache() throws SecException {
		return new TlsSessionCache(new RandomSource(new Random()), 60);
	}

	@Test
	void getPostNotFoundAndRedirectThroughBothClients() throws Exception {
		for (boolean jdk : new boolean[] { true, false }) {
			CertificateEntry e = HttpRequest.get(base + "/data", jdk, null, 1, 3, false);
			assertEquals("hello", text(e));
			// The label is expected in lower case even though the server sends charset=UTF-8.
			assertEquals("utf-8", e.getLabel());
			assertEquals("a.txt", e.getName());
			Map<String, String> headers = Collections.singletonMap("X-Test", "h1");
			e = HttpRequest.request(base + "/data", "POST", headers, "abc".getBytes(), "text/plain", false, jdk,
				null, 1, 3, null, false);
			assertEquals("POST abc h1", text(e));
			SecException x = assertThrows(SecException.class, () -> HttpRequest.get(base + "/gone", jdk, null, 1, 3, false));
			assertEquals(404, x.getStatus());
			assertEquals("hello", text(HttpRequest.get(base + "/moved", jdk, null, 1, 3, false)));
		}
		assertEquals("/tmp/x", new ParsedUrl("file:///tmp/x").getPath());
		// A URL with no path before the query still gives the path "/", and the "/" after "?"
		// stays inside the query.
		ParsedUrl query = new ParsedUrl("http://h:81?x=/1");
		assertEquals("h 81 / x=/1", query.getHost() + " " + query.getPort() + " " + query.getPath() + " " + query.getQuery());
	}

	@Test
	void httpsGivesTheBytesAndServerCertificatesOnlyWithAnAcceptingValidator() throws Exception {
		for (boolean jdk : new boolean[] { true, false }) {
			List<String> hosts = new ArrayList<>();
			CertificateValidator accept = (certs, host) -> hosts.add(host);
			CertificateEntry e = HttpRequest.request(secure, "GET", null, null, null, false, jdk, cache(), 1, 3, accept, false);
			assertEquals("hello", text(e));
			// The first certificate the entry reports must be the server's own keytool
			// certificate.
			assertArrayEquals(store.getCertificate("s").getEncoded(), e.getCertificates()[0].getEncoded());
			assertFalse(hosts.isEmpty());
			// The validator's IOException has to reach the caller unchanged, so a refusal cannot
			// be mistaken for success.
			CertificateValidator refuse = (certs, host) -> { throw new IOException("refused"); };
			assertThrows(IOException.class,
				() -> HttpRequest.request(secure, "GET", null, null, null, false, jdk, cache(), 1, 3, refuse, false));
		}
	}

	/**
	 * A proxy on 127.0.0.1 that wants Basic user:pw, then answers a request with the request line it got,
	 * or relays a CONNECT tunnel.
	 */
	static int startProxy() throws IOException {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// A single thread serves one connection at a time; only a CONNECT hands its sockets to two
		// relay threads and moves on.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					String request = StreamUtil.readLine(in), line, auth = null;
					while (!(line = StreamUtil.readLine(in)).isEmpty())
						if (line.toLowerCase().startsWith("proxy-authorization: basic "))
							auth = new String(Base64.getDecoder().decode(line.substring(27).trim()));
					String text = "proxied " + request;
					// Missing or wrong credentials get a 407 challenge and a closed socket, so a
					// client's retry arrives on a new connection.
					if (!"user:pw".equals(auth))
						out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"lab\"\r\n"
							+ "Content-Length: 0\r\n\r\n").getBytes());
					else if (request.startsWith("CONNECT ")) {
						String[] target = request.split(" ")[1].split(":");
						Socket origin = new Socket(target[0], Integer.parseInt(target[1]));
						out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
						new Thread(() -> { try { in.transferTo(origin.getOutputStream()); } catch (IOException e) { } }).start();
						// The client socket closes once the origin side ends; continue then skips
						// the close below so the tunnel stays open until then.
						new Thread(() -> { try { origin.getInputStream().transferTo(out); s.close(); } catch (IOException e) { } }).start();
						continue;
					} else
						out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + text.length() + "\r\n\r\n" + text).getBytes());
					s.close();
				} catch (IOException e) {
					// Any I/O error, on accept or on a single connection, ends the whole proxy
					// thread.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/**
	 * The list holds either user:password@host:port or host:port.
	 */
	static ProxyAuthenticator authenticator(String proxyList) {
		Properties p = new Properties();
		p.setProperty("proxy.https.list", proxyList);
		return new ProxyAuthenticator(new DefaultGuiFactory(), null, new ReaderSettings(new ConfigSource(p)), null, null);
	}

	@Test
	void proxyWithStoredCredentialsAskedCredentialsAndWrongCredentials() throws Exception {
		int port = startProxy();
		String url = "http://origin.test/x";
		authenticator("user:pw@127.0.0.1:" + port);
		// The proxy echoes the absolute URL, so the request never reaches the origin host; the JDK
		// client sends HTTP/1.1 and the other client HTTP/1.0.
		for (boolean jdk : new boolean[] { true, false })
			assertEquals("proxied GET " + url + " HTTP/1." + (jdk ? "1" : "0"),
				text(HttpRequest.get(url, jdk, null, 1, 3, false)));
		CertificateValidator accept = (certs, host) -> { };
		assertEquals("hello", text(HttpRequest.request(secure, "GET", null, null, null, false, false, cache(), 1, 3, accept, false)));

		// Without stored credentials the client has to ask, so this thread polls every 50 ms for a
		// visible ProxyAuthDialog and answers it on the event thread.
		authenticator("127.0.0.1:" + port);
		Thread answer = new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof ProxyAuthDialog && w.isVisible()) {
							ProxyAuthDialog d = (ProxyAuthDialog) w;
							SwingUtilities.invokeAndWait(() -> {
								d.userField.setText("user");
								d.passwordField.setText("pw");
								d.onOk(null);
							});
							return;
						}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.setDaemon(true);
		answer.start();
		assertEquals("proxied GET " + url + " HTTP/1.0", text(HttpRequest.get(url, false, null, 1, 3, false)));
		answer.join(5000);
		// The thread ending in time shows that the dialog was shown and answered.
		assertFalse(answer.isAlive());

		authenticator("user:wrong@127.0.0.1:" + port);
		for (boolean jdk : new boolean[] { true, false })
			assertEquals(422, assertThrows(SecException.class, () -> HttpRequest.get(url, jdk, null, 1, 3, false)).getStatus());
		assertEquals(422, assertThrows(SecException.class,
			() -> HttpRequest.request(secure, "GET", null, null, null, false, false, cache(), 1, 3, accept, false)).getStatus());
	}
}
