/*
 * Signs a fixed document in four container formats (CMS, PDF, XAdES XML and TIFF) with a key whose
 * certificate chains to TrustStoreTest's intermediate. Each one is run through
 * SignatureValidator.validateSignature by validate, which wraps a trust-store zip in a one-off
 * ValidatorFactory. validIssuerUnknownChanged is the shared check that each format test ends in.
 * It validates the untouched signature against the full store, then the same signature against
 * OTHER_ZIP, then a copy with one covered byte altered. cms builds the CMS that the CMS, PDF and
 * TIFF tests embed, optionally with an OCSP response for the signer, and has reads message numbers
 * out of the report.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

/** The validation report of SignatureValidator.validateSignature; trust store built as in TrustStoreTest. */
class SignatureValidatorTest {

    static final byte[] DOC = "signed document".getBytes();
    /**
     * Two RSA pairs from TrustStoreTest: SIGNER signs every document here, and RESPONDER signs
     * only the OCSP responses that cms embeds.
     */
    static final KeyPair SIGNER = TrustStoreTest.rsa(), RESPONDER = TrustStoreTest.rsa();
    /**
     * The signer certificate is issued in the name of the test intermediate and signed with its
     * key TrustStoreTest.INTER, so it chains up through the intermediate held in
     * TrustStoreTest.ZIP.
     */
    static final byte[] SIGNER_DER = TrustStoreTest.cert("CN=Signer", SIGNER, "CN=Test Intermediate", TrustStoreTest.INTER, -1, 30, -1, null);
    /**
     * A trust store with a single CA folder whose certificate is an unrelated self-signed root.
     * Against it the signer's issuer, Test Intermediate, stays unresolved, which
     * validIssuerUnknownChanged expects as status 2 with message 61000001.
     */
    static final byte[] OTHER_ZIP = TrustStoreTest.zip("1/ca.properties", "name=O\ndescription=Other\nsigcontext=1\n",
        "1/trustedcaid.txt", "1", "1/other.der", TrustStoreTest.cert("CN=Other Root", TrustStoreTest.OTHER, "CN=Other Root",
            TrustStoreTest.OTHER, -30, 3650, 5, null));

    /** A validator factory over the trust store in the zip, as a sign unit is one. */
    static ValidatorFactory factory(byte[] zip) throws Exception {
        // The chain validator is built once per factory call from the loaded zip and handed out
        // for every schedule and connection, so getValidator ignores its arguments.
        CertChainValidator validator = new CertChainValidator(new CertStackLoader(null).load(zip, "test"));
        return new ValidatorFactory() {
            public boolean isEnabled() { return true; }
            public boolean isReadOnly() { return true; }
            public CertChainValidator getValidator(Long schedule, Connection con) { return validator; }
            // Revocation lookups go to whatever checker OcspTimeStampTest.checker(0, "on")
            // returns, whatever connection is passed.
            public OcspChecker getStore(Connection con) { return OcspTimeStampTest.checker(0, "on"); }
            public boolean isStrict() { return false; }
            public boolean isFallbackAllowed() { return false; }
        };
    }

    /** The validation as SignUnit.validateSignature calls it, with an OCSP response cache. */
    static ValidationResult validate(byte[] zip, byte[] signature, byte[] content) throws Exception {
        // Each call rebuilds the factory and passes its own new OcspResponseCache and the current
        // time, so validations share no cache. The many null and flag arguments are held fixed
        // across all tests.
        return SignatureValidator.validateSignature(factory(zip), signature, null, null, content, null, null, null, null, null, 0,
            new OcspResponseCache(), true, false, 0, null, null, true, null, false, false, false, new Date(), null);
    }

    /** A CMS signature of the document by SIGNER, with an OCSP response in its revocation data if a status is given (GOOD is null). */
    static byte[] cms(byte[] doc, boolean attach, CertificateStatus... ocsp) throws Exception {
        // SIGNER_DER serves both as the signer identifier and as a certificate carried in the
        // SignedData, so the signature brings its own signer certificate.
        X509CertificateHolder cert = new X509CertificateHolder(SIGNER_DER);
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", SIGNER.getPrivate(), cert));
        g.addCertificate(cert);
        // Only ocsp[0] is used and any further statuses are ignored. An empty varargs yields a
        // signature with no revocation data.
        if (ocsp.length > 0) {
            // The responder certificate comes from the same intermediate and carries a
            // non-critical extended key usage of OCSPSigning, marking it as an OCSP responder for
            // that issuer.
            byte[] responderDer = TrustStoreTest.cert("CN=Responder", RESPONDER, "CN=Test Intermediate", TrustStoreTest.INTER, -1, 30, -1,
                new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()));
            X509CertificateHolder responder = new X509CertificateHolder(responderDer);
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
            // The CertificateID names the signer by SHA-1 hashes of the intermediate's name and
            // key plus the signer's serial number, so the response answers for SIGNER_DER.
            b.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new X509CertificateHolder(TrustStoreTest.INTER_DER), cert.getSerialNumber()), ocsp[0]);
            // The response is signed by RESPONDER with its certificate attached, wrapped as a
            // SUCCESSFUL OCSPResponse, and stored in the SignedData's revocation info under the
            // id_ri_ocsp_response format.
            g.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(RESPONDER.getPrivate()), new X509CertificateHolder[] { responder },
                    new Date())).toASN1Structure());
        }
        // With attach true, doc is encapsulated in the SignedData. With false it is left out, so
        // the content has to be supplied to the validator separately.
        return g.generate(new CMSProcessableByteArray(doc), attach).getEncoded(ASN1Encoding.DER);
    }

    /**
     * Scans the report's message Vector for a TypedValue whose number, as XmlSignatureTest.number
     * reads it, matches. For example, has(r, 4000) is true when the OCSP 'good' entry is present.
     */
    static boolean has(ValidationResult r, int number) {
        return ((Vector<?>) r.getMessages()).stream().anyMatch(t -> XmlSignatureTest.number((TypedValue) t) == number);
    }

    /** Valid with the trust store, issuer unknown without its CA, invalid once changed where the signature covers it. */
    static void validIssuerUnknownChanged(byte[] signed, byte[] changed) throws Exception {
        // With TrustStoreTest.ZIP the full chain resolves: status 1, and the first error line
        // begins with message 90000076.
        ValidationResult r = validate(TrustStoreTest.ZIP, signed, null);
        assertEquals(1, r.getStatus(), r.getErrors().toString());
        assertTrue(r.getErrors().firstElement().startsWith(Messages.getMessage(90000076)), r.getErrors().toString());
        assertTrue(has(r, 1001) && has(r, 4001), "signing time and 'valid' in the report");
        // OTHER_ZIP lacks the intermediate, giving status 2 and message 61000001, with the
        // signer's title and the issuer name as its arguments.
        r = validate(OTHER_ZIP, signed, null);
        assertEquals(2, r.getStatus());
        assertTrue(r.getErrors().contains(Messages.getMessage(61000001, new String[] { TrustStoreTest.title(SIGNER_DER), "Test Intermediate" })),
            r.getErrors().toString());
        // The altered copy is checked against the same full store that gave status 1 above, so the
        // chain resolves and the altered byte is what turns the result into status 2.
        r = validate(TrustStoreTest.ZIP, changed, null);
        assertEquals(2, r.getStatus(), r.getErrors().toString());
    }

    @Test
    void cmsSignature() throws Exception {
        byte[] signature = cms(DOC, true);
        byte[] changed = signature.clone();
        // Flips the lowest bit of the DOC byte at the position CmsTest.indexOf finds inside the
        // encapsulated content. For example, 's' (0x73) becomes 'r' (0x72), so the structure stays
        // intact while the signed content changes.
        changed[CmsTest.indexOf(changed, DOC)] ^= 1;
        validIssuerUnknownChanged(signature, changed);
        // a detached signature is checked against the content given apart
        assertEquals(1, validate(TrustStoreTest.ZIP, cms(DOC, false), DOC).getStatus());
        // The same detached signature checked against different content gives status 2, just as a
        // changed attached signature does.
        assertEquals(2, validate(TrustStoreTest.ZIP, cms(DOC, false), "other document".getBytes()).getStatus());
        // the signed content given apart differs from the one in the signature
        assertEquals(-4, validate(TrustStoreTest.ZIP, signature, "other document".getBytes()).getStatus());
    }

    @Test
    void embeddedOcspResponseGivesRevocationStatus() throws Exception {
        // GOOD is null in Bouncy Castle's CertificateStatus, which BasicOCSPRespBuilder encodes as
        // a good status. The report must then carry message 4000.
        ValidationResult r = validate(TrustStoreTest.ZIP, cms(DOC, true, CertificateStatus.GOOD), null);
        assertEquals(1, r.getStatus(), r.getErrors().toString());
        assertTrue(has(r, 4000), "'good' of the OCSP response in the report");

        // A revocation 86400000 ms (one day) before now, with reason code 1, turns the result into
        // status 7 with message 6025, and the 'good' message 4000 must be absent.
        r = validate(TrustStoreTest.ZIP, cms(DOC, true, new RevokedStatus(new Date(System.currentTimeMillis() - 86400000L), 1)), null);
        assertEquals(7, r.getStatus(), r.getErrors().toString());
        assertTrue(has(r, 6025) && !has(r, 4000), "revoked signer in the report");
    }

    static byte[] replace(byte[] in, String part, String by) {
        // ISO-8859-1 maps each byte to one char and back, so every byte outside the replaced part
        // survives unchanged. The assertion makes sure the part is present, so a missing match
        // cannot yield an unchanged copy.
        String text = new String(in, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains(part));
        // The replacements used here keep the same length, e.g. "(two)" and "(t0o)" are both five
        // chars, so every later byte of the document stays at its offset.
        return text.replace(part, by).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void pdfSignature() throws Exception {
        // The bytes returned by prepareSignature(8192, ...) are signed detached by cms, and
        // insertSignature places the resulting CMS into the document.
        PdfDocument doc = new PdfDocument(PdfDocumentTest.twoUpdates());
        doc.insertSignature(cms(doc.prepareSignature(8192, new Date()), false));
        validIssuerUnknownChanged(doc.getPdfBytes(), replace(doc.getPdfBytes(), "(two)", "(t0o)"));
    }

    @Test
    void xadesSignature() throws Exception {
        XmlElement2 root = XmlParser.parse(XmlSignatureTest.DOC.getBytes(StandardCharsets.UTF_8));
        XadesSignature sig = new XadesSignature("ds", null, "obj", new Sha256Digest2(), false, "rsa", new Date(), true, false);
        root.addChild(sig.getSignatureElement());
        // A reference with an empty URI covers the whole document, and ENVELOPED_SIG keeps the
        // signature element itself out of that digest.
        sig.addReference("", "obj", "", new Sha256Digest2(), XmlReference.SignatureExclusion.ENVELOPED_SIG, null);
        X509CertImpl cert = new X509CertImpl(SIGNER_DER);
        sig.addSigningCertificate(cert, false);
        // NONEwithRSA pads and signs its input without hashing, so Pkcs1.encodeDigestInfo first
        // wraps the SHA-256 of the SignedInfo bytes. The result is an RSA signature over SHA-256.
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(SIGNER.getPrivate());
        s.update(Pkcs1.encodeDigestInfo(sig.getSignedInfoBytes(true), new Sha256Digest2()));
        sig.setSignatureAndSigner(s.sign(), cert, null);
        // The XML declaration is prepended to the serialized tree. Because the enveloped reference
        // covers the whole document, changing "welcome" to "welcomE" alters signed content.
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root.serialize()).getBytes(StandardCharsets.UTF_8);
        validIssuerUnknownChanged(xml, replace(xml, "welcome", "welcomE"));
    }

    @Test
    void tiffSignature() throws Exception {
        // The TIFF gets a 4096-byte tag 50571 starting with this marker. The slot can then be
        // found by its bytes and overwritten in place by the real signature, which must fit within
        // 4096 bytes.
        byte[] slot = "SIGNATURE SLOT".getBytes();
        byte[] tiff = SignedDocumentTest.tiff(new BufferedImage(4, 3, BufferedImage.TYPE_3BYTE_BGR), Arrays.copyOf(slot, 4096));
        TiffReader reader = new TiffReader();
        reader.read(tiff);
        TiffImage page = reader.getImageData().getImage(0);
        // The signed input is TiffWriter's encoding of page 0 in the file's byte order, signed
        // detached.
        byte[] signature = cms(TiffWriter.encode(page, reader.getImageData().getByteOrder()), false);
        System.arraycopy(signature, 0, tiff, CmsTest.indexOf(tiff, slot), signature.length);
        byte[] changed = tiff.clone();
        // Entry 273 is the TIFF StripOffsets tag, and its first value points at the pixel data.
        // Offset +3 is the fourth of the 36 bytes that a 4 by 3 image with three bytes per pixel
        // holds.
        changed[page.getDirectory().getEntry(273).getIntValue(0) + 3] ^= 1;
        validIssuerUnknownChanged(tiff, changed);
    }
}
