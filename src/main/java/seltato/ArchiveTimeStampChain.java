package seltato;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * An ArchiveTimeStampChain contains a chain of Archive Time Stamps. Each Archive Time Stamp
 * is a signed time stamp. Additionally it may contain a hash tree covering the hash of
 * the previous archive time stamp.
 */
public abstract class ArchiveTimeStampChain extends Asn1Object {
  /**
   * The time stamps generated from each hash tree version.
   */
  protected ArchiveTimeStamp[] timeStamps;
  /**
   * Maps leaf hash values in the hash trees to the respective leaves.
   */
  private HashMap<Integer,HashMap<ByteArrayKey,HashLeaf>> leafCache = new HashMap<Integer,HashMap<ByteArrayKey,HashLeaf>>();

  /**
   * Validates the time stamp of the current Archive Time Stamp.
   * @param verificationTime the date at which the signature is to be verified. If this is null,
   *        the current date is assumed.
   * @param index the index of the Archive Time Stamp to validate.
   * @param certValidator the certificate validator to use for validating the auxiliary certificates
   *                      of the time stamp.
   * @param validationMode the validation mode passed on to the time stamp verification.
   * @param additionalValues a vector to which the information values concerning the timestamps
   * and other evidence record components are to be added.
   * @param strictValidation passed on to the time stamp verification.
   * @return the verification status as an ArchiveVerificationResult object.
   * @throws ParseException if a data structure cannot be parsed or contains contradictory information.
   */
  protected ArchiveVerificationResult validateTimeStamp(Date verificationTime, int index, CertChainValidator certValidator,
      int validationMode, Vector<TypedValue> additionalValues, boolean strictValidation)
      throws ParseException
  {
    Vector<String> errorMessages = new Vector<String>();
    Vector<String> incidents = new Vector<String>();
    byte[] renewedTsDocHash = null;
    boolean renewedTsHashAlgExpired = false;

    // index must lie in [0, timeStamps.length); no bounds check is made here.
    TimeStampResponse2 imprint = timeStamps[index].getImprint();
    HashTreeNode curNode = timeStamps[index].getHashTree();
    Date tsGenTime = imprint.getSigningTime();

    byte[] binarySortedHash = null;
    byte[] originalOrderHash = null;
    byte[] binarySortedOverHash = null;
    byte[] refDocHash = null;
    byte[] curTsDocHash = null;
    // The first archive time stamp must carry a hash tree. Later ones may omit it and then cover
    // the previous time stamp directly.
    if (0 == index) {
      if (null == curNode) {
        String errorString = Messages.getMessage(90000099);
        errorMessages.add(errorString);
        incidents.add(timeStamps[index].toString());
        throw new ParseException(errorString, 0);
      }
    }
    else {
      try {
        // A renewal covers the DER encoding of the previous archive time stamp's time stamp.
        curTsDocHash = timeStamps[index - 1].getImprint().getEncoded();
      }
      catch (Exception exc) {
        Logger.logThrowable(exc);
        String exceptionMessage = Messages.getMessage(90000089) + exc.getMessage();
        errorMessages.add(exceptionMessage);
        incidents.add(exc.toString());
        throw new ParseException(exceptionMessage, 0);
      }
    }
    if (null != curNode) {
      try {
        HashValue hashes = curNode.getHashes();
        binarySortedHash = hashes.getBinarySortedHash();
        originalOrderHash = hashes.getOriginalOrderHash();
        binarySortedOverHash = hashes.getOverHash();
      }
      catch (Exception exc) {
        Logger.logThrowable(exc);
        String exceptionMessage = Messages.getMessage(90000089) + exc.getMessage();
        errorMessages.add(exceptionMessage);
        incidents.add(exc.toString());
        throw new ParseException(exceptionMessage, 0);
      }
      if (0 != index) {
        // The previous time stamp is hashed with the current imprint's algorithm and must appear
        // among the current tree's leaves.
        Digest renewedTsDocumentDigest = DigestFactory.getDigest(imprint.getHashAlgorithm().getAlgorithm());
        renewedTsDocumentDigest.update(curTsDocHash);
        renewedTsDocHash = renewedTsDocumentDigest.digest();
        HashLeaf hashLeaf = getLeafMap(index).get(new ByteArrayKey(renewedTsDocHash));
        // If the node of the current hash tree level covering the previous Archive Time Stamp's hash value
        // cannot be found, something is wrong with the current Evidence Record.
        if (null == hashLeaf) {
          String missingNodeReason = Messages.getMessage(90001100);
          errorMessages.add(missingNodeReason);
          incidents.add(timeStamps[index].toString());
          throw new ParseException(missingNodeReason, 0);
        }
      }
    }
    else {
      // Without a hash tree, the time stamp is checked directly against the previous encoding, and
      // all tree hashes stay null.
      refDocHash = curTsDocHash;
    }
    if (null != additionalValues)
      additionalValues.add(new TypedValue(1013, tsGenTime));

    Date verificationDate;
    // The last stamp is checked at the given time, or now. Each earlier stamp only needs to hold
    // until the next stamp's signing time, which renews it.
    if (index >= timeStamps.length - 1) {
      verificationDate = (null == verificationTime) ? new Date() : verificationTime;
    }
    else {
      verificationDate = timeStamps[index + 1].getImprint().getSigningTime();
    }
    Logger.logDetail("Validating the timestamp's algorithms for the date " + verificationDate);
    boolean isValidBinSorted = false;
    boolean isValidOriginalOrder = false;
    boolean isValidBinSortedOverhash = false;
    try {
      // Each verify attempt gets its own message vectors, so only the messages of the variant that
      // matched are merged into the result.
      boolean fullValidation = true;
      Vector<String> curErrorMessages = new Vector<String>();
      Vector<String> curIncidents = new Vector<String>();
      Vector<TypedValue> curAdditionalValues = new Vector<TypedValue>();
      Vector curDetails = new Vector();
      Logger.logFine("Checking whether the timestamp matches the binary sorted hashes.");
      isValidBinSorted = imprint.verify(refDocHash, binarySortedHash, verificationDate, certValidator,
          curErrorMessages, curIncidents, curDetails, curAdditionalValues, validationMode, strictValidation, fullValidation);
      // Original-order and overhash variants are tried only for the first stamp. Renewals must
      // match the binary sorted hash.
      if (!isValidBinSorted && 0 == index) {
        // If this is the first time stamp, check whether the time stamp matches the hashes
        // in their original order or the over hashes.
        Vector<String> curErrorMessages2 = new Vector<String>();
        Vector<String> curIncidents2 = new Vector<String>();
        Vector<TypedValue> curAdditionalValues2 = new Vector<TypedValue>();
        Vector curDetails2 = new Vector();
        Logger.logFine("Checking whether the timestamp matches the hashes in their original order.");
        isValidOriginalOrder = imprint.verify(refDocHash, originalOrderHash, verificationDate, certValidator,
            curErrorMessages2, curIncidents2, curDetails2, curAdditionalValues2, validationMode, strictValidation, fullValidation);
        if (isValidOriginalOrder) {
          errorMessages.addAll(curErrorMessages2);
          incidents.addAll(curIncidents2);
          if (null != additionalValues)
            additionalValues.addAll(curAdditionalValues2);
        }
        else {
          Vector<String> curErrorMessages3 = new Vector<String>();
          Vector<String> curIncidents3 = new Vector<String>();
          Vector<TypedValue> curAdditionalValues3 = new Vector<TypedValue>();
          Vector curDetails3 = new Vector();
          Logger.logFine("Checking whether the timestamp matches the binary sorted overhashes over document hashes in their original order.");
          isValidBinSortedOverhash = imprint.verify(refDocHash, binarySortedOverHash, verificationDate, certValidator,
              curErrorMessages3, curIncidents3, curDetails3, curAdditionalValues3, validationMode, strictValidation, fullValidation);
          if (isValidBinSortedOverhash) {
            errorMessages.addAll(curErrorMessages3);
            incidents.addAll(curIncidents3);
            if (null != additionalValues)
              additionalValues.addAll(curAdditionalValues3);
          }
        }
      }
      // When every variant failed, the binary sorted attempt's messages are the ones reported.
      if (!isValidOriginalOrder && !isValidBinSortedOverhash) {
        errorMessages.addAll(curErrorMessages);
        incidents.addAll(curIncidents);
        if (null != additionalValues)
          additionalValues.addAll(curAdditionalValues);
      }
    }
    catch (VerificationException exc) {
      Logger.logThrowable(exc);
      Logger.logDetail("Timestamp uses an expired algorithm: " + exc.getMessage());
      renewedTsHashAlgExpired = true;
    }
    catch (Exception exc) {
      Logger.logThrowable(exc);
      String exceptionMessage = "Fehler bei der Verifikation des Zeitstempels: " + exc.getMessage();
      errorMessages.add(exceptionMessage);
      incidents.add(exc.toString());
      throw new ParseException(exceptionMessage, 0);
    }

    // Assigns the order in which the root node's sub tree hashes are validated to the archive timestamp's hash tree.
    // This information is used when encoding this evidence record.
    HashTreeLevel hashTree = timeStamps[index].getHashTree();
    if (null != hashTree) {
      // 1 = binary sorted, 2 = original order, 3 = overhash. 3 is also set when nothing matched.
      hashTree.setHashOrder(
          isValidBinSorted ? 1 :
          isValidOriginalOrder ? 2 :
          3
      );
    }

    Logger.logFine("Archive time stamp " + index + " valid in original order = " + isValidOriginalOrder +
        ", in binary sorted order = " + isValidBinSorted +
        ", in original order over binary sorted sub-over-hashes = " + isValidBinSortedOverhash + ".");

    boolean isValid = isValidOriginalOrder || isValidBinSorted || isValidBinSortedOverhash;

    return new ArchiveVerificationResult(imprint, tsGenTime, isValid, errorMessages, incidents, renewedTsHashAlgExpired);
  }

  /**
   * Returns a HashMap which maps the hashes of the leaves of a given hash tree, each wrapped by a
   * ByteArrayKey object, to the respective HashLeaf objects.
   * @param index the hash tree's index
   * @return the requested hash map.
   */
  protected HashMap<ByteArrayKey,HashLeaf> getLeafMap(int index) {
    // Cached per index for this object's lifetime, so later changes to a tree are not seen. For
    // duplicate leaf hashes the last leaf wins.
    HashMap<ByteArrayKey,HashLeaf> result = leafCache.get(index);
    if (null == result) {
      HashTreeNode curNode = timeStamps[index].getHashTree();
      result = new HashMap<ByteArrayKey,HashLeaf>();
      leafCache.put(index, result);
      Enumeration<HashTreeNode> treeNodes = curNode.getNodes();
      while (treeNodes.hasMoreElements()) {
        HashTreeNode node = treeNodes.nextElement();
        if (node instanceof HashLeaf) {
          HashLeaf leaf = (HashLeaf)node;
          result.put(new ByteArrayKey(leaf.getHash()), leaf);
        }
      }
    }
    return result;
  }
}
