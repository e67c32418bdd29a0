package seltato;

import java.util.Date;
import java.util.Vector;

/**
 * The result of validating one archive time stamp of an evidence record.
 */
public class ArchiveVerificationResult
{
  private final TimeStampResponse2 timeStamp;
  private final Date genTime;
  private final boolean valid;
  private final Vector<String> errorMessages;
  private final Vector<String> incidents;
  private final boolean hashAlgorithmExpired;

  /**
   * Creates the result.
   * @param timeStamp the validated time stamp.
   * @param genTime the time at which the time stamp was created.
   * @param valid whether the time stamp covers the hash tree and verifies.
   * @param errorMessages the messages of the validation.
   * @param incidents details of the failures.
   * @param hashAlgorithmExpired whether the time stamp's algorithms had expired.
   */
  public ArchiveVerificationResult(TimeStampResponse2 timeStamp, Date genTime, boolean valid,
      Vector<String> errorMessages, Vector<String> incidents, boolean hashAlgorithmExpired)
  {
    this.timeStamp = timeStamp;
    this.genTime = genTime;
    this.valid = valid;
    this.errorMessages = errorMessages;
    this.incidents = incidents;
    this.hashAlgorithmExpired = hashAlgorithmExpired;
  }

  /** @return whether the archive time stamp is valid. */
  public boolean isValid() { return valid; }

} /* class ArchiveVerificationResult */
