package seltato;

/**
 * Reads a certificate.
 * 
 */
public interface CertificateReader
{

    /**
     * Read the certificate.
     * @return the certificate bytes.
     * @throws StatusWordException if the card returns an error status word.
     * @throws SecException on other failures.
     */
    public abstract byte[] readCertificate()
    throws StatusWordException, SecException;

} // interface CertificateReader
