/*
 * Stand-in for a gematik Konnektor (the TI connector that commands the card terminals of a
 * practice), which cannot be had here. A test source, never in SecAuthenticator.jar.
 * An HTTPS server on 127.0.0.1 with its own TLS key (made by keytool at start) and one card
 * terminal "CT1" holding one emulated card: an HBA or SMC-B with one RSA key and its certificate,
 * taken from a PKCS#12 file, which answers every certificate reference (C.AUT, C.ENC, C.QES/C.SIG).
 *  - GET /connector.sds: the service directory, naming the services below at this server;
 *  - EventService GetCards: the card, if its type is asked for (HBAx: HBA, SM-B: SMC-B);
 *  - CertificateService ReadCardCertificate: the card's certificate for each reference asked;
 *  - CardService VerifyPin: compares the PIN typed at the terminal (typePin, or a line of standard
 *    input) with the card's PIN: OK, REJECTED with the tries left, blocked after three;
 *  - AuthSignatureService ExternalAuthenticate: once the PIN is verified, signs the data it is
 *    sent with the card's key (RSASSA-PKCS1-v1_5, the data padded as given).
 * Every request must carry the MandantId, ClientSystemId and WorkplaceId it was started with
 * (else a SOAP fault); with a client certificate given, TLS client authentication with exactly
 * that certificate is required.
 * Start: java -cp target/classes:target/test-classes seltato.KonnektorStandIn PORT SERVERCERT.der
 * CARD.p12 PASSWORD HBA|SMC-B PIN MANDANT CLIENTSYSTEM WORKPLACE [CLIENTCERT.der]; it writes its
 * TLS certificate to SERVERCERT.der and serves until it is stopped.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class KonnektorStandIn {

    private static final String NS = "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\""
            + " xmlns:CARDCMN=\"http://ws.gematik.de/conn/CardServiceCommon/v2.0\""
            + " xmlns:CARD=\"http://ws.gematik.de/conn/CardService/v8.1\""
            + " xmlns:EVT=\"http://ws.gematik.de/conn/EventService/v7.2\""
            + " xmlns:CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\""
            + " xmlns:SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\""
            + " xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"";
    private static final String[][] SERVICES = { { "EventService", "7.2.0", "GetCards" },
        { "CertificateService", "6.0.1", "ReadCardCertificate" }, { "CardService", "8.1.2", "VerifyPin" },
        { "AuthSignatureService", "7.4.1", "ExternalAuthenticate" }, { "SignatureService", "7.4.1", "" } };
    private static final char[] PASSWORD = "konnektor".toCharArray();

    private final HttpsServer server;
    private final X509Certificate tlsCertificate, cardCertificate;
    private final PrivateKey cardKey;
    private final String cardType, pin, cardHandle, iccsn;
    private final String[] context;
    private final BlockingQueue<String> terminalInput = new LinkedBlockingQueue<>();
    private int triesLeft = 3;
    private boolean pinVerified;

    /**
     * Makes the TLS key and starts the server on 127.0.0.1.
     * @param port the port, or 0 for a free one.
     * @param card PKCS#12 file with the card's key and certificate; password: its password.
     * @param cardType "HBA" or "SMC-B".
     * @param pin the card's PIN.
     * @param context the MandantId, ClientSystemId and WorkplaceId that requests must carry.
     * @param clientCertificate the client certificate TLS must authenticate with, or null.
     */
    public KonnektorStandIn(int port, File card, char[] password, String cardType, String pin, String[] context,
            X509Certificate clientCertificate) throws Exception {
        KeyStore cardStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(card)) {
            cardStore.load(in, password);
        }
        String alias = cardStore.aliases().nextElement();
        cardKey = (PrivateKey) cardStore.getKey(alias, password);
        cardCertificate = (X509Certificate) cardStore.getCertificate(alias);
        this.cardType = cardType;
        this.pin = pin;
        this.context = context;
        SecureRandom random = new SecureRandom();
        cardHandle = Long.toHexString(random.nextLong());
        iccsn = "80276" + (1000000000L + (random.nextLong() >>> 1) % 9000000000L);

        File store = File.createTempFile("konnektor", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "konnektor", "-dname", "CN=127.0.0.1",
                "-validity", "365", "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-keystore", store.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (0 != keytool.waitFor()) {
            throw new IOException("keytool could not make the Konnektor's TLS key");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        tlsCertificate = (X509Certificate) keys.getCertificate("konnektor");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = null;
        if (null != clientCertificate) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("client", clientCertificate);
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null == tmf ? null : tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = tls.getDefaultSSLParameters();
                p.setNeedClientAuth(null != clientCertificate);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/connector.sds", x -> answer(x, 200, serviceDirectory(null != clientCertificate)));
        server.createContext("/ws/", this::handle);
        server.start();
    }

    /** Returns the port the server listens on. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Returns the Konnektor's TLS certificate. */
    public X509Certificate getCertificate() {
        return tlsCertificate;
    }

    /** Types a PIN at the card terminal, for the next VerifyPin. */
    public void typePin(String typed) {
        terminalInput.add(typed);
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    private String serviceDirectory(boolean clientAuth) {
        StringBuilder sds = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<CONN:ConnectorServices xmlns:CONN=\"http://ws.gematik.de/conn/ServiceDirectory/v3.1\""
                + " xmlns:SI=\"http://ws.gematik.de/conn/ServiceInformation/v2.0\""
                + " xmlns:PI=\"http://ws.gematik.de/int/version/ProductInformation/v1.1\"><PI:ProductInformation>"
                + "<PI:ProductTypeInformation><PI:ProductType>Konnektor</PI:ProductType>"
                + "<PI:ProductTypeVersion>5.1.0</PI:ProductTypeVersion></PI:ProductTypeInformation>"
                + "<PI:ProductIdentification><PI:ProductVendorID>TEST</PI:ProductVendorID>"
                + "<PI:ProductCode>STANDIN</PI:ProductCode><PI:ProductVersion><PI:Local><PI:HWVersion>1.0.0"
                + "</PI:HWVersion><PI:FWVersion>1.0.0</PI:FWVersion></PI:Local></PI:ProductVersion>"
                + "</PI:ProductIdentification><PI:ProductMiscellaneous><PI:ProductVendorName>Test</PI:ProductVendorName>"
                + "<PI:ProductName>Konnektor stand-in</PI:ProductName></PI:ProductMiscellaneous></PI:ProductInformation>"
                + "<CONN:TLSMandatory>true</CONN:TLSMandatory><CONN:ClientAutMandatory>" + clientAuth
                + "</CONN:ClientAutMandatory><SI:ServiceInformation>");
        for (String[] s : SERVICES) {
            sds.append("<SI:Service Name=\"").append(s[0]).append("\"><SI:Versions><SI:Version Version=\"").append(s[1])
                    .append("\"><SI:EndpointTLS Location=\"https://127.0.0.1:").append(getPort()).append("/ws/")
                    .append(s[0]).append("\"/></SI:Version></SI:Versions></SI:Service>");
        }
        return sds.append("</SI:ServiceInformation></CONN:ConnectorServices>").toString();
    }

    private void handle(HttpExchange x) throws IOException {
        String response;
        int status = 200;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Element envelope = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(x.getRequestBody().readAllBytes()))
                    .getDocumentElement();
            Element op = firstElement(envelope.getElementsByTagNameNS("*", "Body").item(0).getFirstChild());
            String name = op.getLocalName(), service = x.getRequestURI().getPath().substring(4);
            String[] ids = { text(op, "MandantId"), text(op, "ClientSystemId"), text(op, "WorkplaceId") };
            boolean offered = false;
            for (String[] s : SERVICES) {
                offered |= s[0].equals(service) && s[2].equals(name);
            }
            if (!offered) {
                throw new IllegalArgumentException("4000 " + service + " offers no operation " + name);
            }
            for (int i = 0; i < 3; i++) {
                if (!context[i].equals(ids[i])) {
                    throw new IllegalArgumentException((4004 + i) + " Invalid context: " + ids[i]);
                }
            }
            response = "GetCards".equals(name) ? getCards(text(op, "CardType")) : operation(name, op);
        } catch (Exception e) {
            status = 500;
            response = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e.getMessage()
                    + "</faultstring></soap:Fault>";
        }
        answer(x, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope " + NS + "><soap:Body>" + response
                + "</soap:Body></soap:Envelope>");
    }

    private String getCards(String asked) {
        String wanted = "HBAx".equals(asked) ? "HBA" : "SM-B".equals(asked) ? "SMC-B" : asked;
        String card = "";
        // With no CardType asked, wanted is null and the list stays empty in this stub, unlike a
        // real Konnektor, where CardType is an optional filter and GetCards without it lists every
        // card present.
        if (cardType.equals(wanted)) {
            String holder = cardCertificate.getSubjectX500Principal().getName().replaceAll("^.*CN=([^,]*).*$", "$1");
            card = "<CARD:Card><CONN:CardHandle>" + cardHandle + "</CONN:CardHandle><CARDCMN:CardType>" + cardType
                    + "</CARDCMN:CardType><CARD:Iccsn>" + iccsn + "</CARD:Iccsn><CARDCMN:CtId>CT1</CARDCMN:CtId>"
                    + "<CARDCMN:SlotId>1</CARDCMN:SlotId><CARD:CardHolderName>" + holder + "</CARD:CardHolderName>"
                    + "<CARD:CertificateExpirationDate>" + new SimpleDateFormat("yyyy-MM-dd")
                    .format(cardCertificate.getNotAfter()) + "</CARD:CertificateExpirationDate></CARD:Card>";
        }
        return "<EVT:GetCardsResponse>" + status(null) + "<CARD:Cards>" + card + "</CARD:Cards></EVT:GetCardsResponse>";
    }

    private synchronized String operation(String name, Element op) throws Exception {
        if (!cardHandle.equals(text(op, "CardHandle"))) {
            throw new IllegalArgumentException("4101 Unknown card handle " + text(op, "CardHandle"));
        }
        if ("VerifyPin".equals(name)) {
            // A PIN not typed within 60 seconds counts here as a wrong one and costs a try, unlike
            // a real card terminal, where an entry that times out never reaches the card and
            // leaves its retry counter unchanged.
            String typed = terminalInput.poll(60, TimeUnit.SECONDS);
            String result = "OK";
            if (0 == triesLeft) {
                result = "WASBLOCKED";
            } else if (null == typed || !pin.equals(typed)) {
                triesLeft--;
                result = 0 == triesLeft ? "NOWBLOCKED" : "REJECTED";
            } else {
                triesLeft = 3;
            }
            pinVerified = "OK".equals(result);
            return "<CARD:VerifyPinResponse>" + status(null) + "<CARDCMN:PinResult>" + result
                    + "</CARDCMN:PinResult><CARD:LeftTries>" + triesLeft + "</CARD:LeftTries></CARD:VerifyPinResponse>";
        }
        if ("ReadCardCertificate".equals(name)) {
            StringBuilder list = new StringBuilder();
            NodeList refs = op.getElementsByTagNameNS("*", "CertRef");
            for (int i = 0; i < refs.getLength(); i++) {
                // Every reference is answered with the one certificate of the PKCS#12 file, unlike
                // a real HBA or SMC-B, which holds a separate key and certificate for each
                // reference.
                list.append("<CERT:X509DataInfo><CERT:CertRef>").append(refs.item(i).getTextContent())
                        .append("</CERT:CertRef><CERT:X509Data><CERT:X509Certificate>")
                        .append(Base64.getEncoder().encodeToString(cardCertificate.getEncoded()))
                        .append("</CERT:X509Certificate></CERT:X509Data></CERT:X509DataInfo>");
            }
            return "<CERT:ReadCardCertificateResponse>" + status(null) + "<CERT:X509DataInfoList>" + list
                    + "</CERT:X509DataInfoList></CERT:ReadCardCertificateResponse>";
        }
        String scheme = text(op, "SignatureSchemes");
        if (!pinVerified || !"RSASSA-PKCS1-v1_5".equals(scheme)) {
            return "<SIG:ExternalAuthenticateResponse>" + status(pinVerified ? "4126 Unsupported signature scheme "
                    + scheme : "4085 The PIN of the card is not verified") + "</SIG:ExternalAuthenticateResponse>";
        }
        Signature sig = Signature.getInstance("NONEwithRSA");
        sig.initSign(cardKey);
        sig.update(Base64.getDecoder().decode(text(op, "Base64Data").trim()));
        return "<SIG:ExternalAuthenticateResponse>" + status(null) + "<SIG:SignatureObject><dss:Base64Signature Type="
                + "\"urn:ietf:rfc:3447\">" + Base64.getEncoder().encodeToString(sig.sign())
                + "</dss:Base64Signature></SIG:SignatureObject></SIG:ExternalAuthenticateResponse>";
    }

    private static String status(String error) {
        return "<CONN:Status><CONN:Result>" + (null == error ? "OK" : "ERROR") + "</CONN:Result>"
                + (null == error ? "" : "<CONN:Error>" + error + "</CONN:Error>") + "</CONN:Status>";
    }

    private static Element firstElement(Node n) {
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String text(Element parent, String localName) {
        Node n = parent.getElementsByTagNameNS("*", localName).item(0);
        return null == n ? null : n.getTextContent();
    }

    private static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** Starts the stand-in (see the top of this file); each line of standard input is typed at the terminal. */
    public static void main(String[] args) throws Exception {
        X509Certificate client = null;
        if (args.length > 9) {
            try (InputStream in = new FileInputStream(args[9])) {
                client = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        }
        KonnektorStandIn k = new KonnektorStandIn(Integer.parseInt(args[0]), new File(args[2]), args[3].toCharArray(),
                args[4], args[5], new String[] { args[6], args[7], args[8] }, client);
        Files.write(Paths.get(args[1]), k.getCertificate().getEncoded());
        System.out.println("Konnektor stand-in at https://127.0.0.1:" + k.getPort() + "/connector.sds, certificate in "
                + args[1] + "; type the card's PIN here when asked");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; null != (line = in.readLine()); ) {
            k.typePin(line.trim());
        }
    }
}
