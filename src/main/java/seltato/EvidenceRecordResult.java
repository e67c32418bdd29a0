package seltato;

import java.util.Date;

import javax.swing.tree.TreePath;

/**
 * The result of verifying data against an evidence record.
 */
public class EvidenceRecordResult
{
  private final ArchiveVerificationResult[] timeStampResults;
  private final ByteArrayKey dataHash;
  private final ByteArrayKey amendmentHash;
  private final ByteArrayKey signatureHash;
  private final ByteArrayKey overHash;
  private final TreePath matchingPath;
  private final HashTreeNode hashTree;
  private String message;
  private final boolean valid;
  private final Date validationDate;

  /**
   * Creates the result.
   * @param timeStampResults the results of the archive time stamps, or null.
   * @param dataHash the hash looked up for the data or signature, or null.
   * @param amendmentHash the hash looked up for an amendment, or null.
   * @param signatureHash the hash looked up for the signature, or null.
   * @param overHash the hash looked up for the signed attributes, or null.
   * @param matchingPath the path from the root of the hash tree to the data's leaf, or null.
   * @param hashTree the root of the first hash tree, or null.
   * @param message the text of the result.
   * @param valid whether the evidence record verifies the data.
   * @param validationDate the date of the first archive time stamp, or null.
   */
  public EvidenceRecordResult(ArchiveVerificationResult[] timeStampResults, ByteArrayKey dataHash,
      ByteArrayKey amendmentHash, ByteArrayKey signatureHash, ByteArrayKey overHash, TreePath matchingPath,
      HashTreeNode hashTree, String message, boolean valid, Date validationDate)
  {
    this.timeStampResults = timeStampResults;
    this.dataHash = dataHash;
    this.amendmentHash = amendmentHash;
    this.signatureHash = signatureHash;
    this.overHash = overHash;
    this.matchingPath = matchingPath;
    this.hashTree = hashTree;
    this.message = message;
    this.valid = valid;
    this.validationDate = validationDate;
  }

  /** @param message the text of the result. */
  public void setMessage(String message) { this.message = message; }

  /** @return the text of the result. */
  public String getMessage() { return message; }

  /** @return whether the evidence record verifies the data. */
  public boolean isValid() { return valid; }

  /** @return the date of the first archive time stamp, from which the data are proven to exist. */
  public Date getValidationDate() { return validationDate; }

} /* class EvidenceRecordResult */
