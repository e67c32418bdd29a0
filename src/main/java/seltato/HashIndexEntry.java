package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The hash index of an archive time stamp (ETSI EN 319 122-1 ATSHashIndexV3, ETSI TS 101 733
 * ATSHashIndex): the hashes of the certificates, revocation values and unsigned attributes that
 * the time stamp protects. Version 3 hashes each attribute value on its own.
 * <pre>
 * ATSHashIndexV3 ::= SEQUENCE {
 *   hashIndAlgorithm AlgorithmIdentifier DEFAULT {algorithm id-sha256},
 *   certificatesHashIndex SEQUENCE OF OCTET STRING,
 *   crlsHashIndex SEQUENCE OF OCTET STRING,
 *   unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING }
 * </pre>
 */
public class HashIndexEntry extends Asn1Wrapper {

  /** The hash algorithm. */
  private final ObjectIdentifier hashAlgorithm;

  /** The certificate hashes. */
  private final byte[][] certificateHashes;

  /** The revocation value hashes. */
  private final byte[][] revocationHashes;

  /** The unsigned attribute (value) hashes. */
  private final byte[][] unsignedHashes;

  /** Whether each attribute value is hashed on its own (version 3). */
  private final boolean multiValue;

  /**
   * Reads the attribute.
   * 
   * @param values
   *          the attribute values.
   * @param multiValue
   *          true for ATSHashIndexV3, false for ATSHashIndex.
   * @throws ParseException
   *           if the value cannot be read.
   */
  public HashIndexEntry(final AsnSequence values, final boolean multiValue) throws ParseException {
    super(new ObjectIdentifier(multiValue ? ObjectIdentifier.ATS_HASH_INDEX_V3
        : ObjectIdentifier.ATS_HASH_INDEX), values);
    this.multiValue = multiValue;
    // Exactly one attribute value is allowed; zero or several are rejected.
    if (1 != values.elementCount()) {
      throw new ParseException("ATSHashIndex attribute shall have only one value.", 0);
    }
    final AsnSequence index = (AsnSequence) values.getElement(0);
    int i = 0;
    // Four elements mean the optional algorithm is present. With three it was left out and
    // DEFAULT_DIGEST applies.
    if (4 == index.elementCount()) {
      hashAlgorithm = new AlgorithmIdentifier((AsnSequence) index.getElement(i++)).getAlgorithm();
    } else {
      hashAlgorithm = new ObjectIdentifier(ObjectIdentifier.DEFAULT_DIGEST);
    }
    // The three hash lists are read in the ASN.1 order: certificates, revocation values, unsigned
    // attributes.
    certificateHashes = readHashes((AsnSequence) index.getElement(i++));
    revocationHashes = readHashes((AsnSequence) index.getElement(i++));
    unsignedHashes = readHashes((AsnSequence) index.getElement(i));
  }

  /**
   * Reads a sequence of hashes.
   */
  private static byte[][] readHashes(final AsnSequence sequence) throws ParseException {
    final byte[][] hashes = new byte[sequence.elementCount()][];
    try {
      for (int i = 0; i < hashes.length; i++) {
        // Hashes keep the order of the encoding. An IOException becomes a ParseException with
        // offset 0.
        hashes[i] = ((AsnOctetString) sequence.getElement(i)).getContent();
      }
    } catch (IOException ex) {
      throw new ParseException("IOException in ATSHashIndex: " + ex.getMessage(), 0);
    }
    return hashes;
  }

  /**
   * Returns the hash algorithm of the index.
   * 
   * @return a digest of that algorithm.
   * @throws ParseException
   *           if the algorithm is not supported.
   */
  public Digest getDigestAlgorithm() throws ParseException {
    return DigestFactory.getDigest(hashAlgorithm);
  }

  /**
   * Returns the certificate hashes.
   * 
   * @return the hashes.
   */
  public byte[][] getCertificateHashes() {
    // The internal array is returned, not a copy, so changes to it change this index.
    return certificateHashes;
  }

  /**
   * Returns the revocation value hashes.
   * 
   * @return the hashes.
   */
  public byte[][] getRevocationHashes() {
    return revocationHashes;
  }

  /**
   * Returns the unsigned attribute hashes.
   * 
   * @return the hashes.
   */
  public byte[][] getUnsignedHashes() {
    return unsignedHashes;
  }

  /**
   * Returns whether each attribute value is hashed on its own.
   * 
   * @return true for ATSHashIndexV3.
   */
  public boolean isMultiValue() {
    return multiValue;
  }
}
