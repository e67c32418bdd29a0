package seltato;

/**
  BNotK Starcos 3.5 card.
 */
public class Starcos35Card extends CardBase implements CardSigner {
  private static final byte[] limitedImageId = new byte[] {2, 0, 0, 9};
  private static final byte[] unlimitedImageId = new byte[] {2, 0, 0, 8};
  /**
    Detect a type of BNotK Starcos 3.5 card.
    @param api API reference
    @return object of class LimitedStarcosCard or Starcos35Card
    @exception StatusWordException if the card terminal returns a non zero status word
    @exception SecException if the image ID could not be read or is unknown
  */
  public static Starcos35Card detect(SmartCardApi api) throws StatusWordException, SecException {
    byte[] imageId;
    try {
      imageId = api.getStarcosData();
    } catch(Exception e) {
      throw new SecException("Could not get BNotK Starcos 3.5 image ID: " + e.getMessage());
    }
    Starcos35Card result;
    String version;
    if (ArrayUtil.areEqual(imageId, limitedImageId)) {
      version = "100";
      result = new LimitedStarcosCard(api);
    } else if (ArrayUtil.areEqual(imageId, unlimitedImageId)) {
      version = "unlimited";
      result = new Starcos35Card(api);
    } else {
      throw new SecException("Starcos 3.5 card with unknown imageID: " + Hex.encode(imageId));
    }
    Logger.logNotice("Detected BNotK Starcos 3.5 card " + version);
    return result;
  }
  protected Starcos35Card(SmartCardApi api) throws StatusWordException, SecException {
    super(api, 6, true);
  }

  /**
    Select the signature application of the card unless it has already been selected.
    @exception StatusWordException if the card returns a status word other than 0x9000
    @exception SecException if the connection to the card failed
  */
  @Override
  protected void initCard() throws StatusWordException, SecException {
    if (appState != 2) {
      prepareCard();
      byte[] put = new byte[] {
          0, (byte) 0xA4, 0x04, 0x0C, 0x0A, (byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E
      };
      byte[] get = transmit(put);
      if (get[get.length - 2] != (byte) 0x90 || get[get.length - 1] != 0) {
        throw new StatusWordException(get[get.length - 2], get[get.length - 1], Messages.getMessage(13000044));
      }
      appState = 2;
    }
  }
  @Override
  public byte[] decrypt(byte[] text) throws StatusWordException, SecException {
    prepareDecryption();
    return decipher(text, 0x82);
  }
  @Override
  public String getCardName() { return "BNotK 3.5 multi"; }
  
  @Override
  public String getSerialNumber() {
    try {
      byte[] crt = readPublicKey();
      if (null == crt) return null;
      return new X509CertImpl(crt).getSubject().getSerialNumber();
    } catch(Exception e) {
      Logger.logThrowable(e);
      Logger.logWarning("Could not read the serial number from the BNotK 3.5 multi signature " +
                        "certificate: " + e.getMessage());
    }
    return null;
  }
  @Override
  public int getRemainingSignatures() {
    return Integer.MAX_VALUE;
  }
}
