/*
 * Drives a PIN-protected card application over APDUs. The constructor stores the flags and selects
 * the application, and the lock check re-selects it before probing the PIN reference. Loading key
 * data and PIN-pad authentication are refused while that probe reports the key invalidated.
 * Signing pads the hash to the key's modulus length and sends it through the decipher path, after
 * a security environment command whose layout depends on the signature-mode flag.
 */
package seltato;

public abstract class PinSignatureApplication extends SignatureCardBase implements StatusMarker
{
   /** Default pin length*/
   protected static int defaultPinLength = 5;

   private boolean extendedLength;
   /**
    * Assigned before the constructor selects the application, so overrides called from there
    * already see it; it picks the security environment layout and answers isSignatureCapable and
    * isAlternateSignature.
    */
   private boolean signatureMode;

   /** Erzeuge eine neue Smartcard-Instanz, siehe {@link CardApplication}.
    * Anschliessend wird die Signatur-Anwendung selektiert.
    * @param smartcardLogicalChannel Die SmartCard-API-Logic-Channel, die von der Smartcard initalisiert wurde.
    */
   protected PinSignatureApplication(SmartCardApi smartcardLogicalChannel, boolean extendedLength, boolean signatureMode) throws StatusWordException, SecException
   {
      super(smartcardLogicalChannel, (byte)2);
      this.extendedLength = extendedLength;
      this.signatureMode = signatureMode;
      selectSignatureApplication();
   }

   /**
    * Selects the master file and then the SigG application.
    * @throws StatusWordException Bei unerwarteten Fehlern.
    * @throws SecException Bei unerwarteten Fehlern.
    */
   protected void selectSignatureApplication() throws StatusWordException, SecException
   {
      // The master file is selected first; the application SELECT must then answer exactly 90 00,
      // so a 61 xx status that checkCardOsVersion tolerates is raised as an error here.
      setSecurityEnvironment();
      
      // Select SigG application
      byte[] sendbuf = new byte [] { 
            (byte)0x00, (byte)0xa4, (byte)0x04, (byte)0x0c, (byte)0x06, // APDU Header
            (byte)0xD2, (byte)0x76, (byte)0x00, (byte)0x00, (byte)0x66, (byte)0x01};
      
      byte[] response = transmit(sendbuf);
      if (response[response.length - 2] != (byte)0x90 || response[response.length - 1] != (byte)0x00)
         throw new StatusWordException(response[response.length - 2], response[response.length - 1], "Cannot select SigG Application.");
   }

   @Override
   public void setKeyData(byte[] keyData) throws StatusWordException, SecException
   {
      // isCardLocked re-selects the application and sends a VERIFY before the key data is passed
      // on, so this check itself talks to the card and resets its selection.
      if (isCardLocked())
      {
         throw new SecException(611, getErrorMessage(12000012));
      }
      super.setKeyData(keyData);
   }
   
   @Override
   public void authenticatePinpad(InputDialog dialog) throws StatusWordException, SecException
   {
      if (isCardLocked())
      {
         throw new SecException(611, getErrorMessage(12000012));
      }
      super.authenticatePinpad(dialog);
   }
   
   public void reinitialize() throws StatusWordException, SecException
   {
      selectSignatureApplication();
   }
   
   /** Liefert die Bezeichnung des PINs. */
   @Override
   public String getDescription()
   {
      return "Auth./Verschl.-PIN";
   }

   /** Wählt einen bestimmten Key auf der Smartcard Objekt-Karte.
    * @param keyId Identifizierende ID des Schlüssels, der benutzt werden soll.
    * @throws StatusWordException Signalisiert einen Fehler in der Kommunikation mit der Smartcard.
    */
   @Override
   protected void manageSecurityEnvironment(int cla, int algorithmId, boolean unwrap, HashAlgorithm hashName, int keyId) throws StatusWordException, SecException
   {
      byte[] sendBuf;
      // Only a 0xb6 value in signature mode gets the short four-byte form, where P2 encodes the
      // algorithm and keyId is not sent. The ids 3, 4 and 5 match those getHashId gives 32-, 48-
      // and 64-byte hashes; e.g. unwrap with algorithmId 4 gives 00 22 f3 0a.
      if (signatureMode && cla == 0xb6)
      {
         int id;
         if (unwrap)
         {
           switch(algorithmId) {
              case 3:
                 id = 9;
                 break;
              case 4:
                 id = 10;
                 break;
              case 5:
                 id = 11;
                 break;
              default:
                 throw new SecException("Invalid hash alg ID for PSS with CardOS 5 " + algorithmId);
           }
         }
         else
         {
            id = 4;
         }
         sendBuf = new byte [] { 
            (byte)0x00, (byte)0x22, (byte)0xf3, (byte)id}; // KeyId
      }
      else
      {
         boolean key = signatureMode;
         // Otherwise the body is one key-reference object (tag 0x84 for 0xb6, else 0x83) plus, in
         // signature mode, a 95 01 40 object. For example, signatureMode false, cla 0xb8 and keyId
         // 2 yield 00 22 f1 b8 03 83 01 02.
         sendBuf = new byte[key ? 11 : 8];
         sendBuf[0] = (byte)0x00;
         sendBuf[1] = (byte)0x22;
         sendBuf[2] = (byte)0xf1;
         sendBuf[3] = (byte)cla;
         sendBuf[4] = (byte)(key ? 6 : 3);
         
         if (cla == 0xb6)
         {
            sendBuf[5] = (byte)0x84;
            sendBuf[6] = (byte)0x01;
         }
         else
         {
            sendBuf[5] = (byte)0x83;
            sendBuf[6] = (byte)0x01;                  
         }
         sendBuf[7] = (byte)keyId; // KeyId

         if (key)
         {                    
            sendBuf[8] = (byte)0x95;
            sendBuf[9] = (byte)0x01;
            sendBuf[10] = (byte)0x40;             
         }
      }
      byte[] response = transmit(sendBuf);    
      if (response[response.length - 2] != (byte)0x90 || response[response.length - 1] != (byte)0x00)
      {
        throw new StatusWordException(response[response.length - 2], response[response.length - 1], "Cannot select KID (" + keyId + ").");
      }
   }

   private final boolean isKeyInvalidated(byte keyTag) throws StatusWordException, SecException
   {
      byte[] sendbuf = new byte [] { 
         (byte)0x00, (byte)0x20, (byte)0x00, keyTag }; // VERIFY
      
      byte[] response = transmit(sendbuf);
      // Sends VERIFY with no data for the given reference and treats only status 69 84 as
      // invalidated; any other status returns false.
      return response[response.length - 2] == (byte)0x69 && response[response.length - 1] == (byte)0x84;
   }

   /** Prüft, ob der Signatur-Schlüssel blockiert ist. */
   public boolean isCardLocked() throws StatusWordException, SecException
   {
      selectSignatureApplication();
      return isKeyInvalidated(pin.getPinReference());
   }

   /** Verschlüsselt mit dem geladenen Schlüssel die uebergebenen Daten */
   @Override
   public byte[] sign(byte[] data) throws StatusWordException, SecException
   {
      activateSignatureKey();
      // Without a signature key reference, signs with hashAlgorithm under the authentication key
      // reference, or 0 if that is also null. Otherwise it uses signatureHashAlgorithm with the
      // signature key reference, truncated to a byte.
      return signWithHash(data, (signatureKeyReference == null ? hashAlgorithm : signatureHashAlgorithm), (int)(signatureKeyReference == null ? (authenticationKeyReference == null ? 0 : authenticationKeyReference.byteValue()) : signatureKeyReference.byteValue()));
   }

   protected byte[] signWithHash(byte[] hash, HashAlgorithm hashName, int keyRef) throws StatusWordException, SecException
   {
      if (hash.length > 249) 
         throw new SecException("Hash is to long (" + hash.length + ").");

      // A zero modulusLength triggers getCardId once and is checked again afterwards; if it is
      // still zero, the call fails with status 6A 00 before any padding.
      if (0 == modulusLength)
         getCardId();
      
      if (0 == modulusLength)
      {
         throw new StatusWordException(0x6A, 0, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
      }
      
      // Builds a PKCS#1 type 1 block of modulusLength bytes around the hash and signs it through
      // decipherBlock.
      byte[] block = Pkcs1.padBlock(hash, modulusLength, (byte)1);
      try 
      {
         return decipherBlock(block, hashName, keyRef);
      }
      catch (StatusWordException e)
      {
         // Splits the caught status word into its two bytes, e.g. 0x6982 becomes 0x69 and 0x82,
         // keeping the card's code but replacing the message.
         throw new StatusWordException(e.getStatusWord() >> 8, e.getStatusWord() & 0xFF, "Cannot compute signature with decrypt function.");
      }
   }  
   
   @Override
   protected boolean isPinRequired()
   {
      return !hasPinPad();
   }
   
   @Override
   protected boolean allowsPlainText()
   {
      return false;
   }
   
   @Override
   public int getMaxDataLength()
   {
      // getRandom uses this as its block size, so this subclass asks for 248 bytes per block
      // instead of the base default of 8.
      return 248;
   }

   @Override
   public boolean isSignatureCapable()
   {
      return signatureMode;
   }
   
   protected boolean isAlternateSignature()
   {
    return signatureMode;
   }
}
