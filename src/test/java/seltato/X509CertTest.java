/*
 * Makes certificates with the openssl command line, via Openssl.run in a temp directory for each
 * test, and checks X509CertImpl and AttributeCertificate against openssl's own output, the JDK
 * CertificateFactory and Bouncy Castle. cert() writes NAME.key and NAME.pem with openssl req and
 * converts them to NAME.der. Later calls in the same test use earlier files by name, such as
 * ca.pem or p256.der, so the order of calls matters. Covers field and extension parsing,
 * signatures in several algorithms, unknown extensions and OID names.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates and attribute certificates made by openssl and Bouncy Castle: reading, signatures, extensions. */
class X509CertTest {

    /**
     * JUnit gives each test method its own directory, so file names can repeat between tests.
     */
    @TempDir
    Path dir;

    String openssl(String... args) throws Exception {
        return new String(Openssl.run(dir, true, args));
    }

    /** Makes NAME.pem/.der/.key: self-signed, or signed by the CA named in the options (-CA, -CAkey). */
    byte[] cert(String name, String key, String subject, String... options) throws Exception {
        // -nodes leaves the key unencrypted so later steps can read it without a passphrase;
        // without -CA options the certificate signs itself.
        String[] args = { "req", "-x509", "-newkey", key, "-nodes", "-keyout", name + ".key", "-out", name + ".pem",
            "-days", "30", "-subj", subject };
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        openssl(all);
        openssl("x509", "-in", name + ".pem", "-outform", "DER", "-out", name + ".der");
        return Files.readAllBytes(dir.resolve(name + ".der"));
    }

    @Test
    void readsCertificateFieldsAndExtensions() throws Exception {
        cert("ca", "ec", "/C=DE/O=Test CA/CN=Root", "-pkeyopt", "ec_paramgen_curve:P-256");
        // The comma in "Leaf Org, Inc." checks that RFC 2253 escaping matches openssl's.
        byte[] der = cert("leaf", "rsa:2048", "/C=DE/ST=Berlin/O=Leaf Org, Inc./OU=Unit/CN=localhost",
            "-CA", "ca.pem", "-CAkey", "ca.key",
            "-addext", "keyUsage=critical,digitalSignature,nonRepudiation,keyCertSign",
            "-addext", "extendedKeyUsage=timeStamping,OCSPSigning",
            "-addext", "basicConstraints=critical,CA:true,pathlen:2",
            "-addext", "subjectAltName=DNS:localhost",
            "-addext", "authorityInfoAccess=OCSP;URI:http://127.0.0.1:8888",
            "-addext", "crlDistributionPoints=URI:http://127.0.0.1:8888/ca.crl",
            "-addext", "certificatePolicies=1.2.3.4");
        X509CertImpl cert = new X509CertImpl(der);
        assertEquals(openssl("x509", "-in", "leaf.pem", "-noout", "-subject", "-nameopt", "RFC2253").trim(),
            "subject=" + cert.getSubject().getRfc2253());
        assertEquals(openssl("x509", "-in", "leaf.pem", "-noout", "-issuer", "-nameopt", "RFC2253").trim(),
            "issuer=" + cert.getIssuer().getName());
        assertEquals("Berlin", cert.getSubject().getState());
        X509Certificate jca = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
        // Validity dates and serial number must agree with the JDK's parser.
        assertEquals(jca.getNotBefore(), cert.getNotBefore());
        assertEquals(jca.getNotAfter(), cert.getNotAfter());
        assertEquals(jca.getSerialNumber(), cert.getSerialNumber());
        assertTrue(cert.isRsa());

        KeyUsageExtension ku = (KeyUsageExtension) cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE))[0];
        assertTrue(ku.isDigitalSignature() && ku.isNonRepudiation() && ku.isKeyCertSign());
        assertFalse(ku.isKeyEncipherment() || ku.isEncipherOnly());
        ExtKeyUsage eku = (ExtKeyUsage) cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.EXT_KEY_USAGE))[0];
        assertTrue(eku.allowsTimeStamping() && eku.isOcspSigning());
        assertTrue(Arrays.asList(cert.getSubjectAltNames()).contains("localhost"));
        assertEquals(2, cert.getBasicConstraintsPathLen());
        AuthorityInfoAccess aia = (AuthorityInfoAccess)
            cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.AUTHORITY_INFO_ACCESS))[0];
        assertEquals("http://127.0.0.1:8888", aia.getOcspUrl());
        assertTrue(cert.toString().contains("http://127.0.0.1:8888/ca.crl"));
        assertTrue(cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.CERTIFICATE_POLICIES))[0] instanceof CertificatePoliciesExtension);
        assertTrue(cert.hasCaExtensions());
        // An end-entity certificate with CA:false and no keyCertSign must not count as a CA,
        // unlike the leaf above.
        assertFalse(new X509CertImpl(cert("ee", "ec", "/CN=ee", "-pkeyopt", "ec_paramgen_curve:P-256",
            "-addext", "basicConstraints=CA:false", "-addext", "keyUsage=digitalSignature")).hasCaExtensions());
        // The encoding must give back exactly the bytes that were parsed.
        assertArrayEquals(der, cert.getEncoded());
        assertEquals(der.length, cert.getEncodedLength());
    }

    @Test
    void verifiesRsaPssEcdsaAndBrainpoolSignatures() throws Exception {
        // Each row holds the file name, the -newkey value and extra options: RSA, RSA-PSS with
        // salt 32 and SHA-256, EC P-256, P-384 with SHA-384, and brainpoolP384r1 with SHA-384.
        String[][] roots = {
            { "rsa", "rsa:2048" },
            { "pss", "rsa:2048", "-sigopt", "rsa_padding_mode:pss", "-sigopt", "rsa_pss_saltlen:32", "-sha256" },
            { "p256", "ec", "-pkeyopt", "ec_paramgen_curve:P-256" },
            { "p384", "ec", "-pkeyopt", "ec_paramgen_curve:P-384", "-sha384" },
            { "bp", "ec", "-pkeyopt", "ec_paramgen_curve:brainpoolP384r1", "-sha384" } };
        for (String[] r : roots) {
            X509CertImpl root = new X509CertImpl(cert(r[0], r[1], "/CN=" + r[0], Arrays.copyOfRange(r, 2, r.length)));
            assertTrue(root.verifySignature(root), r[0]);
        }
        // Depends on the loop above having written p256.der.
        X509CertImpl ca = new X509CertImpl(Files.readAllBytes(dir.resolve("p256.der")));
        byte[] der = cert("leaf", "rsa:2048", "/CN=leaf", "-CA", "p256.pem", "-CAkey", "p256.key");
        assertTrue(new X509CertImpl(der).verifySignature(ca));
        // Flipping one bit five bytes from the end changes the trailing signature value, so
        // verification must fail.
        der[der.length - 5] ^= 1;
        assertFalse(new X509CertImpl(der).verifySignature(ca));
        X509CertImpl rsa = new X509CertImpl(Files.readAllBytes(dir.resolve("rsa.der")));
        der = rsa.getEncoded();
        der[der.length - 5] ^= 1;
        assertFalse(new X509CertImpl(der).verifySignature(rsa));
    }

    @Test
    void refusesUnknownCriticalAndKeepsUnknownExtension() throws Exception {
        X509CertImpl cert = new X509CertImpl(cert("plain", "ec", "/CN=x", "-pkeyopt", "ec_paramgen_curve:P-256",
            "-addext", "1.2.3.4=ASN1:UTF8String:kept"));
        // A non-critical extension with an unknown OID is kept as a GenericExtension that still
        // shows its content.
        Extension[] kept = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.oid("1.2.3.4")));
        assertTrue(kept[0] instanceof GenericExtension);
        assertTrue(kept[0].toString().contains("kept"));
        byte[] der = cert("critical", "ec", "/CN=x", "-pkeyopt", "ec_paramgen_curve:P-256",
            "-addext", "1.2.3.4=critical,ASN1:UTF8String:refused");
        // The same OID marked critical makes parsing fail with ParseException.
        assertThrows(java.text.ParseException.class, () -> new X509CertImpl(der));
    }

    @Test
    void readsAttributeCertificateOfItsHolder() throws Exception {
        byte[] caDer = cert("ca", "ec", "/O=Attribute Authority/CN=AA", "-pkeyopt", "ec_paramgen_curve:P-256");
        byte[] holderDer = cert("holder", "ec", "/CN=Holder", "-pkeyopt", "ec_paramgen_curve:P-256");
        // The cast relies on the key file being unencrypted, as made with -nodes.
        PrivateKeyInfo key = (PrivateKeyInfo) new PEMParser(Files.newBufferedReader(dir.resolve("ca.key"))).readObject();
        X509CertificateHolder ca = new X509CertificateHolder(caDer);
        // Holder given by its base certificate, issuer by the CA's subject, serial 7, valid from a
        // minute ago for one day, with a role attribute and a second attribute under a private
        // OID.
        byte[] acDer = new X509v2AttributeCertificateBuilder(
                new AttributeCertificateHolder(new X509CertificateHolder(holderDer)),
                new AttributeCertificateIssuer(ca.getSubject()), BigInteger.valueOf(7),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000))
            .addAttribute(new ASN1ObjectIdentifier("2.5.4.72"),
                new org.bouncycastle.asn1.x509.RoleSyntax(new org.bouncycastle.asn1.x509.GeneralName(
                    org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier, "urn:role:signer")))
            .addAttribute(new ASN1ObjectIdentifier("1.3.6.1.4.1.99.1"), new DERUTF8String("extra"))
            .build(new JcaContentSignerBuilder("SHA256withECDSA")
                .build(new JcaPEMKeyConverter().getPrivateKey(key)))
            .getEncoded();

        AttributeCertificate ac = new AttributeCertificate(acDer);
        assertEquals(new X509CertImpl(holderDer).getSerialNumber(), ac.getBaseSerialNumber());
        // The issuer's RDNs come out in reverse order: /O=Attribute Authority/CN=AA becomes
        // CN=AA,O=Attribute Authority.
        assertEquals("CN=AA,O=Attribute Authority", ac.getIssuer().getName());
        assertTrue(ac.getAttributesString().contains("2.5.4.72 = "));
        assertTrue(ac.getAttributesString().contains("1.3.6.1.4.1.99.1 = "));
        // The role attribute is found through getExtensionsByOid and gives back its URI.
        assertEquals("urn:role:signer", ((RoleSyntax) ac.getExtensionsByOid(
            new ObjectIdentifier(ObjectIdentifier.ROLE_SYNTAX))[0]).getRoleName());
        assertTrue(ac.verifySignature(new X509CertImpl(caDer)));
        assertArrayEquals(acDer, ac.getEncoded());
    }

    @Test
    void namesObjectIdentifiersByTheirLabels() throws Exception {
        // The English resources load the labels that getName returns.
        new OidResources(null, "en", "US");
        assertEquals("X509v3 Key Usage", new ObjectIdentifier(ObjectIdentifier.KEY_USAGE).getName());
        // An OID with no label is named by its dotted form.
        assertEquals("1.2.3.4", new ObjectIdentifier(ObjectIdentifier.oid("1.2.3.4")).getName());
    }
}
