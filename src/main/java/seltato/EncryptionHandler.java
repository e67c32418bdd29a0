package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler of PDF (ISO 32000 7.6) for documents that open with the empty
 * user password: RC4 of 40 to 128 bits, AES-128 (AESV2) and AES-256 (AESV3). The document being
 * read sets it up with {@link #init}.
 */
public class EncryptionHandler
{
	/** True if the document keeps its metadata stream unencrypted (/EncryptMetadata false). */
	public static boolean metadataPlain = false;

	private static final byte[] PADDING = {
		(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
		(byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
		(byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
		(byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };

	/** The file encryption key. */
	private static byte[] fileKey;

	/** The methods for strings and streams: "V2" (RC4), "AESV2", "AESV3" or "Identity". */
	private static String stringMethod;
	private static String streamMethod;

	/**
	 * Sets up the handler for a document.
	 *
	 * @param encrypt the /Encrypt dictionary
	 * @param id the first part of the trailer's /ID, or null
	 * @throws ParseException if the dictionary is not understood
	 * @throws ErrorCodeException if the document does not open with the empty user password
	 */
	static void init(PdfDictionary encrypt, byte[] id) throws ParseException, ErrorCodeException
	{
		if (!encrypt.entryEquals("Filter", "Standard"))
		{
			throw new ErrorCodeException("PDF security handler " + encrypt.getEntry("Filter") + " is not supported", -9);
		}
		int v = intEntry(encrypt, "V", 0);
		int r = intEntry(encrypt, "R", 2);
		PdfObject em = encrypt.resolve("EncryptMetadata");
		metadataPlain = em instanceof PdfBoolean && !((PdfBoolean) em).getValue();
		streamMethod = "V2";
		stringMethod = "V2";
		if (v >= 4)
		{
			streamMethod = cryptFilterMethod(encrypt, "StmF");
			stringMethod = cryptFilterMethod(encrypt, "StrF");
		}
		byte[] o = bytesEntry(encrypt, "O");
		byte[] u = bytesEntry(encrypt, "U");
		try
		{
			if (r >= 5)
			{
				fileKey = userKeyAes256(r, u, bytesEntry(encrypt, "UE"));
				return;
			}
			int length = r == 2 ? 5 : intEntry(encrypt, "Length", v >= 4 ? 128 : 40) / 8;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(PADDING);
			md5.update(o, 0, 32);
			int p = intEntry(encrypt, "P", 0);
			md5.update(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
			if (id != null)
			{
				md5.update(id);
			}
			if (r >= 4 && metadataPlain)
			{
				md5.update(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
			}
			byte[] key = md5.digest();
			for (int i = 0; r >= 3 && i < 50; i++)
			{
				md5.update(key, 0, length);
				key = md5.digest();
			}
			key = Arrays.copyOf(key, length);
			// check the empty user password against /U
			byte[] check;
			if (r == 2)
			{
				check = rc4(key, PADDING);
			}
			else
			{
				md5.update(PADDING);
				if (id != null)
				{
					md5.update(id);
				}
				check = md5.digest();
				for (int i = 0; i < 20; i++)
				{
					byte[] k = key.clone();
					for (int j = 0; j < k.length; j++)
					{
						k[j] ^= i;
					}
					check = rc4(k, check);
				}
			}
			if (!ArrayUtil.areEqual(Arrays.copyOf(check, 16), Arrays.copyOf(u, 16)))
			{
				throw new ErrorCodeException("The PDF document is protected by a user password", -9);
			}
			fileKey = key;
		}
		catch (GeneralSecurityException ex)
		{
			throw new ParseException("PDF encryption key cannot be computed: " + ex, 0);
		}
	}

	/**
	 * Decrypts stream data of an object.
	 */
	public static byte[] decrypt(byte[] data, int nr, int gen) throws ParseException
	{
		return decrypt(data, nr, gen, false);
	}

	/**
	 * Decrypts the data of an object.
	 *
	 * @param data the encrypted data
	 * @param nr the object number
	 * @param gen the generation number
	 * @param isString true for a string, false for a stream
	 * @return the plain data
	 * @throws ParseException if the data cannot be decrypted
	 */
	public static byte[] decrypt(byte[] data, int nr, int gen, boolean isString) throws ParseException
	{
		return crypt(data, nr, gen, isString, false);
	}

	/**
	 * Encrypts the data of an object.
	 *
	 * @param data the plain data
	 * @param nr the object number
	 * @param gen the generation number
	 * @param isString true for a string, false for a stream
	 * @return the encrypted data
	 * @throws ParseException if the data cannot be encrypted
	 */
	public static byte[] encrypt(byte[] data, int nr, int gen, boolean isString) throws ParseException
	{
		return crypt(data, nr, gen, isString, true);
	}

	/**
	 * Escapes the bytes for a literal string: ( ) and \ get a backslash.
	 *
	 * @param data the string content
	 * @param lineBreaks true to write CR and LF as \r and \n as well
	 * @return the escaped bytes
	 */
	public static byte[] escape(byte[] data, boolean lineBreaks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
		for (byte b : data)
		{
			if (b == '(' || b == ')' || b == '\\')
			{
				out.write('\\');
			}
			else if (lineBreaks && (b == '\r' || b == '\n'))
			{
				out.write('\\');
				b = (byte) (b == '\r' ? 'r' : 'n');
			}
			out.write(b);
		}
		return out.toByteArray();
	}

	private static byte[] crypt(byte[] data, int nr, int gen, boolean isString, boolean encrypt) throws ParseException
	{
		String method = isString ? stringMethod : streamMethod;
		if (data == null || fileKey == null || "Identity".equals(method))
		{
			return data;
		}
		try
		{
			byte[] key = fileKey;
			if (!"AESV3".equals(method))
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(fileKey);
				md5.update(new byte[] { (byte) nr, (byte) (nr >> 8), (byte) (nr >> 16), (byte) gen, (byte) (gen >> 8) });
				if ("AESV2".equals(method))
				{
					md5.update("sAlT".getBytes(StandardCharsets.US_ASCII));
				}
				key = Arrays.copyOf(md5.digest(), Math.min(fileKey.length + 5, 16));
			}
			if ("V2".equals(method))
			{
				return rc4(key, data);
			}
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (encrypt)
			{
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				byte[] enc = aes.doFinal(data);
				byte[] result = Arrays.copyOf(iv, 16 + enc.length);
				System.arraycopy(enc, 0, result, 16, enc.length);
				return result;
			}
			if (data.length < 32)
			{
				return new byte[0];
			}
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			return aes.doFinal(data, 16, data.length - 16);
		}
		catch (GeneralSecurityException ex)
		{
			throw new ParseException("PDF object " + nr + " " + gen + " cannot be " + (encrypt ? "en" : "de")
				+ "crypted: " + ex, 0);
		}
	}

	/** The AES-256 file key for the empty user password (revisions 5 and 6). */
	private static byte[] userKeyAes256(int r, byte[] u, byte[] ue) throws GeneralSecurityException, ErrorCodeException
	{
		byte[] hash = hash256(r, Arrays.copyOfRange(u, 32, 40));
		if (!ArrayUtil.areEqual(hash, Arrays.copyOf(u, 32)))
		{
			throw new ErrorCodeException("The PDF document is protected by a user password", -9);
		}
		byte[] key = hash256(r, Arrays.copyOfRange(u, 40, 48));
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return aes.doFinal(ue, 0, 32);
	}

	/** The hash of the empty password and a salt: SHA-256 (revision 5) or algorithm 2.B (revision 6). */
	private static byte[] hash256(int r, byte[] salt) throws GeneralSecurityException
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest(salt);
		for (int i = 0; r >= 6; i++)
		{
			byte[] k1 = new byte[64 * k.length];
			for (int j = 0; j < 64; j++)
			{
				System.arraycopy(k, 0, k1, j * k.length, k.length);
			}
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
			byte[] e = aes.doFinal(k1);
			int sum = 0;
			for (int j = 0; j < 16; j++)
			{
				sum += e[j] & 0xFF;
			}
			k = MessageDigest.getInstance(new String[] { "SHA-256", "SHA-384", "SHA-512" }[sum % 3]).digest(e);
			if (i >= 63 && (e[e.length - 1] & 0xFF) <= i - 31)
			{
				break;
			}
		}
		return Arrays.copyOf(k, 32);
	}

	private static byte[] rc4(byte[] key, byte[] data)
	{
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
		{
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++)
		{
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] result = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++)
		{
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return result;
	}

	private static String cryptFilterMethod(PdfDictionary encrypt, String key) throws ParseException
	{
		PdfObject name = encrypt.resolve(key);
		if (name == null || name.equalsString("Identity"))
		{
			return "Identity";
		}
		PdfObject filters = encrypt.resolve("CF");
		PdfObject filter = filters instanceof PdfDictionary ? ((PdfDictionary) filters).resolve(name.toString()) : null;
		PdfObject cfm = filter instanceof PdfDictionary ? ((PdfDictionary) filter).resolve("CFM") : null;
		return cfm == null || cfm.equalsString("None") ? "Identity" : cfm.toString();
	}

	private static int intEntry(PdfDictionary dict, String key, int dflt) throws ParseException
	{
		PdfObject value = dict.resolve(key);
		return value instanceof PdfNumber2 ? ((PdfNumber2) value).intValue() : dflt;
	}

	private static byte[] bytesEntry(PdfDictionary dict, String key) throws ParseException
	{
		PdfObject value = dict.resolve(key);
		if (!(value instanceof PdfObjectValue))
		{
			throw new ParseException("PDF encryption dictionary has no string " + key, 0);
		}
		return ((PdfObjectValue) value).getBytes();
	}
}
