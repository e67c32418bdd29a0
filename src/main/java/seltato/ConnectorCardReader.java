/*
 * Routes card operations for a connector-held card through the service returned by
 * CardInfo.getConnectorService, always addressing the card by its handle. Signing with the
 * authentication key, PIN verification and certificate reads go through that service. Decryption,
 * direct PIN entry, key data and reference-based signing throw SecException instead. authenticate
 * must succeed before isReady reports true. Random bytes come from a local generator, not from the
 * card.
 */
package seltato;

import java.util.Random;

public class ConnectorCardReader extends CardApplication implements CardSigner, CertificateReader, ExtensionMarker, SignatureToken {
  private CardInfo connector;
  private Random random;
  private boolean pinVerified = false;

  public ConnectorCardReader(CardInfo connector) throws SecException {
    super(null);
    this.connector = connector;
    // getRandom draws its bytes from this local generator.
    this.random = new RandomSource(new Random());
  }

  @Override
  public CardReader getKeyInfo() {
    return null;
  }
  @Override
  public byte[] computeSignature(byte[] text, byte[] dtbs, Digest digest, boolean reference, boolean isTest, InputDialog dlg)
      throws StatusWordException, SecException {
    // Forwards to computeSignatureWithRef, so this overload always ends in that method's
    // SecException.
    return computeSignatureWithRef(text, dtbs, digest, reference, dlg);
  }

  @Override
  public byte[] computeSignature(byte[] input, byte[] keyRef, Digest digest, boolean direct, byte[] digestValue) throws SecException {
    throw new SecException("Qualified signature without secure PIN entry not possible with a connector.");
  }
  @Override
  public byte[] computeSignatureWithRef(byte[] input, byte[] keyRef, Digest digest, boolean direct, InputDialog dialog)
      throws SecException {
    throw new SecException("Signature via a gematik connector is only possible if the full document is supplied.");
  }
  @Override
  public byte[] sign(byte[] input) throws SecException {
    // Signs through externalAuthenticate with rsaPss set to false. Any failure is rethrown as a
    // SecException that carries the handle and the cause's message.
    String handle = connector.getCardHandle();
    boolean rsaPss = false;
    try {
      return connector.getConnectorService().externalAuthenticate(handle, input, rsaPss);
    } catch(Exception e) {
      throw new SecException("Could not sign using the authentication key of the card with the handle " +
          handle + " connected to the connector: " + e.getMessage());
    }
  }
  @Override
  public void setKeyData(byte[] keyData) throws SecException {
    throw new SecException("Qualified signature PIN verify only possible with a locally attached card reader.");
  }
  @Override
  public void authenticatePinpad(InputDialog dlg)
      throws StatusWordException, SecException {
    throw new SecException("Qualified signature PIN verify only possible with a locally attached card reader.");
  }
  /**
   * Does nothing, so pinVerified stays as it was.
   */
  @Override
  public void clearSession() throws StatusWordException, SecException {}
  @Override
  public int getRemainingSignatures() {
    // No counter is read; Integer.MAX_VALUE is returned for every card.
    return Integer.MAX_VALUE;
  }

  @Override
  public void verifyPin(byte[] pass)
      throws StatusWordException, SecException {
    throw new SecException("Only secure PIN entry allowed to verify the authentication PIN of a card in a card " +
        "reader connected to the connector.");
  }
  @Override
  public boolean authenticate(InputDialog dlg)
      throws StatusWordException, SecException {
    String handle = connector.getCardHandle();
    // Picks the PIN name from the card type without regard to case. "smc-b" gives PIN.SMC, and any
    // other type, including null, gives PIN.CH.
    String secureCodeName = "SMC-B".equalsIgnoreCase(connector.getCardType()) ? "PIN.SMC" : "PIN.CH";
    try {
      connector.getConnectorService().verifyPin(handle, secureCodeName);
      // Set only when verifyPin returned without an exception. isReady reads this flag.
      pinVerified = true;
      return true;
    } catch(Exception e) {
      throw new SecException("Could not verify the authentication PIN of the card with the handle " +
          handle + " connected to the connector: " + e.getMessage());
    }
  }

  @Override
  public boolean isReady() {
    return pinVerified;
  }
  @Override
  public byte[] readPublicKey()
      throws StatusWordException, SecException {
    // Requests C.SIG for SMC-B cards and C.QES for every other type.
    return fetchCertificate("SMC-B".equalsIgnoreCase(connector.getCardType()) ? "C.SIG" : "C.QES");
  }
  @Override
  public byte[] getCardId()
      throws StatusWordException, SecException {
    return fetchCertificate("C.AUT");
  }

  /**
   * Requests one certificate by name and requires exactly one back. For example, an empty array
   * gives a "0 ... instead of 1" error, and null gives a "No ... certificate" error.
   */
  private final byte[] fetchCertificate(String certificate) throws SecException {
    String handle = connector.getCardHandle();
    byte[][] certs;
    try {
      certs = connector.getConnectorService().readCardCertificates(handle, new String[] { certificate });
    } catch (Exception e) {
      throw new SecException("Could not read the " + certificate +
                             " certificate from the connector for card handle " + handle + ".");
    }
    if (null == certs) {
      throw new SecException("No " + certificate + " certificate received from the connector for card handle " +
                             handle + ".");
    }
    if (certs.length != 1) {
      throw new SecException(certs.length + " " + certificate + " certificates received from the connector for " +
                             "card handle " + handle + " instead of 1.");
    }
    return certs[0];
  }
  @Override
  public byte[] decrypt(byte[] input)
      throws SecException {
    throw new SecException("Decryption only possible with a locally attached card reader.");
  }
  @Override
  public byte[] readCertificate() throws SecException {
    return fetchCertificate("C.ENC");
  }
  @Override
  public byte[] getRandom(int secLen) {
    // secLen must not be negative, since a negative size makes this allocation throw
    // NegativeArraySizeException.
    byte[] result = new byte[secLen];
    random.nextBytes(result);
    return result;
  }
  @Override
  public int getPinLength() {
    // The PIN length bounds are fixed at 6 and 8 and match getMinPinLength and getMaxPinLength.
    return 6;
  }
  @Override
  public int getPinMaxLength() {
    return 8;
  }
  @Override
  public String getName() {
    return "Verschlüsselungs-PIN";
  }
  @Override
  public int getMinPinLength() {
    return 6;
  }
  @Override
  public int getMaxPinLength() {
    return 8;
  }

  @Override
  public String getCardName() {
    // For example, type SMC-B with ICCSN 80276 gives "SMC-B ICCSN=80276".
    return connector.getCardType() + " ICCSN=" + connector.getIccsn();
  }
  @Override
  public String getDisplayName() {
    return "Card terminal " + connector.getTerminalName() + ", slot " + connector.getSlotId();
  }
  @Override
  public String getAtr() {
    return getCardName();
  }
  @Override
  public boolean isAuthenticated() throws SecException {
    // Returns true without checking pinVerified, unlike isReady.
    return true;
  }
  @Override
  public String getSerialNumber() throws SecException {
    return "[not known]";
  }
  @Override
  public boolean isSignatureCapable() {
    return true;
  }
}
