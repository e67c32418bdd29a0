package seltato;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Initializing CA certificate stack.
 */

public class CertStackLoader
    {
    /** All valid trust entries */
    private Hashtable<IssuerKey, NamedConfig> trustEntries = new Hashtable<IssuerKey, NamedConfig>();
    private Hashtable<IssuerKey, SettingsRecord> trustCenterEntries = new Hashtable<IssuerKey, SettingsRecord>();

    private ResourceLoader resourceLoader;

    public CertStackLoader(ResourceLoader resourceLoader)
        {
        this.resourceLoader = resourceLoader;
        }

    /**
     * Returns the trust entries collected by load-methods.
     *
     * @return list of trust entries
     */
    public Hashtable<IssuerKey, NamedConfig> getTrustEntries()
        {
        return trustEntries;
        }

    public CertChainResult loadFromRepository()
        {
        byte[] content = resourceLoader == null ? FileIo.readResource("certStack.zip") : resourceLoader.getEntry("certStack.zip");
        return load(content, "in repository");
        }

    public CertChainResult load(byte[] content, String source)
        {
        Hashtable<IssuerKey, X509CertImpl[]> trustedCerts = new Hashtable<IssuerKey, X509CertImpl[]>();
        Hashtable<IssuerKey, Integer> resultsUsage = new Hashtable<IssuerKey, Integer>();

        /*
         * No certificates included -> return immediately.
         */
        if(null == content)
            {
            Logger.logInfo("certStack.zip not found in resource JAR.");
            return new CertChainResult(trustedCerts, resultsUsage, null);
            }

        byte[] trustedCert = null;
        X509CertImpl certImpl;

        TrustedCAInfo trustedCA;
        TrustedCAInfo[] trustedCAs;
        TrustedCACertificate[] certificates;
        try
            {
            CertBatchParser parser = new CertBatchParser(content);
            trustedCAs   = parser.getCas();
            certificates = parser.getCertificates();
            }
        catch (Exception ex)
            {
            Logger.logThrowable(ex);
            Logger.logInfo("Error: Cannot read cert stack: " + ex);
            return new CertChainResult(trustedCerts, resultsUsage, null);
            }

        Map<Long, TrustedCAInfo> trustedCaTable = new HashMap<Long, TrustedCAInfo>();

        int caCount = null == trustedCAs ? 0 : trustedCAs.length;

        Logger.logInfo("Found " + caCount + " trustcenters " + source + ".");

        for(int i = 0; i < caCount; i++)
            {
            trustedCA = trustedCAs[i];
            trustedCaTable.put(trustedCA.getId(), trustedCA);
            }

        int certCount = null == certificates ? 0 : certificates.length;

        Logger.logInfo("Found " + certCount + " trusted certificates " + source + ".");

        for(int i = 0; i < certCount; i++)
            {
            try
                {
                trustedCert = certificates[i].getCert();
                certImpl = new X509CertImpl(trustedCert, true);
                trustedCA = trustedCaTable.get(certificates[i].getTrustedCaId());
                if (null == trustedCA)
                    {
                    Logger.logFine("No TrustedCA found for for certificate issuer '" + certImpl.getSubject().getName()+ "'. Will not trust certificate.");
                    continue;
                    }
                Long scheduleId = trustedCA.getScheduleId();
                if (null == scheduleId)
                    {
                    Logger.logFine("No certificate class submitted for certificate issuer '" + certImpl.getSubject().getName()+ "'. CA-ID= " + trustedCA.getId() + ". Will not trust certificate.");
                    continue;
                    }
                Integer credibilityId = new Integer(scheduleId.intValue());

                addTrustedCertificate(trustedCerts, certImpl, null, null, null);

                IssuerKey issuerKey = new IssuerKey(certImpl.getSubject(), null);
                resultsUsage.put(issuerKey, credibilityId);
                String url = trustedCA.getOcspUrl();
                if (url!=null)
                    {
                    NamedConfig resultsEntry = new NamedConfig();
                    resultsEntry.setName(url);
                    trustEntries.put(issuerKey, resultsEntry);
                    }
                }
            catch(Exception ex)
                {
                Logger.logError("Error with trusted certificate " + i + ": " + ex.getMessage());
                if (null != trustedCert)
                    {
                    Sha256Digest2 fingerDigest = new Sha256Digest2();
                    fingerDigest.update(trustedCert);
                    Logger.logError("SHA256 of the erroneous certificate: "+Asn1Dump.toHexString(fingerDigest.digest()));
                    }
                Logger.logThrowable(ex);
                }
            }

        return new CertChainResult(trustedCerts, resultsUsage, null);
        }

    /**
     *  Adds cert to a list of CA certificates
     * @param trustedCerts list of trusted certificates
     * @param cert certificate
     * @param maxDepth value set on the certificate, or null
     * @param crmfServiceStart date set on the certificate, or null
     * @param credibilityClass trustworthiness category set on the certificate, or null
     */
    public static void addTrustedCertificate(Hashtable<IssuerKey, X509CertImpl[]> trustedCerts, X509CertImpl cert, Long maxDepth, Date crmfServiceStart, Integer credibilityClass) throws SecException
        {
        cert.setValidationTime(maxDepth);
        cert.setServiceStart(crmfServiceStart);
        cert.setCredibilityClass(credibilityClass);

        Extension[] subjectIds = cert.getExtensions(new ObjectIdentifier(ObjectIdentifier.SUBJECT_KEY_IDENTIFIER));

        if(null != subjectIds)
            {
            if(subjectIds.length != 1)
                throw new SecException("Trusted cert contains several subjectKeyID extensions.");
            }

        try
            {
            IssuerKey key = new IssuerKey(cert.getSubject(), subjectIds != null ? ((KeyIdentifierExtension)subjectIds[0]).getKeyIdentifier() : null);
            addCertificateToMap(trustedCerts, key, cert);

            key = new IssuerKey(cert.getIssuer(), cert.getSerialNumber().toByteArray());
            addCertificateToMap(trustedCerts, key, cert);

            if(subjectIds != null)
                {
                key = new IssuerKey(cert.getSubject(), null);
                addCertificateToMap(trustedCerts, key, cert);
                }
            }
        catch(Exception ex)
            {
            Logger.logThrowable(ex);
            throw new SecException("Cannot put trusted certificate into list: " + ex.toString());
            }
        }


    private static void addCertificateToMap(Hashtable<IssuerKey, X509CertImpl[]> trustedCerts, IssuerKey key, X509CertImpl cert)
        {
        X509CertImpl[] array;
        int start = 1;

        Object oldArray = trustedCerts.get(key);

        if(null != oldArray)
            start = ((X509CertImpl[])oldArray).length + 1;

        array = new X509CertImpl[start];

        if(null != oldArray)
            System.arraycopy(oldArray, 0, array, 1, start - 1);

        array[0] = cert;
        trustedCerts.put(key, array);
        }
    }
