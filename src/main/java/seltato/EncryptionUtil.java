package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.Random;

/**
 * Util zum Verschlüsseln.
 */
public class EncryptionUtil {

	/**
	 * Build an ASN.1 structure containing the certificate IDs, the symmetric key and the encrypted data.
	 * @param data Daten, die zu verschlüsseln sind.
	 * @param encryptionCerts Liste der X509-Zertifikate der Empfaenger.
	 * @param random Zufallsquelle oder <code>null</code>.
	 * @param cipherID ID des Algorithmus (0, 3, 4 oder 5).
	 * @return Encoded ASN
	 * @throws SecException Wenn IO- oder Parsefehler vorliegen.
	 */
	public static byte[] encrypt (byte[] data, byte[][] encryptionCerts, java.util.Random random, int cipherID) throws SecException {
		// Parse and IO failures are both logged here and reported to callers only as SecException
		// carrying the message text.
		try {
			EncryptedData encryptedData = buildEncryptionParams(data, encryptionCerts, random, cipherID);
			ContentInfo contentInfo = new ContentInfo(new ObjectIdentifier(ObjectIdentifier.ENVELOPED_DATA), encryptedData);
			return contentInfo.getEncoded();
		} catch (ParseException ex) {
			Logger.logThrowable(ex);
			throw new SecException("Parse error during encryption: " + ex.getMessage());
		} catch (IOException thr) {
			Logger.logThrowable(thr);
			throw new SecException ("IO error during encryption: " + thr.getMessage());
		}
	}
	
	/**
	 * Encrypts the data using the public keys contained in the certificates.
	 * @param data Payload data to encrypt.
	 * @param encryptionCerts Public keys of the recipients.
	 * @param rand PRN
	 * @param cipherID ID of the algorithm (0, 3, 4 or 5).
	 * @return An instance of {@link EncryptedData}, to be included into an {@link ContentInfo} structure.
	 */
	private static EncryptedData buildEncryptionParams(byte[] data, byte[][] encryptionCerts, Random rand, int cipherID) throws IOException, ParseException, SecException {
		// parse certs
		X509CertImpl[] certs = new X509CertImpl[encryptionCerts.length];
		// A certificate that does not parse aborts the call before any key material is generated.
		for (int i = 0; i < encryptionCerts.length; i++) {
			certs[i] = new X509CertImpl(encryptionCerts[i]);
		}
		ObjectIdentifier dataOID = new ObjectIdentifier(ObjectIdentifier.DATA);
		byte[] symKey;
		byte[] iv;
		// A null source falls back to a new SecureRandom, and the info log records that no source
		// was supplied.
		if (null == rand) {
			Logger.logInfo("No PRNG supplied. Only weak random numbers are available for encryption. Call SecSigner.setCollectRandom(true) and SecSigner.initSignUnits() before this encryption in order to get better random numbers.");
			rand = new java.security.SecureRandom();
		}
		RandomSource srs = new RandomSource(rand);
		// The IV length follows the block size: 8 bytes for ID 0 and 16 bytes for IDs 3, 4 and 5.
		// Key length rises from 16 to 32 bytes across IDs 3 to 5.
		switch (cipherID) {
		case 0:
			symKey = new byte[24]; // 192 bit: 3 times 64 bit
			srs.nextBytes(symKey);
			iv = new byte[8];
			break;
		case 3:
			symKey = new byte[16]; // 128 bit
			srs.nextBytes(symKey);
			iv = new byte[16];  // 128 bit
			break;
		case 4:
			symKey = new byte[24]; // 192 bit: 3 times 64 bit
			srs.nextBytes(symKey);
			iv = new byte[16];  // 128 bit
			break;
		case 5:
			symKey = new byte[32]; // 256 bit: 4 times 64 bit
			srs.nextBytes(symKey);
			iv = new byte[16];  // 128 bit
			break;
		default:
			// The unknown ID is used as the error offset. encrypt turns this into a SecException.
			throw new ParseException("Unsupported cipher ID " + cipherID, cipherID);
		}
		// The IV is drawn after the key from the same source, so reordering changes both values
		// for a seeded Random.
		srs.nextBytes(iv);
		return new EncryptedData(cipherID, certs, dataOID, data, symKey, iv);
	}

}
