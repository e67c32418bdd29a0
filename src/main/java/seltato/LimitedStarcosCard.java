/*
 * Caps signing at 99 operations between PIN verifications. Each verify override zeroes signCount
 * before delegating, and signCounted checks and increments the count before delegating.
 */
package seltato;

/**
  BNotK Starcos 3.5 card limited to 99 signatures per signature PIN verification.
*/
public class LimitedStarcosCard extends Starcos35Card {
  private int signCount = 0;
  protected LimitedStarcosCard(SmartCardApi api) throws StatusWordException, SecException {
    super(api);
  }
  @Override
  public String getCardName() { return "BNotK 3.5 100"; };
  
  @Override
  public void verifySignPinCounted(byte[] password) throws StatusWordException, SecException {
    // The count is zeroed before the superclass call, so a verification that throws still clears
    // it.
    signCount = 0;
    super.verifySignPinCounted(password);
  }
  
  @Override
  public void verifyAuthPinCounted(InputDialog dlg) throws StatusWordException, SecException {
    signCount = 0;
    super.verifyAuthPinCounted(dlg);
  }
  
  @Override
  protected byte[] signCounted(byte[] input, byte[] keyRef, int algoRef, boolean direct)
  throws StatusWordException, SecException {
    // limited version: 99 signatures
    if (signCount >= 99) throw new SecException(Messages.getMessage(12000014, "99"));
    // The count rises before signing, so a failed signature still uses one slot; after 99 calls
    // the 100th throws, and the remaining count is 0.
    signCount++;
    return super.signCounted(input, keyRef, algoRef, direct);
  }
  @Override
  public int getRemainingSignatures() {
    return 99 - signCount;
  }
}
