package seltato;

import java.io.IOException;

/**
 * Decides whether the certificates a TLS server sent are acceptable for the host connected to.
 * The HTTPS clients call it after the handshake, before they send or read data.
 */
public interface CertificateValidator
{
	/**
	 * @param certs the server's certificates, its own first, then the chain it sent
	 * @param hostname the host name connected to
	 * @throws IOException if the certificates are not acceptable
	 */
	public void validate(X509CertImpl[] certs, String hostname) throws IOException;
}
