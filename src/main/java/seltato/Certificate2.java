package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

/**
 * An abstract base class for certificates.
 *
 * @see Asn1Encodable
 * @see AttributeCertificate
 */
public abstract
class Certificate2   extends  Asn1Object
                                    implements Comparable,
                                               Asn1Encodable
    {
    protected Digest                  signatureEngine;
    protected boolean                 sigAlgHasParams = true;
    protected BigInteger              version;
    protected BigInteger              serialNumber;
    protected AsnTime                 notAfter;
    protected AsnTime                 notBefore;

    private   Date                    checkDate;

    private   Integer                 versionNumber;

    /**
     * The revocation date and reason that the trust store knows, or null.
     */
    private   Date                    revocationDate;
    private   Integer                 revocationReason;

    /**
     * The value of the certificate signature field.
     */
    protected byte[]                  signatureValue;

    /**
     * The issuer name.
     */
    protected X500Name                issuerName;

    /**
     * The extensions of the certificate.
     */
    protected LinkedList<Extension>   attributesList;

    protected ObjectIdentifier        signatureAlgorithm;

    /**
     * The bit length of the issuer key, set during signature verification.
     */
    private int sigBitLength = -1;

    /**
     * The RSA PSS paramaters, if any, for verification of the certificate / ACIssuerSignature.
     */
    protected RsaPssParams pssParams;


    /**
     * Get the issuer name.
     */
    public
    X500Name getIssuer()
        {
        return issuerName;
        }

    public
    BigInteger getSerialNumber()
        {
        return serialNumber;
        }

    public
    Date getNotAfter()
        {
        return notAfter.getTime();
        }

    public
    Date getNotBefore()
        {
        return notBefore.getTime();
        }

    /**
     * Get the check date set for this certificate.
     */
    public
    Date getCheckDate()
        {
        return checkDate;
        }

    /**
     * Set the check date for this certificate.
     *
     * @param newDate The new check date.
     */
    public
    void setCheckDate(final Date newDate)
        {
        checkDate = newDate;
        }

    /**
     * Get the date at which the certificate was revoked, or null.
     */
    public
    Date getRevocationDate()
        {
        return revocationDate;
        }

    /**
     * Get the CRL reason code of the revocation, or null.
     */
    public
    Integer getRevocationReason()
        {
        return revocationReason;
        }

    /**
     * Set the revocation date and reason.
     */
    public
    void setRevocation(final Date date, final Integer reason)
        {
        revocationDate   = date;
        revocationReason = reason;
        }

    public
    Integer getVersionNumber()
        {
        return versionNumber;
        }

    public
    void setVersionNumber(final Integer newVersion)
        {
        versionNumber      = newVersion;
        }

    /**
     * Get the hash of the encoded TBS part that is signed.
     * @return The hash computed with the signature engine.
     */
    public abstract
    byte[] getTbsBytes() throws IOException;

    /**
     * This method finds the extensions with a specific OID.
     * If there are none, <CODE>Null</CODE> is returned.
     * @param attrOid The OID of the extensions that are desired.
     * @return An array of extensions or <CODE>Null</CODE>, if none were found.
     */
    public abstract
    Extension[] getExtensions(ObjectIdentifier attrOid);

     /**
     * Find the attributes of the certificate.
     * @param attrOid The OID of the attribute that is sought.
     */
    public abstract
    Extension[] getExtensionsByOid(final ObjectIdentifier attrOid);

    /**
     * Check for the CA extensions <code>keyCertSign</code> usage and <code>basicConstraints</code>.
     * @return Returns <code>true</code> if either marks a CA.
     */
    public
    boolean hasCaExtensions()
        {
        final Extension[] keyUsages    = getExtensions(new ObjectIdentifier(ObjectIdentifier.KEY_USAGE));

        boolean           hasKeyCertSign = (null == keyUsages) ? false : ((KeyUsageExtension) keyUsages[0]).isKeyCertSign();

        final Extension[] basicConstraints = getExtensions(new ObjectIdentifier(ObjectIdentifier.BASIC_CONSTRAINTS));

        boolean           isCA             = (null == basicConstraints) ? false : ((BasicConstraints) basicConstraints[0]).isCa();

        return hasKeyCertSign || isCA;
        }



    /**
     * Verify the signature of a certificate (this or an attribute).
     * The public key being used is obtained from the issuer certificate.
     */
    public
    boolean verifySignature(final X509CertImpl issuerCert) throws IOException, VerificationException, ParseException
        {
        OcspVerifier parametersChecker    = null;

        // Check the RSA PSS parameters, if any.
        final boolean verifyParams        = signatureAlgorithm.matches(ObjectIdentifier.RSASSA_PSS);

        if  (verifyParams)
            {
            parametersChecker = new PssSchemeVerifier();
            }

        final byte[] tbsHash  = getTbsBytes();

        final boolean legacySignature = signatureAlgorithm.matches(ObjectIdentifier.MD2_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.MD4_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.MD5_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA1_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.RSA_SIGNATURE)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA256_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA384_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA512_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA224_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA3_224_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA3_256_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA3_384_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA3_512_WITH_RSA)
                                            ||
                                        signatureAlgorithm.matches(ObjectIdentifier.SHA1_WITH_RSA_ALT)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.RIPEMD160_WITH_RSA);

        if  (legacySignature)
            {
            parametersChecker = new Pkcs1SchemeVerifier();
            }

        final boolean plainSignature  = signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA1)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA224)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA256)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA384)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA512)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA3_224)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA3_256)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA3_384)
                                            ||
                                        signatureAlgorithm.matches (ObjectIdentifier.ECDSA_WITH_SHA3_512);

       final boolean plainSecSignature = signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA1) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA224) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA256) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA384) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA512) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA3_224) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA3_256) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA3_384) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_SHA3_512) ||
                                         signatureAlgorithm.matches (ObjectIdentifier.PLAIN_ECDSA_RIPEMD160);

        boolean rc;

        // The field size of the EC key, -1 for RSA.
        int fieldSize;

        final SignatureVerifier sigVerifier;

        if  (plainSignature)
            {
            // DER encoded ECDSA signature.
            final AsnSequence signature  = (AsnSequence)DerCodec.readObjectFromBytes(signatureValue);

            final EcDomainParams ecPublicKeyParams = issuerCert.getEcPublicKey();

            fieldSize                 = ecPublicKeyParams.getFieldBits();
            sigBitLength              = ecPublicKeyParams.getCurve().getOrder().bitLength();

            try
                {
                final EcdsaVerifier verifier = new EcdsaVerifier(ecPublicKeyParams.getCurve());
                sigVerifier                  = verifier;
                rc = verifier.verify(signature,tbsHash,ecPublicKeyParams);
                }
            catch (Exception e)
                {
                throw new ParseException("ECDSA X9.62 cert verify: " + e.toString(),0);
                }
            }
        else if (plainSecSignature)
            {
            // The signature value is the concatenation of R and S.
            final EcDomainParams ecPublicKeyParams = issuerCert.getEcPublicKey();

            fieldSize                 = ecPublicKeyParams.getFieldBits();
            sigBitLength              = ecPublicKeyParams.getCurve().getOrder().bitLength();
            int              compLength = (fieldSize + 7) / 8;
            BigInteger       r;
            BigInteger       s;
            byte[]           ecComponent;

            if  (2 * compLength != signatureValue.length)
                {
                throw new ParseException("Plain ECDSA cert signature has wrong length " + Hex.toHexString(signatureValue),0);
                }

            // R
            ecComponent  = new byte[compLength];
            System.arraycopy(signatureValue, 0, ecComponent, 0, compLength);
            r = new BigInteger(1, ecComponent);

            // S
            ecComponent  = new byte[compLength];
            System.arraycopy(signatureValue, compLength, ecComponent, 0, compLength);
            s = new BigInteger(1, ecComponent);

            try
                {
                final EcdsaVerifier verifier = new EcdsaVerifier(ecPublicKeyParams.getCurve());
                sigVerifier                  = verifier;
                rc = verifier.verify(r,s,tbsHash,ecPublicKeyParams);
                }
            catch (Exception e)
                {
                throw new ParseException("ECDSA plain cert verify: " + e.toString(),0);
                }

            }
        // RSA
        else
            {
            if  ( ! verifyParams && ! legacySignature)
                {
                String           algStr  = signatureAlgorithm.toString();

                throw new SubjectException("Unsupported cert signature alg: " + algStr,algStr);
                }

            sigVerifier = new RsaSignatureVerifier();

            int saltLength = 0;
            if (verifyParams)
                {
                saltLength = pssParams.getSaltLength();
                Logger.logFine("Validating a RSA PSS certificate signature with hash alg=" +
                                        signatureEngine.getAlgorithmName() +
                                        " and salt length=" +
                                        saltLength + ".");
                }

            final RsaPublicKeyParams rsaPublicKeyParams = new RsaPublicKeyParams(new BigInteger(1,issuerCert.getRsaModulus()),
                                                                                 new BigInteger(1,issuerCert.getRsaPublicExponent()));

            sigBitLength = issuerCert.getModulusByteLength() << 3;
            fieldSize    = -1;

            rc = RsaSignatureVerifier.verify(signatureValue,tbsHash,saltLength,signatureEngine.getOid(),rsaPublicKeyParams);

            }

        if  ( ! rc)
            {
            Logger.logDetail("Certificate verify failed. Sig=" + Hex.toHexString(signatureValue) +
                              ", tbsRespHash=" + Hex.toHexString(tbsHash) +
                              ", pub key=" + Hex.toHexString(issuerCert.getEncodedPublicKey()));
            }

        Date                     valTime             = null;
        boolean         verbose                  = false;
        Vector          results                  = null;
        Date                     verificationTime         = notBefore.getTime();
        boolean         acceptWithoutAttributes  = true;

        // Check the algorithms and key sizes that were used.
        signatureEngine.checkValidity( valTime,
                           verificationTime,
                           acceptWithoutAttributes,
                           -1,
                           -1,
                           verbose,
                           results);

        if  (null != parametersChecker)
            {
            parametersChecker.checkValidity(valTime,
                                 verificationTime,
                                 acceptWithoutAttributes,
                                 -1,
                                 -1,
                                 verbose,
                                 results);
            }

        sigVerifier.checkValidity(valTime,
                       verificationTime,
                       acceptWithoutAttributes,
                       sigBitLength,
                       fieldSize,
                       verbose,
                       results);

        return rc;
        }

    protected abstract
    AsnSequence getSignedData() throws IOException;


    /**
     * Encode the signed certificate sequence.
     */
    @Override
    public
    byte[] encode() throws IOException
        {
        final AsnSequence signedCertSeq = getSignedData();

        return signedCertSeq.encode();
        }

    /**
     * Get the encoded content length (child elements).
     * @return The aggregated length of the encoded child elements.
     * @exception IllegalArgumentException
     *     <br />e.message = cert.gvdl + parent message
     */
    @Override
    public long contentLength()
        {
        try
            {
            return getSignedData().contentLength();
            }
        catch (IOException ioe)
            {
            Logger.logThrowable(ioe);

            throw new IllegalArgumentException("cert.gvdl " + ioe.getMessage());
            }
        }

    /**
     * Get the length of the total encoded value.
     * @return The size of the total encoded value in bytes.
     * @exception IllegalArgumentException
     *     <br/>e.message = cert.gdl + parent message
     */
    @Override
    public long getEncodedLength()
        {
        try
            {
            return getSignedData().getEncodedLength();
            }
        catch (IOException ioe)
            {
            Logger.logThrowable(ioe);

            throw new IllegalArgumentException("cert.gdl " + ioe.getMessage());
            }
        }

    /**
     * Compare two certificates.
     */
    @Override
    public int compareTo(Object o)
        {
        Certificate2 cert = (Certificate2)o;

        int result = serialNumber.compareTo(cert.serialNumber);

        if (0 != result)
            {
            return result;
            }

        return issuerName.compareTo(cert.issuerName);
        }

    /**
     * Two certificates are equal if serial number and issuer are equal.
     */
    @Override
    public
    boolean equals(Object o)
        {
        return 0 == compareTo(o);
        }

    /**
     * Use the serial number as the hash code.
     */
    @Override
    public
    int hashCode()
        {
        return serialNumber.intValue();
        }


    }
