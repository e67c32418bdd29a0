package seltato;

/**
 * Parses attribute certificates.
 * 
 */
public interface AttributeCertParser
    extends TlsContextHolder
{

    /**
     * Parse attribute certificates for an X.509 certificate.
     * @param cert the X.509 certificate.
     * @return the attribute certificates.
     * @throws OcspException on parsing errors.
     */
    public abstract AttributeCertificate[] parseAttributeCerts(X509CertImpl cert)
    throws OcspException;
    
}// interface AttributeCertParser
