/*
 * Adapts a SoftKeyCard keystore to CertificateCredentials: certificates and readiness come from
 * the keystore, and signing builds a PKCS#1 digest info from the data before the keystore's raw
 * sign. Any failure is logged and rethrown as a TlsException carrying only its text.
 */
package seltato;

public class KeystoreCryptoProvider implements CertificateCredentials
{
	private SoftKeyCard keystore;

	public KeystoreCryptoProvider(SoftKeyCard key)
	{
		keystore = key;
	}
	
	@Override
	public X509CertImpl[] getCertificates() throws TlsException
	{
		return keystore.getAuthCertificates();
	}

	@Override
	public byte[] sign(byte[] data, Digest digestAlgorithm, boolean raw) throws TlsException
	{
		try
		{
			byte[] digest = Pkcs1.encodeDigestInfo(data, digestAlgorithm);
			
			return keystore.rawSign(data, digest, digestAlgorithm, raw);
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
			throw new TlsException(e.toString());
		}
	}

	@Override
	public boolean isReady() throws TlsException
	{
		try
		{
			// Ready means the keystore holds a private key.
			return keystore.hasPrivateKey();
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
			throw new TlsException(e.toString());
		}
	}

}
