/*
 * Tests OCSP response checks, online OCSP queries, RFC 3161 time stamps and evidence records, with
 * every certificate, response and time stamp made by the openssl command in one shared temporary
 * folder. keys() runs first. It builds the CA, leaf, responder and TSA certificates plus the
 * ext.cnf, serial.txt and index.txt files that later openssl calls read. respond() and stamp()
 * write under fixed file names, so each call overwrites the previous output. validator() wraps the
 * CA in a trust store for the classes under test, and checker() builds an OcspChecker whose retry
 * interval and HTTP client come from properties.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSDataGroup;
import org.bouncycastle.tsp.ers.ERSEvidenceRecordGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OCSP responses and the online check against openssl ocsp, RFC 3161 time stamps from openssl ts, evidence records. */
class OcspTimeStampTest {

    /**
     * Static so keys() can fill it once. The relative file names in every openssl() call, and the
     * responder process, work in this folder.
     */
    @TempDir
    static Path dir;
    /**
     * Filled by keys(). ca is the issuer passed to every check, and good and revoked are the
     * leaves with serials 10 and 11.
     */
    static X509CertImpl ca, good, revoked;
    static byte[] caDer;

    static byte[] openssl(String... args) throws Exception {
        return Openssl.run(dir, false, args);
    }

    /**
     * Creates a key and request named after the certificate and signs it with the CA, using the
     * given serial and the ext.cnf section named by ext. It returns the DER form parsed as
     * X509CertImpl; the .pem and .key files stay for respond() and stamp().
     */
    static X509CertImpl cert(String name, int serial, String ext) throws Exception {
        openssl("req", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr", "-subj", "/CN=" + name);
        openssl("x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "" + serial, "-days", "2",
            "-extfile", "ext.cnf", "-extensions", ext, "-out", name + ".pem");
        return new X509CertImpl(openssl("x509", "-in", name + ".pem", "-outform", "DER"));
    }

    /** A CA, two leaves (serial 10 good, 11 revoked yesterday), OCSP responders with and without OCSPSigning, a TSA. */
    @BeforeAll
    static void keys() throws Exception {
        // Self-signed CA valid for two days whose key usage allows signing certificates and CRLs.
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj", "/CN=Test CA", "-days", "2",
            "-addext", "keyUsage=critical,keyCertSign,cRLSign");
        caDer = openssl("x509", "-in", "ca.pem", "-outform", "DER");
        ca = new X509CertImpl(caDer);
        // Sections leaf, ocsp and tsa are extension sets for cert(). tsa_config is the section
        // that openssl ts -reply reads in stamp(), with serial.txt as its serial counter.
        Files.writeString(dir.resolve("ext.cnf"), "[leaf]\nbasicConstraints=CA:FALSE\n[ocsp]\nextendedKeyUsage=OCSPSigning\n"
            + "[tsa]\nextendedKeyUsage=critical,timeStamping\n"
            + "[ tsa_config ]\nserial=serial.txt\nsigner_digest=sha256\ndefault_policy=1.2.3.4\ndigests=sha256\n"
            + "ess_cert_id_alg=sha256\n");
        Files.writeString(dir.resolve("serial.txt"), "01\n");
        good = cert("good", 10, "leaf");
        revoked = cert("revoked", 11, "leaf");
        cert("responder", 20, "ocsp");
        cert("plain", 21, "leaf");
        cert("tsa", 30, "tsa");
        // Revocation time one day back, in the yyMMddHHmmss'Z' form the index file uses.
        String yesterday = new java.text.SimpleDateFormat("yyMMddHHmmss'Z'").format(new Date(System.currentTimeMillis() - 86400000L));
        // openssl ocsp -index reads this: V marks a valid entry and R a revoked one with time and
        // reason. The serials 0A and 0B are hex for 10 and 11, matching good and revoked.
        Files.writeString(dir.resolve("index.txt"), "V\t300101000000Z\t\t0A\tunknown\t/CN=good\n"
            + "R\t300101000000Z\t" + yesterday + ",keyCompromise\t0B\tunknown\t/CN=revoked\n");
    }

    static CertChainValidator validator() throws Exception {
        // TrustStoreTest.zip builds an archive with the CA under id 1, and CertStackLoader loads
        // it for the validator.
        return new CertChainValidator(new CertStackLoader(null).load(TrustStoreTest.zip("1/ca.properties",
            "name=CA\ndescription=Test CA\nsigcontext=1\n", "1/trustedcaid.txt", "1", "1/ca.der", caDer), "test"));
    }

    /**
     * retryMillis sets how long a responder URL that failed to connect is skipped.
     * jdkUrlConnection "on" or "off" picks the JDK connection or the own HTTP client; the online
     * test uses both.
     */
    static OcspChecker checker(int retryMillis, String jdkUrlConnection) {
        Properties p = new Properties();
        p.setProperty("welroren.ocsp.connecterror.retrythresholdmillis", "" + retryMillis);
        p.setProperty("welroren.jdkurlconnection", jdkUrlConnection);
        return new OcspChecker(new Hashtable<IssuerKey, NamedConfig>(), null, 5, 5, new ReaderSettings(new ConfigSource(p)));
    }

    /** The response of openssl ocsp, signed by the given responder, to a request for the given certificate. */
    static OcspResponse respond(String cert, String responder) throws Exception {
        // Writes a request without a nonce to req.der, then answers it from index.txt, signed with
        // the given responder's key, into resp.der.
        openssl("ocsp", "-issuer", "ca.pem", "-cert", cert + ".pem", "-no_nonce", "-reqout", "req.der");
        openssl("ocsp", "-index", "index.txt", "-CA", "ca.pem", "-rsigner", responder + ".pem", "-rkey", responder + ".key",
            "-reqin", "req.der", "-respout", "resp.der");
        return new OcspResponse(Files.readAllBytes(dir.resolve("resp.der")));
    }

    @Test
    void verifiesOcspResponses() throws Exception {
        // verifyResponse returns normally for the good certificate, and the status reads 0.
        OcspResponse r = respond("good", "responder");
        checker(0, "on").verifyResponse(good, ca, r.getBasicResponse(), r, validator(), null, true);
        assertEquals(0, r.getCertStatus());

        // For serial 11 verifyResponse throws status 308, the certificate status is 1, and reason
        // 1 is keyCompromise in the RFC 5280 reason codes, as written in index.txt.
        OcspResponse rev = respond("revoked", "responder");
        SecException e = assertThrows(SecException.class,
            () -> checker(0, "on").verifyResponse(revoked, ca, rev.getBasicResponse(), rev, validator(), null, true));
        assertEquals(308, e.getStatus());
        assertEquals(1, rev.getCertStatus());
        assertEquals(1, rev.getBasicResponse().getSingleResponses()[0].getRevocationReason());

        // a response for another certificate, and one signed by a certificate without OCSPSigning
        assertEquals(309, assertThrows(SecException.class,
            () -> checker(0, "on").verifyResponse(revoked, ca, r.getBasicResponse(), r, validator(), null, true)).getStatus());
        // Checking the revoked certificate against the good one's response gives 309; a response
        // signed by plain, which lacks OCSPSigning, gives 311.
        OcspResponse plain = respond("good", "plain");
        assertEquals(311, assertThrows(SecException.class,
            () -> checker(0, "on").verifyResponse(good, ca, plain.getBasicResponse(), plain, validator(), null, true)).getStatus());
    }

    @Test
    void checksOnlineWithNonceAndSkipsAFailedResponder() throws Exception {
        // Opens and closes a socket to get a free port, so nothing listens there until the openssl
        // responder starts.
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port;
        // A 60-second retry interval keeps the failed URL blocked for the rest of the test.
        OcspChecker checker = checker(60000, "on");
        // Nothing listens yet, so the check fails with 313.
        OcspResponse out = new OcspResponse();
        assertEquals(313, assertThrows(SecException.class,
            () -> checker.checkCertificate(good, ca, true, out, url, true, validator())).getStatus());

        // openssl ocsp runs as a server on that port, answering from index.txt with the responder
        // key. Its error output is merged so the readiness line can be read.
        Process responder = new ProcessBuilder("openssl", "ocsp", "-port", "" + port, "-index", "index.txt", "-CA", "ca.pem",
            "-rsigner", "responder.pem", "-rkey", "responder.key").directory(dir.toFile())
            .redirectErrorStream(true).start();
        try {
            // Reads the responder's output until it reports waiting for connections, so the
            // requests below don't race its startup.
            java.io.BufferedReader log = new java.io.BufferedReader(new java.io.InputStreamReader(responder.getInputStream()));
            while (!log.readLine().contains("waiting for OCSP client connections"));
            // the URL that failed is not tried again within the retry interval
            assertEquals(313, assertThrows(SecException.class,
                () -> checker.checkCertificate(good, ca, true, out, url, true, validator())).getStatus());

            // Adding "/" gives a URL other than the blocked one, so it is tried. The check sends a
            // nonce, and the text of getCertificates() must mention the correct nonce.
            OcspResponse ok = new OcspResponse();
            checker.checkCertificate(good, ca, true, ok, url + "/", true, validator());
            assertEquals(0, ok.getCertStatus());
            assertTrue(ok.getCertificates().toString().contains("correct nonce"), ok.getCertificates().toString());
            assertArrayEquals(ok.getBasicResponse().getEncoded(), ok.getEncoded());
            // a revoked certificate, through the own HTTP client
            OcspResponse own = new OcspResponse();
            // A new checker with no retry delay, the own HTTP client and a further path reaches
            // the responder. It reports serial 11 as revoked with status 308 and certificate
            // status 1.
            assertEquals(308, assertThrows(SecException.class, () -> checker(0, "off")
                .checkCertificate(revoked, ca, true, own, url + "/own", true, validator())).getStatus());
            assertEquals(1, own.getCertStatus());
        } finally {
            // Stops the responder process even when an assertion fails.
            responder.destroy();
        }
    }

    static byte[] stamp(String query) throws Exception {
        // Signs the query with the TSA key using tsa_config from ext.cnf and includes the CA as
        // chain; each call overwrites r.tsr.
        openssl("ts", "-reply", "-config", "ext.cnf", "-section", "tsa_config", "-queryfile", query, "-signer", "tsa.pem",
            "-inkey", "tsa.key", "-chain", "ca.pem", "-out", "r.tsr");
        return Files.readAllBytes(dir.resolve("r.tsr"));
    }

    @Test
    void verifiesTimeStampResponsesAndTokens() throws Exception {
        byte[] doc = "time stamped document".getBytes();
        Files.write(dir.resolve("doc"), doc);
        // The query holds the SHA-256 of doc and asks for the signer certificate in the reply.
        openssl("ts", "-query", "-data", "doc", "-sha256", "-cert", "-out", "q.tsq");
        byte[] resp = stamp("q.tsq");
        // Extracts the bare token from the reply, so the loop below checks both the full response
        // and the token alone.
        openssl("ts", "-reply", "-in", "r.tsr", "-token_out", "-out", "t.tst");
        byte[] token = Files.readAllBytes(dir.resolve("t.tst"));
        // BouncyCastle's own parse supplies the generation time the class under test must report.
        Date genTime = new TimeStampResponse(resp).getTimeStampToken().getTimeStampInfo().getGenTime();

        for (byte[] ts : new byte[][] { resp, token }) {
            TimeStampResponse2 r = new TimeStampResponse2(new ByteArrayInputStream(ts));
            Vector<String> messages = new Vector<String>();
            assertTrue(r.verify(doc, null, null, validator(), messages, null, null, null, 60, true, true), messages.toString());
            assertEquals(genTime, r.getSigningTime());
            // The last message is message 90000092 followed by 90000095. For a changed document,
            // 10270006 and a space come between them.
            assertEquals(Messages.getMessage(90000092) + Messages.getMessage(90000095), messages.lastElement());

            messages.clear();
            // A different document makes verify return false.
            assertFalse(r.verify("changed document".getBytes(), null, null, validator(), messages, null, null, null, 60, true, true));
            assertEquals(Messages.getMessage(90000092) + Messages.getMessage(10270006) + " " + Messages.getMessage(90000095),
                messages.lastElement());
        }
    }

    @Test
    void verifiesEvidenceRecords() throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        // Archive time stamps hashed with SHA-256.
        ERSArchiveTimeStampGenerator gen = new ERSArchiveTimeStampGenerator(digests.get(
            new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)));
        // three groups of two objects: each first partial hash tree holds an object's hash and its sibling's
        byte[][] objects = new byte[6][];
        for (int i = 0; i < objects.length; i++)
            objects[i] = ("archived object " + i).getBytes();
        // Pairs objects 0 and 1, 2 and 3, 4 and 5 into three data groups.
        for (int i = 0; i < objects.length; i += 2)
            gen.addData(new ERSDataGroup(new ERSByteData(objects[i]), new ERSByteData(objects[i + 1])));
        // Asks for the TSA certificate in the token so the validator can check its signer.
        TimeStampRequestGenerator requests = new TimeStampRequestGenerator();
        requests.setCertReq(true);
        Files.write(dir.resolve("er.tsq"), gen.generateTimeStampRequest(requests).getEncoded());
        TimeStampResponse resp = new TimeStampResponse(stamp("er.tsq"));
        // The generator returns a list of archive time stamps for the stamped groups; the record
        // is built from the first.
        ERSArchiveTimeStamp ats = gen.generateArchiveTimeStamps(resp).get(0);
        byte[] der = new ERSEvidenceRecordGenerator(digests).generate(ats).toASN1Structure().getEncoded(ASN1Encoding.DER);
        EvidenceRecord er = new EvidenceRecord(new ByteArrayInputStream(der));
        // Parsing and re-encoding must give back the same DER bytes.
        assertArrayEquals(der, er.getEncoded());

        // Picks an object whose SHA-256 appears in the DER bytes, meaning it sits in a partial
        // hash tree. If several match, the last one in the loop wins.
        byte[] covered = null;
        for (byte[] o : objects)
            if (CmsTest.indexOf(der, CmsTest.sha256(o)) >= 0)
                covered = o;
        // Verifying the record for that object succeeds, with the time stamp's generation time as
        // validation date.
        EvidenceRecordResult[] results = EvidenceRecord.verifyAll(new EvidenceRecord[] { er }, null, 0, null, covered,
            null, null, validator(), 60, new Vector<TypedValue>());
        assertTrue(results[0].isValid(), results[0].getMessage());
        assertEquals(resp.getTimeStampToken().getTimeStampInfo().getGenTime(), results[0].getValidationDate());

        // An object the record does not contain makes verifyAll throw IOException with "not
        // referenced".
        IOException e = assertThrows(IOException.class, () -> EvidenceRecord.verifyAll(new EvidenceRecord[] { er }, null, 0,
            null, "foreign object".getBytes(), null, null, validator(), 60, new Vector<TypedValue>()));
        assertTrue(e.getMessage().contains("not referenced"), e.getMessage());
    }
}
