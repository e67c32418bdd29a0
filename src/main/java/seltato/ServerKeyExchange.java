/*
 * Builds or parses a key exchange handshake message in two forms. In RSA form, from a 46-byte
 * random, a certificate and a minor version, writeTo builds a 48-byte premaster secret, pads it
 * with PKCS#1 type 2, encrypts it with the certificate's RSA key and writes the result with a
 * 2-byte length. In EC form, writeTo writes one of the given ECDH values with a 1-byte length. The
 * parsing constructor reads the EC form when a curve is given and the 2-byte-length form
 * otherwise.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

class ServerKeyExchange extends HandshakeMessage {
	public ServerKeyExchange(final byte[] premasterRandom, final X509CertImpl serverCert, final int minorVersion) { this.premasterRandom = premasterRandom; this.serverCert = serverCert; this.minorVersion = minorVersion; }	
	public ServerKeyExchange(final EcDomainParams ecPublicKey, final byte[] ecdhPublicKey, final byte[] ecdhSecret) {
		this.ecdhParams = ecPublicKey; this.ecdhPublicKey = ecdhPublicKey; this.ecdhSecret = ecdhSecret;
	}
	/**
	 * A non-null curve selects the 1-byte-length EC layout parsed into ecdhParams; null selects
	 * the 2-byte-length layout stored in dhPublicValue.
	 */
	public ServerKeyExchange(final byte[] message, final EcCurveBase curve) throws TlsException {
		if (null != curve) {
			if (message.length < 1) throw new TlsException("Received TLS server key exchange message is empty.");
			final int paramLen = (int) message[0] & 0xff;
			if (message.length - 1 < paramLen) throw new TlsException("Received TLS server key exchange message is shorter than its parameter length "+paramLen);
			final byte[] params = new byte[paramLen]; System.arraycopy(message, 1, params, 0, paramLen);
			try { ecdhParams = new EcDomainParams(curve, params); 
			} catch (final Exception x) { throw new TlsException("Received TLS server key exchange message contains ECDH parameters for secp256r1 or secp384r1 which cannot be parsed: "+x.getMessage()); }	
		} else {
			if (message.length < 2) throw new TlsException("Received TLS server key exchange message is too short.");
			final int valuelen = ((message[0] & 0xff) << 8) | (int) message[1] & 0xff;
			// Lengths above 8096 are rejected, and the next check makes sure the message holds the
			// whole value before copying.
			if (valuelen > 8096) throw new TlsException("key too long "+valuelen);
			if (message.length - 2 < valuelen) throw new TlsException("Received TLS server key exchange message is shorter than its key length "+valuelen);
			dhPublicValue = new byte[valuelen]; System.arraycopy(message, 2, dhPublicValue, 0, valuelen);
		}
	}
	public byte[] getPreMasterSecret() { return preMasterSecret; }
	public byte[] getDhPublicValue() { return dhPublicValue; }
	public EcDomainParams getEcdhParams() { return ecdhParams; }	
	/**
	 * The RSA form is chosen only when all three EC fields are null, as for objects from the first
	 * constructor.
	 */
	public void writeTo(final OutputStream out) throws IOException, TlsException {
		out.write((byte) 0x10); //type id
		if (null == ecdhParams && null == ecdhPublicKey && null == ecdhSecret) {
			// The body is a 2-byte length plus a ciphertext of exactly the modulus size, hence
			// blockLen + 2.
			final int blockLen = serverCert.getModulusByteLength();
			final int xlen = blockLen + 2;
			out.write(xlen >> 16 & 0xff); out.write(xlen >> 8 & 0xff); out.write(xlen & 0xff);
			//Note:: pre master secret is 48 bytes
			preMasterSecret = new byte[48];
			// Bytes 0 and 1 carry 3 and minorVersion, and bytes 2..47 take the 46 random bytes.
			// getPreMasterSecret returns null until this branch has run.
			preMasterSecret[0] = (byte) 0x03;
			preMasterSecret[1] = (byte) this.minorVersion;
			boolean rndSet = false;
			if (null != premasterRandom && premasterRandom.length == 46) {
				System.arraycopy(premasterRandom, 0, preMasterSecret, 2, 46);
				rndSet = true;
			}
			if (!rndSet) throw new TlsException("rnd bytes must be 46 bytes.");
			final BigInteger modulus = new BigInteger(1, serverCert.getRsaModulus());
			BigInteger pmMsgBi = null;
				try {
					final byte[] pmMsg = Pkcs1.padBlock(preMasterSecret, blockLen, (byte) 0x02);
					pmMsgBi = new BigInteger(1, pmMsg);
				} catch (final SecException x) {
					throw new TlsException("TLSClKeyEx: "+x.toString());
				}
			final BigInteger exp = new BigInteger(1, serverCert.getRsaPublicExponent());
			// Raw RSA: the padded block raised to the public exponent modulo the modulus.
			final BigInteger mandelMsgBi = pmMsgBi.modPow(exp, modulus);
			dhPublicValue = mandelMsgBi.toByteArray();
			final int dhPvLen = dhPublicValue.length; 
			// BigInteger.toByteArray can add a sign byte or drop leading zeros, so the value is
			// cut or left-padded to blockLen; e.g. with blockLen 256, 257 bytes are copied from
			// index 1, and 255 bytes land at index 1 behind a zero.
			if (dhPvLen != blockLen) {
				final byte[] result = new byte[blockLen];
				final int offsetDiff = dhPvLen - blockLen; final int outOffs = Math.max(0, offsetDiff); final int trgOffs = Math.max(0, offsetDiff * -1);
				System.arraycopy(dhPublicValue, outOffs, result, trgOffs, Math.min(dhPvLen, blockLen));
				dhPublicValue = result;
			}
			out.write((dhPublicValue.length >> 8) & 0xff); out.write(dhPublicValue.length & 0xff);
			out.write(dhPublicValue);
		} else {
			// Priority is ecdhPublicKey, then ecdhSecret, then the encoding of ecdhParams.
			final byte[] encoded = (null != ecdhPublicKey) ? ecdhPublicKey : (ecdhSecret != null ? ecdhSecret : ecdhParams.getEncoded());
			final int encLen = encoded.length;
			// The 3-byte length counts the 1-byte key length plus the key.
			out.write((encLen + 1) >> 16 & 0xff); out.write((encLen + 1) >> 8 & 0xff); out.write((encLen + 1) & 0xff);
			out.write(encLen & 0xff); out.write(encoded);
		}	
	}
	private X509CertImpl serverCert;
	private byte[] preMasterSecret;
	private byte[] ecdhSecret, ecdhPublicKey;
	private EcDomainParams ecdhParams;
	private byte[] premasterRandom;
	private int minorVersion;
	private byte[] dhPublicValue;
}
