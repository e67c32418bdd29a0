package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Class to represent a single Archive Time Stamp in an Evidence Record.
 */
public class ArchiveTimeStamp extends Asn1Object implements Asn1Encodable {

  /**
   * The root node (a hash tree level) of this Archive Time Stamp's reduced hash tree.
   * May be null if the hash tree is not included.
   */
  private HashTreeLevel hashTree;

  /**
   * The time stamp imprint
   */
  private TimeStampResponse2 imprint;

  /**
   * The archive time stamp's digest algorithm.
   */
  private ObjectIdentifier digestAlgorithm;

  /**
   * Creates an ArchiveTimeStamp object from the contents of an
   * archive_time_stamp DER structure.
   */
  public ArchiveTimeStamp(AsnSequence seqEntry) throws IOException, ParseException {
    parse(seqEntry);
  }

  /**
   * Called by the constructor, this method composes an object of this class from an
   * archive time stamp's binary data.
   */
  private final void parse(AsnSequence seq) throws ParseException, IOException {
    // The first element may be the digest algorithm, either tagged explicitly or untagged.
    Asn1Object obj = seq.getElement(0);
    // curElem counts the leading elements already consumed. Only a recognised digest algorithm
    // advances it past the first element.
    int curElem = 0;
    AlgorithmIdentifier digAlgTmp = null;
    // Stays true unless the digest algorithm is untagged or the hash tree is not tagged 2. When
    // false, the hash tree is parsed as a plain, non-reduced tree.
    boolean isRfc4998 = true;
    // A tagged first element with a tag other than 0 leaves digAlgTmp null, so the element is
    // examined again below as attributes or hash tree.
    if (obj instanceof Asn1Tagged) {
      // the algorithm parameter is tagged explicitly
      Asn1Tagged tagged = (Asn1Tagged)obj;
      if (0 == tagged.getTagNo()) {
        digAlgTmp = new AlgorithmIdentifier((AsnSequence)tagged.getObject(16));
      }
    }
    else if (obj instanceof AsnSequence && seq.elementCount() > 1) {
      // The digest algorithm is not tagged, so a reduced hash tree according to RFC 4998
      // cannot be assumed.
      isRfc4998 = false;
      // An untagged sequence is taken as the algorithm only if more elements follow, since a lone
      // sequence is the time stamp itself.
      digAlgTmp = new AlgorithmIdentifier((AsnSequence)obj);
    }

    if (null != digAlgTmp) {
      digestAlgorithm = digAlgTmp.getAlgorithm();
      ++curElem;
    }

    // The last sub-sequence is the time stamp.
    AsnSequence subseq = (AsnSequence)seq.getElement(seq.elementCount() - 1);
    imprint = new TimeStampResponse2(subseq);

    // Without an explicit algorithm, the time stamp's own digest algorithm hashes the tree. The
    // field stays null, so encoding writes no tag 0 element.
    ObjectIdentifier digAlgOid = digestAlgorithm;
    if (null == digAlgOid) {
      digAlgTmp = imprint.getDigestAlgorithm();
      if (null == digAlgTmp)
        throw new ParseException("Digest algorithm never given", 0);
      digAlgOid = digAlgTmp.getAlgorithm();
    }

    // Checks whether an insert position attribute is provided, affecting the position where
    // overhash trees are inserted into the current sorted hash tree level.
    int insertPosition = 0;
    // This element can only be attributes if at least three elements remain: attributes, hash tree
    // and time stamp. It is consumed even when it is not tagged 1.
    if (curElem < seq.elementCount() - 2) {
      obj = seq.getElement(curElem);
      if (obj instanceof Asn1Tagged) {
        // The attributes are tagged explicitly with tag 1.
        Asn1Tagged tagged = (Asn1Tagged)obj;
        if (1 == tagged.getTagNo()) {
          AsnSequence attributes = (AsnSequence)tagged.getObject(17);
          for (int attrCt = 0; attrCt < attributes.elementCount(); ++attrCt) {
            AsnSequence attr = (AsnSequence)attributes.getElement(attrCt);
            if (((ObjectIdentifier)attr.getElement(0)).matches(ObjectIdentifier.POSITION_ATTRIBUTE)) {
              Asn1Integer2 size = (Asn1Integer2)attr.getElement(1);
              insertPosition = size.getValue().intValue();
              Logger.logFine("Overhash tree insert position below root node is " + insertPosition);
            }
          }
        }
      }
      ++curElem;
    }

    // The current element is the reduced and sorted hash tree.
    obj = seq.getElement(curElem);
    // If this element is untagged, hashTree stays null and the archive time stamp holds only a
    // time stamp.
    if (obj instanceof Asn1Tagged) {
      // the hash tree is tagged explicitly
      Asn1Tagged tagged = (Asn1Tagged)obj;
      if (2 != tagged.getTagNo()) {
        // If the hash tree is not tagged properly, a reduced hash tree
        // according to RFC 4998 cannot be assumed.
        isRfc4998 = false;
      }

      subseq = (AsnSequence)tagged.getObject(16);
      ++curElem;
      // The last partial hash tree is the root level. With three partial trees the root is index 2
      // and index 0 is the deepest level.
      int rootElementPosition = subseq.elementCount() - 1;
      if (0 > rootElementPosition)
        throw new ParseException("The sequence of partial hash trees is empty.", 0);
      HashTreeNode node = null;
      // Any exception from the reduced-tree parse, such as a non-octet-string element or an
      // out-of-range insert position, falls back to the generic parse below.
      if (isRfc4998) {
        try {
          // Try to parse the hash tree in the form in which it is encoded in reduced hash
          // trees according to RFC 4998.
          node = new HashTreeLevel(subseq, rootElementPosition, null, digAlgOid, insertPosition);
        }
        catch (Exception exc) {
          // It is no reduced hash tree in the format of RFC 4998. Obtain the reduced hash
          // tree's root node by treating it like a non-reduced hash tree.
          isRfc4998 = false;
          Logger.logWarning("The reduced hash tree does not seem to be in the format of RFC 4998: " + exc.getMessage());
        }
      }
      if (!isRfc4998) {
        node = HashTreeNode.create(subseq, null, digAlgOid);
      }
      // The root must be a level because getHashTree and encodeContent rely on HashTreeLevel.
      if (!(node instanceof HashTreeLevel)) {
        throw new ParseException("The root hash tree node is not of type HashTreeLevel but " + node.getClass().getName(), 0);
      }
      hashTree = (HashTreeLevel)node;
    } // if
  }

  /**
   * @return The root node of this Archive Time Stamp's hash tree.
   */
  public HashTreeLevel getHashTree() {
    return hashTree;
  }

  /**
   * @return This Archive Time Stamp's imprint.
   */
  public TimeStampResponse2 getImprint() {
    return imprint;
  }

  /**
   * Generates the ASN.1 data structure of this timestamp.
   *
   * @return  An ASN.1 sequence structure.
   */
  private final AsnSequence encodeContent() throws ParseException {
    // If the time stamp does not cover the binary sorted root hash, an insert position attribute
    // is written so a verifier can rebuild the original child order.
    boolean hasOriginalOrder = false;
    if (null != hashTree) {
      // Determine whether the binary sorted hash or the unsorted hash tree root hash
      // was used for computing the digest signed by the time stamp.
      HashValue hashes = hashTree.getHashes();
      try {
        hasOriginalOrder = !imprint.matchesHash(hashes.getBinarySortedHash());
      }
      catch (IOException exc) {
        Logger.logThrowable(exc);
        throw new ParseException("IO error during binary overhash tree comparison: " + exc.getMessage(), 0);
      }
    }
    // Element order must mirror parse(): tag 0 algorithm, tag 1 attributes, tag 2 hash tree, then
    // the time stamp last, because parse() reads the time stamp from the final element.
    AsnSequence archiveContent = new AsnSequence(true);
    if (null != digestAlgorithm) {
      // explicitly tagged digest algorithm
      AlgorithmIdentifier digAlg = new AlgorithmIdentifier(digestAlgorithm, new Asn1Null());
      archiveContent.addElement(new Asn1Tagged(digAlg, 0, true));
    }

    if (null != hashTree) {
      RootHashTree rootHashTree = hashTree.encodeLevel();
      if (hasOriginalOrder) {
        Logger.logNotice("The archive time stamp's digest was not computed over the root hash of the binary sorted hash "
            + "tree. Will add an attribute to the archive time stamp which allows the verifier to reconstruct the original "
            + "ordering of the hash tree.");
        AsnSequence attributes = null;
        Integer insertPosition = rootHashTree.getChildInsertPosition();
        // Only the root level records an insert position (see encodeLevel), so without a child
        // level no attribute is written even when order matters.
        if (null != insertPosition) {
          AsnSequence curAttr = new AsnSequence(true);
          curAttr.addElement(new ObjectIdentifier(ObjectIdentifier.POSITION_ATTRIBUTE));
          curAttr.addElement(new Asn1Integer2(BigInteger.valueOf(insertPosition.intValue())));
          attributes = new AsnSequence(false);
          attributes.addElement(curAttr);
          archiveContent.addElement(new Asn1Tagged(attributes, 1, true));
        }
      }
      archiveContent.addElement(new Asn1Tagged(rootHashTree.getRootHash(), 2, true));
    }
    archiveContent.addElement(imprint);

    return archiveContent;
  }

  /**
   * Generates the ASN.1 data structure of this timestamp.
   *
   * @return  An ASN.1 sequence structure encoded in DER.
   */
  @Override
  public byte[] encode()
    throws IOException
  {
    AsnSequence archiveContent;
    try {
      archiveContent = encodeContent();
    }
    catch (ParseException exc) {
      Logger.logThrowable(exc);
      throw new IOException("ParseException in ArchiveTimeStamp.getValueDer()" + exc.getMessage());
    }
    return archiveContent.encode();
  }

  /**
   * Writes the encoded binary data of the Archive Time Stamp to an output stream.
   *
   * @param file  The output stream to which the data is to be written.
   */
  @Override
  public void encodeTo(OutputStream file)
    throws IOException
  {
    AsnSequence archiveContent;
    try {
      archiveContent = encodeContent();
    }
    catch (ParseException exc) {
      Logger.logThrowable(exc);
      throw new IOException("ParseException in ArchiveTimeStamp.getEncoded()" + exc.getMessage());
    }
    archiveContent.encodeTo(file);
  }

  /**
   * Returns the content length of the encoded structure.
   * @return the content length, or 0 if the structure cannot be encoded.
   */
  @Override
  public long contentLength() {
    // Re-encodes on every call. A failure yields 0, which cannot be told apart from an empty
    // structure.
    long result = 0;
    try {
      result = encodeContent().contentLength();
    }
    catch (ParseException exc) {
      // Ignore.
    }
    return result;
  }

  /**
   * Returns the total length of the encoded structure.
   * @return the total length, or 0 if the structure cannot be encoded.
   */
  @Override
  public long getEncodedLength() {
    long result = 0;
    try {
      result = encodeContent().getEncodedLength();
    }
    catch (ParseException exc) {
      // Ignore.
    }
    return result;
  }

  /**
   * Returns a textual description of this DER structure.
   * @param indent the current indentation level.
   * @param indentFirst whether the first line is indented too.
   * @return a textual description.
   * @throws ParseException if the internal structure cannot be parsed.
   */
  @Override
  public String format(String indent, boolean indentFirst) throws ParseException {
    // Formats a fresh encoding rather than the parsed input, so the output reflects any hash order
    // or attribute changes.
    return encodeContent().format(indent, indentFirst);
  }
}
