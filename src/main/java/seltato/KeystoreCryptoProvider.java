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
	public byte[] process(byte[] data, Digest digestAlgorithm, boolean keepPadding) throws TlsException
	{
		try
		{
			byte[] digest = Pkcs1.encodeDigestInfo(data, digestAlgorithm);
			
			return keystore.rawSign(data, digest, digestAlgorithm, keepPadding);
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
			return keystore.hasPrivateKey();
		}
		catch (Exception e)
		{
			Logger.logThrowable(e);
			throw new TlsException(e.toString());
		}
	}

}
