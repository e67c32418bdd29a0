package seltato;

/**
 * The client certificate and its private key for TLS client authentication.
 */
public interface CertificateCredentials {

    /**
     * Returns the certificate chain, the client's certificate first.
     * @return the certificates
     * @throws TlsException if the certificates cannot be read
     */
    public X509CertImpl[] getCertificates() throws TlsException;

    /**
     * Signs a hash value with PKCS#1 padding.
     * @param data the hash value
     * @param digestAlgorithm the hash algorithm, named in the DigestInfo
     * @param raw true to sign the data as it is, without a DigestInfo (TLS 1.0 and 1.1)
     * @return the signature
     * @throws TlsException if the signature fails
     */
    public byte[] sign(byte[] data, Digest digestAlgorithm, boolean raw) throws TlsException;

    /**
     * Indicates whether the private key can be used.
     * @return true if signatures can be made
     * @throws TlsException if the key cannot be accessed
     */
    public boolean isReady() throws TlsException;
}
