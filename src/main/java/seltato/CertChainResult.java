package seltato;

import java.util.Iterator;
import java.util.Map;

/**
 * This class represents CA certs and their revocation info for the certificates of the chains.
 *
 */
public
class CertChainResult
    {

    private Map<IssuerKey, X509CertImpl[]> caCertsOfIssuer;

    /**
     * The index of the CA certificates.
     */
    private IssuerIndex<IssuerKey, X509CertImpl[]> caCertsIndex;

    private Map<IssuerKey, Integer> indexByIssuer;

    private Map<Long, TrustedCAInfo> revocationByNumber;

    /**
     * Constructor.
     *
     * @exception NullPointerException: caCertsOfIssuer == null
     */
    public CertChainResult(Map<IssuerKey, X509CertImpl[]> caCertsOfIssuer,
            Map<IssuerKey, Integer> indexByIssuer, Map<Long, TrustedCAInfo> revocationByNumber)
        {
        if  (null == caCertsOfIssuer)
            {
            throw new NullPointerException("CaCertsAndInfo constructor caCertsOfIssuer is null.");
            }

        this.caCertsOfIssuer = caCertsOfIssuer;
        caCertsIndex = new IssuerIndex<IssuerKey, X509CertImpl[]>(caCertsOfIssuer);

        this.indexByIssuer = indexByIssuer;
        this.revocationByNumber = revocationByNumber;
        }

    /**
     * Adds CA certificates from a list.
     */
    public void addCaCerts(X509CertImpl[] caCerts)
        {
        if  (caCerts != null)
            {
            for (int i = 0; i < caCerts.length; i++)
                {
                X509CertImpl cert = caCerts[i];

                // Self-signed certificates and subjects already present are ignored.
                if (!cert.getSubject().equals(cert.getIssuer())
                    && (caCertsOfIssuer.get(new IssuerKey(cert.getSubject(), null)) == null))
                    {
                    // Just add the certificate
                    caCertsOfIssuer.put(new IssuerKey(cert.getSubject(), null),
                            new X509CertImpl[]{cert});
                    }
                }
            }
        }

    /**
     * Returns the CA certificates stored for the given issuer key or
     * <code>null</code>, if there are none.
     */
    public X509CertImpl[] getCaCerts(IssuerKey issuerKey)
        {
        return caCertsOfIssuer.get(issuerKey);
        }

    /**
     * Returns the index of the certificate with the given issuer
     * in the certification list or <code>null</code>, if there is
     * no such certificate.
     */
    public Integer getIndexOf(IssuerKey keyIssuer)
        {
        return indexByIssuer == null ? null : indexByIssuer.get(keyIssuer);
        }

    /**
     * Checks whether a given reason code is one of the accepted reason codes.
     *
     * @param reasonNumber The reason code to check.
     * @return <code>True</code> if the number is an accepted reason, otherwise <code>false</code>.
     */
    public static
    boolean isValidReason(int reasonNumber)
        {
        return reasonNumber == 0  ||
               reasonNumber == 1  ||
               reasonNumber == 3  ||
               reasonNumber == 6  ||
               reasonNumber == 7  ||
               reasonNumber == 12 ||
               reasonNumber == 9  ||
               reasonNumber == 10 ||
               reasonNumber == 11 ||
               reasonNumber == 13 ||
               reasonNumber == 14 ||
               reasonNumber == 15 ||
               reasonNumber == 16 ||
               reasonNumber == 17 ||
               reasonNumber == 18 ||
               reasonNumber == 19 ||
               reasonNumber == 20 ||
               reasonNumber == 21 ||
               reasonNumber == 22 ||
               reasonNumber == 23 ||
               reasonNumber == 24 ||
               reasonNumber == 25
               ;
        }


    /**
     * Checks whether a reason for revocation is not a base reason.
     *
     * @param reason The reason for revocation.
     * @return Returns <code>false</code> if the reason is 0 or 1 and <code>true</code> otherwise.
     */
    public static
    boolean isNotBaseReason(int reason)
        {
        return (reason != 0 &&
                reason != 1
               );
        }

    /**
     * Returns a human-readable representation of this instance,
     * one line per stored CA certificate.
     */
    @Override
    public
    String toString()
        {
        Iterator Iter = caCertsOfIssuer.entrySet().iterator();
        StringBuffer strBuffer = new StringBuffer();
        while (Iter.hasNext())
            {
            Map.Entry me = (Map.Entry) Iter.next();
            X509CertImpl[] certArr = (X509CertImpl[])me.getValue();
            for (int i = 0; i < certArr.length; i++)
                {
                X509CertImpl cert = certArr[i];
                strBuffer.append(
                    cert.getSubject().getDisplayName()
                        + " with serialnumber "
                        + cert.getSerialNumber()
                        + " issued by "
                        + cert.getIssuer().getDisplayName()
                        + ", valid not before "
                        + cert.getNotBefore()
                        + " and not after "
                        + cert.getNotAfter()
                        + "\r\n");
                }
            }
        return strBuffer.toString();
        }

    }
