/*
 * Specializes the PIN-based signature application for a card that needs no application selection.
 * Construction and lock checks skip the select step, signing runs through the authentication key,
 * and PINs are matched only by their reference prefix. Signature capability is reported false,
 * while the signature-mode flag changes the displayed name.
 */
package seltato;

public class EmployeeCard extends PinSignatureApplication implements CertificateReader 
{
   public EmployeeCard(SmartCardApi smartcardLogicalChannel, boolean signatureMode) throws StatusWordException, SecException
   {
      super(smartcardLogicalChannel, false, signatureMode);
   }

   /**
    * The superclass constructor and isCardLocked both call this, so for this card they send no
    * SELECT command before working with the card.
    */
   @Override
   public void selectSignatureApplication() throws StatusWordException, SecException 
   {
      // Wählt nichts aus.
   }

   @Override
   protected boolean supportsSecureMessaging()
   {
      return true;
   }
   
   @Override
   protected byte[] signHashWithKey(byte[] message, byte[] unpaddedHash, boolean isPss, HashAlgorithm hashName, int algId) throws StatusWordException, SecException 
   {
      activateAuthenticationKey();
      int keyId = authenticationKeyReference == null ? 0 : authenticationKeyReference.intValue();
      return signWithHash(unpaddedHash, hashName, keyId);
   }

   @Override
   protected boolean matchesPin(Pkcs15Object data, String reference, boolean allowEncryption) 
   {
      return isAuthenticationPin(data, reference, allowEncryption);
   }

   @Override
   protected boolean isAuthenticationPin(Pkcs15Object data, String reference, boolean allowEncryption) 
   {
      // matchesPin delegates here, so only references beginning with "Auth" match, and a null
      // reference never does.
      return null != reference ? reference.startsWith("Auth") : false;
   }

   @Override
   protected boolean isEncryptionPin(Pkcs15Object data, String reference, boolean allowEncryption) 
   {
      return null != reference ? reference.startsWith("Encr") : false;
   }

   @Override
   public String getDescription()
   {
      return "PIN";
   }
   
   /**
    * Returns false even when constructed with signatureMode true; that flag still changes
    * getDisplayName and the security environment command built by the superclass.
    */
   @Override
   public boolean isSignatureCapable()
   {
      return false;
   }
   
   @Override
   public String getDisplayName()
   {
      return isAlternateSignature() ? "Beispiel AG Mitarbeiterkarte V5.3" : "Beispiel AG Mitarbeiterkarte V4.2C";
   }
}
