package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.junit.jupiter.api.*;

import com.sun.net.httpserver.*;

class HttpTest {

	static HttpServer server;
	static HttpsServer https;
	static KeyStore store;
	static String base, secure;
	static ExecutorService pool = Executors.newCachedThreadPool();

	@BeforeAll
	static void startServers() throws Exception {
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
		String path = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		int code = path.equals("/data") ? 200 : path.equals("/moved") ? 302 : 404;
		String text = "POST".equals(x.getRequestMethod())
			? "POST " + new String(body, StandardCharsets.UTF_8) + " " + x.getRequestHeaders().getFirst("X-Test")
			: code == 200 ? "hello" : "no";
		x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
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

	static TlsSessionCache cache() throws SecException {
		return new TlsSessionCache(new RandomSource(new Random()), 60);
	}

	@Test
	void getPostNotFoundAndRedirectThroughBothClients() throws Exception {
		for (boolean jdk : new boolean[] { true, false }) {
			CertificateEntry e = HttpRequest.get(base + "/data", jdk, null, 1, 3, false);
			assertEquals("hello", text(e));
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
	}

	@Test
	void httpsGivesTheBytesAndServerCertificatesOnlyWithAnAcceptingValidator() throws Exception {
		for (boolean jdk : new boolean[] { true, false }) {
			List<String> hosts = new ArrayList<>();
			CertificateValidator accept = (certs, host) -> hosts.add(host);
			CertificateEntry e = HttpRequest.request(secure, "GET", null, null, null, false, jdk, cache(), 1, 3, accept, false);
			assertEquals("hello", text(e));
			assertArrayEquals(store.getCertificate("s").getEncoded(), e.getCertificates()[0].getEncoded());
			assertFalse(hosts.isEmpty());
			CertificateValidator refuse = (certs, host) -> { throw new IOException("refused"); };
			assertThrows(IOException.class,
				() -> HttpRequest.request(secure, "GET", null, null, null, false, jdk, cache(), 1, 3, refuse, false));
		}
	}
}
