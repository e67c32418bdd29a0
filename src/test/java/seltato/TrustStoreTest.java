/*
 * Builds an in-memory certificate batch zip for these tests. It holds a self-signed root, an
 * intermediate and an intermediate marked revoked, each in a numbered folder with its properties.
 * The tests parse the batch, load it into a chain store, validate leaf chains against it and check
 * a server chain with its host name. The static fields share state: initializers run in textual
 * order, so the key pairs and the serial counter exist before the certificates are made, and each
 * certificate made here or later in a test takes the next serial.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** Trust store (certStack.zip built here: a root CA and an intermediate CA) and chain validation. */
class TrustStoreTest {

    /**
     * Now is cut to whole seconds because certificate times keep only seconds, so dates read back
     * from a certificate equal the dates computed here.
     */
    static final long DAY = 86400000L, NOW = System.currentTimeMillis() / 1000 * 1000;
    /**
     * Five days ago lies inside the revoked intermediate's validity, which began 30 days ago, and
     * before the not-before of a leaf made one day ago.
     */
    static final Date REVOKED = new Date(NOW - 5 * DAY);
    /**
     * Root, intermediate and revoked intermediate take serials 1, 2 and 3 in that order. Test
     * certificates continue from 4.
     */
    static int serial = 1;
    /**
     * OTHER signs certificates whose issuer is in no folder of the batch.
     */
    static final KeyPair ROOT = rsa(), INTER = rsa(), OLD = rsa(), OTHER = rsa();
    /**
     * Self-signed and valid from 30 days ago to 3650 days ahead. Path length 5 makes it a CA.
     */
    static final byte[] ROOT_DER = cert("CN=Test Root", ROOT, "CN=Test Root", ROOT, -30, 3650, 5, null);
    /**
     * Path length 0 gives a CA that may sign only leaves.
     */
    static final byte[] INTER_DER = cert("CN=Test Intermediate", INTER, "CN=Test Root", ROOT, -30, 365, 0, null);
    static final byte[] OLD_DER = cert("CN=Revoked Intermediate", OLD, "CN=Test Root", ROOT, -30, 365, 0, null);
    /**
     * Arguments alternate entry name and content. Folder 2's sigcontext value of 3 is what the
     * first test expects as that CA's schedule id and store index. The revoked entry sits next to
     * the certificate it marks and holds the revocation time as text.
     */
    static final byte[] ZIP = zip("1/ca.properties", "name=Root\ndescription=Test root\nocsp=http://127.0.0.1:8081/\nsigcontext=1\n",
        "1/trustedcaid.txt", "1\n", "1/root.der", ROOT_DER,
        "2/ca.properties", "name=Inter\ndescription=Test intermediate\nocsp=http://127.0.0.1:8082/\nsigcontext=3\n",
        "2/trustedcaid.txt", "2", "2/inter.der", INTER_DER, "2/old.der", OLD_DER,
        "2/old.der.revoked", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(REVOKED));

    /**
     * Checked exceptions are wrapped because the static initializers that call this cannot throw
     * them.
     */
    static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate valid from/to days from now; a CA one if pathLen >= 0, else a leaf for srv.example.test. */
    static byte[] cert(String subject, KeyPair key, String issuer, KeyPair signer, int from, int to, int pathLen,
            Extension extra) {
        try {
            JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
            // Offsets are days from NOW, for example -30 and 365 give a certificate valid from 30
            // days ago to 365 days ahead. from * DAY is computed in long because DAY is long.
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
                BigInteger.valueOf(serial++), new Date(NOW + from * DAY), new Date(NOW + to * DAY),
                new X500Principal(subject), key.getPublic());
            // The subject key id comes from this certificate's key, and the authority key id from
            // the signer's key, so a child's authority id equals its parent's subject id.
            b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key.getPublic()));
            // the authority key id names the issuer's issuer without a serial number
            b.addExtension(Extension.authorityKeyIdentifier, false, new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(
                u.createSubjectKeyIdentifier(signer.getPublic()).getKeyIdentifier(), new GeneralNames(
                    new org.bouncycastle.asn1.x509.GeneralName(new org.bouncycastle.asn1.x500.X500Name("CN=Test Root"))),
                null));
            if (pathLen >= 0) {
                // Critical basic constraints plus certificate and CRL signing usage make the
                // certificate usable as an issuer.
                b.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(pathLen));
                b.addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
                    org.bouncycastle.asn1.x509.KeyUsage.keyCertSign | org.bouncycastle.asn1.x509.KeyUsage.cRLSign));
            } else {
                // Leaves certify this single DNS name, which the host name check relies on.
                b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                    new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, "srv.example.test")));
            }
            // Lets a test add one more extension, such as a qualified statement.
            if (null != extra) b.addExtension(extra);
            // Signing with the signer's private key; for the root, key and signer are the same
            // pair.
            return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] zip(Object... nameAndContent) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The zip stream is closed before toByteArray runs, so the central directory is
            // written into the bytes returned.
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (int i = 0; i < nameAndContent.length; i += 2) {
                    z.putNextEntry(new ZipEntry((String) nameAndContent[i]));
                    Object c = nameAndContent[i + 1];
                    // Strings are stored as UTF-8 and anything else must be a byte array; another
                    // type fails the cast.
                    z.write(c instanceof String ? ((String) c).getBytes("UTF-8") : (byte[]) c);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static X509CertImpl x509(byte[] der) throws Exception {
        return new X509CertImpl(der);
    }

    static IssuerKey key(byte[] der) throws Exception {
        // Lookup key built from the certificate's subject only, matching how the tests query the
        // loaded store.
        return new IssuerKey(x509(der).getSubject(), null);
    }

    @Test
    void loadsBothCasWithIdsOcspUrlsAndCredibility() throws Exception {
        Map<Long, TrustedCAInfo> cas = new HashMap<>();
        // Parsed CAs are indexed by the id from trustedcaid.txt.
        for (TrustedCAInfo ca : new CertBatchParser(ZIP).getCas()) cas.put(ca.getId(), ca);
        assertEquals(2, cas.size());
        assertEquals("http://127.0.0.1:8082/", cas.get(2L).getOcspUrl());
        assertEquals(3L, cas.get(2L).getScheduleId());

        CertStackLoader loader = new CertStackLoader(null);
        CertChainResult store = loader.load(ZIP, "test");
        assertEquals(x509(ROOT_DER), store.getCaCerts(key(ROOT_DER))[0]);
        assertEquals(x509(INTER_DER), store.getCaCerts(key(INTER_DER))[0]);
        // Indexes 1 and 3 equal the sigcontext values of folders 1 and 2.
        assertEquals(1, store.getIndexOf(key(ROOT_DER)));
        assertEquals(3, store.getIndexOf(key(INTER_DER)));
        // Each trust entry's name is the OCSP address from its folder's properties.
        assertEquals("http://127.0.0.1:8081/", loader.getTrustEntries().get(key(ROOT_DER)).getName());
        assertEquals("http://127.0.0.1:8082/", loader.getTrustEntries().get(key(INTER_DER)).getName());

        // a store without certificates is refused
        assertNull(loader.load(zip("1/ca.properties", "name=R\ndescription=R\nsigcontext=1\n"), "t").getCaCerts(key(ROOT_DER)));
    }

    @Test
    void validatesChainsAgainstTheStore() throws Exception {
        // One validator over the loaded batch serves every case below.
        CertChainValidator v = new CertChainValidator(new CertStackLoader(null).load(ZIP, "test"));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        // Messages collect in m; m is cleared before each case so that m.get(0) is that case's
        // first message.
        Vector<String> m = new Vector<>(), d = new Vector<>();
        // an elliptic curve leaf is no limited one
        byte[] leaf = cert("CN=Leaf", ec.generateKeyPair(), "CN=Test Intermediate", INTER, -1, 30, -1, null);
        // Result 1 means accepted; on failure the collected messages are shown.
        assertEquals(1, v.validateChain(x509(leaf), new Date(), m, d, false, false, false), m.toString());

        m.clear();
        byte[] foreign = cert("CN=Leaf", rsa(), "CN=Other Root", OTHER, -1, 30, -1, null);
        // Result 0 for an issuer absent from the store; the message names the leaf and the
        // issuer's common name.
        assertEquals(0, v.validateChain(x509(foreign), new Date(), m, d, false, false, false));
        assertEquals(Messages.getMessage(61000001, new String[] { title(foreign), "Other Root" }), m.get(0));

        m.clear();
        Date now = new Date();
        // Valid from five days ago to one day ago, so it has expired by now.
        X509CertImpl expired = x509(cert("CN=Leaf", rsa(), "CN=Test Intermediate", INTER, -5, -1, -1, null));
        assertEquals(-1, v.validateChain(expired, now, m, d, false, false, false));
        // The message carries the leaf's title, not-before, not-after and the checked time.
        assertEquals(Messages.getMessage(90000100, new String[] { title(expired.getEncoded()),
            "" + expired.getNotBefore(), "" + expired.getNotAfter(), "" + now }), m.get(0));

        m.clear();
        // The leaf was issued one day ago, after the intermediate's revocation five days ago.
        X509CertImpl late = x509(cert("CN=Leaf", rsa(), "CN=Revoked Intermediate", OLD, -1, 30, -1, null));
        assertEquals(-1, v.validateChain(late, now, m, d, false, false, false));
        // The revocation date stands as the end of the intermediate's validity, and the leaf's
        // not-before is the time checked against it.
        assertTrue(m.contains(Messages.getMessage(90000100, new String[] { Messages.getMessage(61000005)
            + "'Revoked Intermediate'", "" + x509(OLD_DER).getNotBefore(), "" + REVOKED, "" + late.getNotBefore() })), m.toString());

        m.clear();
        // A transaction limit of 1000 EUR: amount 1000 times 10 to the power 0.
        Extension limit = new Extension(Extension.qCStatements, false, new DERSequence(new QCStatement(
            ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue, new MonetaryValue(new Iso4217CurrencyCode("EUR"), 1000, 0))).getEncoded());
        byte[] limited = cert("CN=Leaf", rsa(), "CN=Test Intermediate", INTER, -1, 30, -1, limit);
        // With the sixth argument false, the limited leaf is refused with -1.
        assertEquals(-1, v.validateChain(x509(limited), now, m, d, false, false, false));
        assertEquals(Messages.getMessage(90000113, title(limited)), m.get(0));
        // The same leaf passes once the sixth argument is true.
        assertEquals(1, v.validateChain(x509(limited), now, m, d, false, true, false));
    }

    static String title(byte[] der) throws Exception {
        X509CertImpl c = x509(der);
        // The serial is printed in hex, so serial 10 appears as SN=0xa.
        return Messages.getMessage(61000004) + " " + Messages.getMessage(90000109) + " '" + c.getSubject().getDisplayName()
            + "', SN=0x" + c.getSerialNumber().toString(16);
    }

    @Test
    void checksServerChainAndHostName() throws Exception {
        // The batch zip is nested as the entry certStack.zip inside the configuration zip.
        ResourceLoader config = new ResourceLoader(zip("certStack.zip", ZIP));
        // The chain lists the server and its intermediate but not the root, which has to come from
        // the store.
        X509CertImpl[] chain = { x509(cert("CN=server", rsa(), "CN=Test Intermediate", INTER, -1, 30, -1, null)),
            x509(INTER_DER) };
        CertificateValidator validator = new TrustedCertVerifier(config, null);
        // Succeeds without an exception because the host equals the leaf's alternative name.
        validator.validate(chain, "srv.example.test");
        IOException e = assertThrows(IOException.class, () -> validator.validate(chain, "example.org"));
        // A host the leaf does not certify fails with this message.
        assertEquals(Messages.getMessage(95000007), e.getMessage());
        // a server of an unknown CA fails the chain validation
        X509CertImpl[] foreign = { x509(cert("CN=server", rsa(), "CN=Other Root", OTHER, -1, 30, -1, null)) };
        assertThrows(IOException.class, () -> validator.validate(foreign, "srv.example.test"));
        // a certified name without a dot is ignored, a wildcard covers the subdomains
        assertFalse(TrustedCertVerifier.matchesHostName("localhost", "localhost"));
        assertTrue(TrustedCertVerifier.matchesHostName("a.b.test", "*.b.test"));
    }
}
