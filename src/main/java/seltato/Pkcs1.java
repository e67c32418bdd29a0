package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Random;

/**
 * Helpers for PKCS#1 v1.5 block padding, DigestInfo encoding, and PSS encoding and verification.
 * All methods are static and share the generator below.
 */
public class Pkcs1 {
    /**
     * Type 02 padding draws every pad byte from this generator. It is public and non-final, so
     * replacing it changes the padding of all later calls.
     */
    public static Random random = new SecureRandom();

    /**
     * Pad a block following the rules in PKCS#1. There are 2 block types
     * supported:
     * <ul>
     * <li>01 - padded with 0xFF bytes</li>
     * <li>02 - padded with random non-zero bytes</li>
     * </ul>
     * 
     * @param data
     *            the data to pad
     * @param blocklen
     *            requested lenght of block
     * @param type
     *            type of padding
     * @return the padded block
     */
    public static byte[] padBlock(byte[] data, int blocklen, byte type)
	    throws SecException {
	// Block layout is 00 || type || padding || 00 || data, so three bytes are fixed. For example,
	// blocklen 128 and 35 data bytes leave padlen 90.
	int datalen = data.length;
	byte[] block = new byte[blocklen];

	// block[0] and the separator before the data stay zero from array initialisation.
	block[1] = type;
	int padlen = blocklen - 3 - datalen;
	// At least two pad bytes are required, so data longer than blocklen - 5 is rejected. This
	// check runs before the type check, so a short block with an unknown type raises SecException.
	if (padlen < 2) {
	    throw new SecException("Cannot pad: " + padlen);
	}
	switch (type) {
	case 0x01: {
	    int ch = 0;
	    while (ch < padlen) {
		block[2 + (ch++)] = (byte) 0xFF;
	    }
	    break;
	}
	case 0x02: {
	    byte[] paddata = new byte[padlen];
	    // A zero pad byte would read as the separator when unpadding, so zeros are redrawn one
	    // byte at a time below.
	    random.nextBytes(paddata);
	    for (int ch = 0; ch < padlen; ch++) {
		// ensure that no pad data is 0x00
		while (paddata[ch] == 0) {
		    paddata[ch] = (byte) (random.nextInt() & 0xFF);
		}
	    }
	    // Padding fills indices 2 .. padlen + 1. The data is then right-aligned, which leaves
	    // exactly one zero byte in between.
	    System.arraycopy(paddata, 0, block, 2, padlen);
	    break;
	}
	default:
	    throw new IllegalArgumentException("There is no PKCS#1 block type "
		    + type);
	}
	// Lets Copy the data
	System.arraycopy(data, 0, block, blocklen - datalen, datalen);
	return block;
    }

    /**
     * Builds the DigestInfo structure for a digest with the default digest
     * algorithm.
     * 
     * @param content
     *            the data to wrap in the DigestInfo object
     * @return DigestInfo containing the data
     */
    public static byte[] encodeDigestInfo(byte[] content) throws IOException {
	// The default algorithm constant is passed to the builder as it stands, without encoding.
	return buildDigestInfo(content, ObjectIdentifier.DEFAULT_DIGEST_ALGORITHM);
    }

    /**
     * Builds the DigestInfo structure for a digest w encoded with algo a.
     * 
     * @param w
     *            the digest as byte-Array of Bytes
     * @param algo
     *            the algorithm of digest w
     * @return DigestInfo containing w and algo
     */
    public static byte[] encodeDigestInfo(byte[] w, Digest algo)
	    throws IOException {
	// The OID's encoded bytes are handed to the builder.
	return buildDigestInfo(w, algo.getOid().encode());
    }

    /**
     * Builds the DigestInfo structure for a digest w encoded with algo a.
     * 
     * @param w
     *            the digest as byte-Array of Bytes
     * @param algo
     *            the algorithm of digest w
     * @return DigestInfo containing w and algo
     */
    private static byte[] buildDigestInfo(byte[] w, byte[] algo) {
	// DigestInfo ::= SEQUENCE { SEQUENCE { algorithm OID, NULL parameters }, OCTET STRING digest
	// }.
	AsnSequence digestInfo = new AsnSequence(true);
	AsnSequence algorithmId = new AsnSequence(true);
	digestInfo.addElement(algorithmId);
	algorithmId.addElement(new ObjectIdentifier(algo));
	algorithmId.addElement(new Asn1Null());
	digestInfo.addElement(new AsnOctetString(w));
	return digestInfo.getEncoded();
    }

    /**
     * Decodes data padded using PKCS#1 Block Type 02.
     * 
     * @param paddedData
     *            the padded data
     * @return the content of the PKCS#1 Block Type 02 padded data
     * @throws ParseException
     *             if the data is not padded using Block Type 02
     */
    public static byte[] removeType2Padding(byte[] paddedData)
	    throws ParseException {
	// Accepts a block starting 00 02, or a block whose first byte is 02.
	if (paddedData[0] != 0 || paddedData[1] != 2) {
	    if (paddedData[0] != 2) {
		throw new ParseException("The padded data is"
			+ " not padded using PKCS#1 Block Type 02", 0);
	    }
	}
	int pos = 2;
	// The content is everything after the first zero byte found from index 2 onwards.
	while (paddedData[pos] != 0) {
	    pos++;
	}

	byte[] data = new byte[paddedData.length - (pos + 1)];
	System.arraycopy(paddedData, pos + 1, data, 0, paddedData.length
		- (pos + 1));
	return data;
    }

    /**
     * Decodes data from a PKCS#1 paddedhash structure (= DigestInfo object
     * inside PKCS#1 padding). Throws ParseException if paddedhash does not
     * contain the DigestInfo object with the given expected digest algorithm,
     * or otherwise does not observe the padding rules.
     * 
     * @param derDigestInfo
     *            the PKCS#1 padded hash wrapped in a DigestInfo object
     * @param expectedAlgo
     *            expected digest algorithm wrapped in the DigestInfo object
     * @return the unwrapped hash
     */
    public static byte[] unpadHash(byte[] derDigestInfo, ObjectIdentifier expectedAlgo)
	    throws ParseException {
	// Always expects a DigestInfo after the padding.
	return unpadHash(derDigestInfo, true, expectedAlgo);
    }

    /**
     * Decodes data from a PKCS#1 paddedhash structure (= DigestInfo object
     * inside PKCS#1 padding). Throws ParseException if paddedhash does not
     * contain the DigestInfo object with the given expected digest algorithm,
     * or otherwise does not observe the padding rules.
     * 
     * @param derDigestInfo
     *            the PKCS#1 padded hash, wrapped in a DigestInfo object if
     *            useDigestInfo is set
     * @param useDigestInfo
     *            whether a DigestInfo object is used and expected
     * @param expectedAlgo
     *            expected digest algorithm wrapped in the DigestInfo object
     * @return the unwrapped hash
     */
    public static byte[] unpadHash(byte[] derDigestInfo, boolean useDigestInfo,
	    ObjectIdentifier expectedAlgo) throws ParseException {

	DigestData dd = parseType1Padded(derDigestInfo, useDigestInfo,
		expectedAlgo);
	return dd.getDigest();
    }

    /**
     * Returns the DigestData after Type 01 padding. Without DigestInfo, the bytes after the
     * separator are returned as the digest with a null algorithm.
     */
    public static DigestData parseType1Padded(byte[] b, boolean useDigestInfo,
	    ObjectIdentifier expectedAlgo) throws ParseException {
	if (b == null) {
	    throw new ParseException("pkcs1 paddedhash is null", 0);
	}
	int len = b.length;
	if (len < 3) {
	    throw new ParseException("pkcs1 paddedhash too short " + len, 0);
	}
	int pos;
	// Accepts a block starting 00 01, or a block whose first byte is 01. Either way, scanning
	// starts at index 2.
	if ((b[0] != 0 || b[1] != 1) && b[0] != 1) {
	    throw new ParseException(
		    "The padded hash is not padded using PKCS#1 Block Type 01",
		    0);
	}
	pos = 2;
	// A byte value of -1 is 0xFF as a signed Java byte.
	while (pos < len && b[pos] == -1) {
	    pos++;
	}
	// Running off the end without a zero separator, or hitting any byte other than FF or 00, is
	// rejected. The error offset is that position.
	if (pos >= len || b[pos] != 0) {
	    throw new ParseException(
		    "The padded hash is not padded using PKCS#1 Block Type 01",
		    pos);
	}
	pos++;

	if (useDigestInfo) {
	    byte[] digestInfo = new byte[len - pos];
	    System.arraycopy(b, pos, digestInfo, 0, len - pos);
	    return parseDigestInfo(digestInfo, expectedAlgo);
	} else {
	    byte[] rawHash = new byte[len - pos];
	    System.arraycopy(b, pos, rawHash, 0, len - pos);
	    return new DigestData(rawHash, null);
	}
    }

    /**
     * Decodes data wrapped in a DigestInfo ASN.1 object. Please note, that the
     * data is not inside a PKCS#1 padding structure.
     */
    public static DigestData parseDigestInfo(byte[] digestInfo,
	    ObjectIdentifier expectedAlgo) throws ParseException {
	DigestData dd = null;
	ByteArrayInputStream bais = new ByteArrayInputStream(digestInfo);
	AsnSequence digestInfoObject;
	try {
	    // Any decoding failure, including a top-level object that is not a SEQUENCE, is reported
	    // as a ParseException.
	    digestInfoObject = (AsnSequence) DerCodec.readObject(bais,
		    digestInfo.length);
	} catch (Exception ex) {
	    throw new ParseException("The padded hash is not padded"
		    + " using PKCS#1 Block Type 01"
		    + ". No valid DER encoding found in "
		    + Hex.toHex(digestInfo), 0);
	}
	// The DigestInfo must fill the input exactly; trailing bytes are rejected.
	if (bais.available() > 0) {
	    throw new ParseException("Found extra bytes after DigestInfo in padding", 0);
	}
	if (digestInfoObject.elementCount() != 2) {
	    throw new ParseException("DigestInfo in padding has " +
		    digestInfoObject.elementCount() + " elements.", 0);
	}
	// The OID is the first element of the AlgorithmIdentifier sequence.
	ObjectIdentifier found = (ObjectIdentifier) (((AsnSequence) digestInfoObject
		.getElement(0)).getElement(0));
	// A null expectedAlgo accepts any digest algorithm.
	if (null != expectedAlgo && !found.equals(expectedAlgo)) {
	    throw new ParseException("Found hash OID "
		    + found
		    + " in decrypted digest, but expected "
		    + expectedAlgo, 0);
	}

	AsnOctetString digest = (AsnOctetString) digestInfoObject.getElement(1);
	try {
	    dd = new DigestData(digest.encode(), found);
	} catch (IOException e) {
	    // the result stays null
	}
	return dd;
    }

    /**
     * Encode a hash out of <tt>em</tt> bytes with a message mHash using
     * <tt>salt</tt> in the hash's input as prescribed by PKCS#1 PSS spec.
     */
    public static byte[] encodePss(byte[] mHash, Digest digestAlgo, int em,
	    byte[] salt) throws ParseException {
	// mHash must be exactly one digest long.
	int hLen = digestAlgo.getDigestLength();
	if (mHash.length != hLen) {
	    throw new ParseException("PSS mHash length " + mHash.length
		    + " does not match the hash algorithm's "
		    + digestAlgo.getAlgorithmName() + " digest lenght.", 0);
	}
	int sLen = salt.length;
	// em must hold the hash, the salt, the 0x01 separator and the 0xBC trailer. For example,
	// SHA-256 with a 32-byte salt needs em >= 66.
	if (em < hLen + sLen + 2) {
	    throw new ParseException("PSS hash too long to encode", 0);
	}
	// The first 8 bytes of M' stay zero from array initialisation.
	byte[] m2 = new byte[8 + hLen + sLen];
	System.arraycopy(mHash, 0, m2, 8, hLen);
	System.arraycopy(salt, 0, m2, 8 + hLen, sLen);

	// m' = 8 zero bytes || mHash || salt
	digestAlgo.reset();
	// The digest object is reused, which is why it is reset before hashing M'.
	digestAlgo.update(m2);
	// H
	byte[] h = digestAlgo.digest();

	// DB = zero padding || 0x01 || salt
	byte[] db = new byte[em - hLen - 1];
	// DB is em - hLen - 1 bytes with the salt in its last sLen bytes and 0x01 just before it. For
	// example, em 128, hLen 32 and sLen 32 give a 95-byte DB, 0x01 at index 62 and the salt at
	// 63..94.
	db[em - sLen - hLen - 2] = 1;
	// and append the salt to it
	System.arraycopy(salt, 0, db, em - sLen - hLen - 1, sLen);
	// The mask is derived from H and has the same length as DB.
	byte[] maskedCeiling = mgf1(digestAlgo, h, em - hLen - 1);
	byte[] maskedDb = ArrayUtil.xor(db, maskedCeiling);
	// assumes byte holds 8 bits
	int widthOfMSB = 8;
	// The shift amount evaluates to 1 for every em, so the mask is 0x7F and only the leftmost bit
	// of the first byte is cleared.
	maskedDb[0] &= (255 >>> (((widthOfMSB * em) - (widthOfMSB * em - 1)) % widthOfMSB));

	// EM = maskedDB || H || 0xBC.
	byte[] encMessage = new byte[em];
	System.arraycopy(maskedDb, 0, encMessage, 0, em - hLen - 1);
	System.arraycopy(h, 0, encMessage, em - hLen - 1, hLen);
	encMessage[em - 1] = (byte) 0xBC;

	return encMessage;
    }

    /**
     * Verify the hash in <tt>em</tt> bytes according to the PKCS#1 PSS spec.
     * 
     * @param hashAlgo
     *            OID of the hash algorithm
     * @param mHash
     *            byte array containing expected content of the PSS
     *            hash-protected message
     * @param pssEncoded
     *            byte array containing the PKCS#1 PSS-padded and encoded message
     * @param sLen
     *            length of the PKCS#1 PSS salt
     */
    public static void verifyPss(ObjectIdentifier hashAlgo, byte[] mHash,
	    byte[] pssEncoded, int sLen) throws ParseException {
	// bytes holding the expected message hash
	int hLen = mHash.length;
	int emLen = pssEncoded.length;
	// emBits is at least 8*hLen + 8*sLen + 9. For example, hLen 32 and sLen 32 give 521.
	int modBits = new BigInteger(1, pssEncoded).bitLength();
	int emBits = Math.max(modBits, 8 * hLen + 8 * sLen + 9);
 
	// Passing this length check ensures 8 * emLen - emBits is not negative, as leftBitsMask below
	// requires.
	if (emLen < hLen + sLen + 2) {
	    throw new ParseException("PSS encoded msg too short for hash.", 0);
	}
	if (pssEncoded[emLen - 1] != (byte) 0xBC) {
	    throw new ParseException("PSS encoded msg does not end with BC.", 0);
	}
	// The first emLen - hLen - 1 bytes are maskedDB. The next hLen bytes are H, and the last byte
	// is the trailer.
	byte[] maskedDB = new byte[emLen - hLen - 1];
	System.arraycopy(pssEncoded, 0, maskedDB, 0, emLen - hLen - 1);
	byte[] posPssHash = new byte[hLen];
	System.arraycopy(pssEncoded, emLen - hLen - 1, posPssHash, 0, hLen);
	// assumes byte holds 8 bits
	int widthOfMSB = 8;
	// tmp selects the leftmost 8 * emLen - emBits bits of the first octet, capped at 8. For
	// example, emLen 128 and emBits 1023 give 0x80.
	int tmp = leftBitsMask(Math.min(widthOfMSB, 8 * emLen - emBits)) ^ 0xFF;
	if ((maskedDB[0] & tmp) > 0) {
	    throw new ParseException("PSS maskedDB left most octet has illegal ones.", 0);
	}
	
	// hLen is taken from mHash, so mHash must match the digest named by hashAlgo.
	Digest digestAlgo = DigestFactory.getDigest(hashAlgo);
	byte[] ps = mgf1(digestAlgo, posPssHash, emLen - hLen - 1);
	byte[] tmp1 = ArrayUtil.xor(maskedDB, ps);
	// The same leftmost bits are cleared after unmasking, before DB is checked.
	tmp = leftBitsMask(Math.min(widthOfMSB, 8 * emLen - emBits));
        tmp1[0] &= tmp;
	// check if tmp1 is zero, except a 0x01 at the end before the salt
	for (int j = 0; j < emLen - hLen - sLen - 2; j++) {
	    // Every byte of DB before the 0x01 separator must be zero.
	    if (tmp1[j] != 0) {
		throw new ParseException("PSS DB does not have value 0 at pos "
			+ j + ": " + Hex.toHex(tmp1), 0);
	    }
	}
	if (tmp1[emLen - hLen - sLen - 2] != 0x01) {
	    throw new ParseException("PSS DB does not have value 0x01 at pos "
		    + (emLen - hLen - sLen - 1) + ": " + Hex.toHex(tmp1), 0);
	}
	// extract the random salt
	byte[] salt = new byte[sLen];
	// The salt is the last sLen bytes of DB.
	System.arraycopy(tmp1, tmp1.length - sLen, salt, 0, sLen);
	// use the salt
	byte[] mBin = new byte[8 + hLen + sLen];
	// M' = 8 zero bytes || mHash || salt, rebuilt exactly as in encodePss.
	System.arraycopy(mHash, 0, mBin, 8, hLen);
	System.arraycopy(salt, 0, mBin, 8 + hLen, sLen);

	digestAlgo.reset();
	digestAlgo.update(mBin);
	byte[] h = digestAlgo.digest();
	// The recomputed H must equal the H stored in the encoded message.
	if (!ArrayUtil.areEqual(posPssHash, h)) {
	    throw new ParseException("PSS hash inconsistent.", 0);
	}
    }

    // MGF1 mask generation function
    private static byte[] mgf1(Digest digestAlgo, byte[] seed, int maskLen) {
        int hLen = digestAlgo.getDigestLength();
	// l is the number of digest blocks rounded up. For example, maskLen 95 and hLen 32 give l = 3
	// (96 bytes), truncated to 95.
	int l = (maskLen + hLen - 1) / hLen;
	byte[] maskCeiling = new byte[l * hLen];
	byte[] T = new byte[maskLen];

	int p = 0;
	for (int i = 0; i < l; i++) {
	    byte[] C = ArrayUtil.intToBytes(i);

	    // Each block hashes seed || counter afresh, with the counter starting at 0.
	    digestAlgo.reset();
	    digestAlgo.update(seed);
	    digestAlgo.update(C);
	    byte[] m1 = digestAlgo.digest();
	    System.arraycopy(m1, 0, maskCeiling, p, hLen);
	    p += hLen;
	}
	System.arraycopy(maskCeiling, 0, T, 0, maskLen);
	return T;
    }

    // mask that clears the n leftmost bits of an octet
    private static int leftBitsMask(int n) {
	// Valid n is 0..8, giving 0xFF >>> n; any other value throws.
	switch (n) {
	case 0:
	    return 0xFF;
	case 1:
	    return 0x7F;
	case 2:
	    return 0x3F;
	case 3:
	    return 0x1F;
	case 4:
	    return 0x0F;
	case 5:
	    return 0x07;
	case 6:
	    return 0x03;
	case 7:
	    return 0x01;
	case 8:
	    return 0x0;
	default:
	    throw new IllegalArgumentException(
		    "getOctetWithLeftmostBitsZero() called with " + n);
	}
    }

}
