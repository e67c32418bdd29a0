package seltato;

/** Abstrakte Klasse für SmartCard-Anwendungen */
public abstract class CardApplication
{
   /** Logische Verbindung zur SmartCard */
   private SmartCardApi smartcard;

   /** Erzeuge ein neues Smartcard-Objekt */
   protected CardApplication(SmartCardApi sc)
   {
      // The channel is stored as given. Only isAuthenticated, getVersion and reset handle a null
      // channel; the other delegating methods call it directly.
      smartcard = sc;
   }

   /** Setzt Objekte für Secure Messaging, falls die Smartcard dieses verwendet.
    * @param sm Objekt für Secure Messaging. */
   protected void setSecureMessaging(SecureMessaging sm)
   {
      smartcard.setSecureMessaging(sm);
   }

   /** Lädt einen verschlüsselten Objetschlüssel in den Smartcreader. */
   public abstract void setKeyData(byte[] encryptedKeyData) throws StatusWordException, SecException;

   /** Verschlüsselt mit dem geladenen Schlüssel die uebergebenen Daten */
   public abstract byte[] sign(byte[] data) throws StatusWordException, SecException;

   /** Verschlüsselt mit dem geladenen Schlüssel die uebergebenen Daten */
   public abstract byte[] computeSignature(byte[] data, byte[] prefix, Digest digest, boolean unwrap, byte[] algorithmOid) throws StatusWordException, SecException;
  
   /** Verschlüsselt mit dem geladenen Schlüssel die uebergebenen Daten */ 
   public abstract byte[] computeSignatureWithRef(byte[] data, byte[] prefix, Digest digest, boolean unwrap, InputDialog dialog) throws StatusWordException, SecException;

   /** Entschlüsselt mit dem geladenen Schlüssel die uebergebenen Daten */
   public abstract byte[] decrypt(byte[] cipherData) throws StatusWordException, SecException;

   /** Liest den öffentlichen Schlüssel auf der Karte. */
   public abstract byte[] readPublicKey() throws StatusWordException, SecException;
   
   /** Liest die Id der Karte */
   public abstract byte[] getCardId() throws StatusWordException, SecException;
   
   /**
    * The default returns null, which callers must read as no certificate chain.
    */
   public byte[][] getCertificateChain() throws StatusWordException, SecException {
       return null;
   }
   
   /**
    * This is the default hash name; subclasses can override it.
    */
   public String getHashAlgorithm() {
       return "SHA256";
   }
   
   public abstract boolean isSignatureCapable();

   /** Code einpacken. Die Ziffern werden ab der angegebenen Position gepackt, zwei Ziffern pro Byte.
    * @param shortPin Zielfeld für die gepackten Ziffern.
    * @param index Position im Zielfeld, ab der geschrieben wird.
    * @param code Ziffern als ASCII-Zeichen, eine pro Byte.
    * @throws SecException Ein Fehler bei der Reprasentation von numerischen Werten.
    */
   protected void packDigits(byte[] shortPin, int index, byte[] code) throws SecException
   {
      // Packs two digits per byte, high nibble first. Example: "1234" at index 1 writes 0x12 to
      // position 1 and 0x34 to position 2. With an odd count the last low nibble keeps its old
      // value, so "123" over 0xFF bytes gives 0x12, 0x3F. Needs shortPin.length >= index +
      // (code.length + 1) / 2. An empty code writes nothing.
      for (int i = 0; i < code.length; i++)
      {
         // A non-digit byte throws 603, but bytes packed before it have already been written into
         // shortPin.
         int digit = code[i] - '0';
         if (0 > digit || 9 < digit)
         {
            throw new SecException(603, getErrorMessage(13000064));
         }
         if (0 == i % 2)
         {
            // Clear the high nibble first, so a digit ORed in never mixes with old bits; the low
            // nibble is kept.
            shortPin[index + i / 2] = (byte)(shortPin[index + i / 2] & 0x0f);
            shortPin[index + i / 2] = (byte)(shortPin[index + i / 2] | (digit << 4));
         }
         else         
         {
            // Clear the low nibble only, so the digit packed just before stays in the high nibble.
            shortPin[index + i / 2] = (byte)(shortPin[index + i / 2] & 0xf0);
            shortPin[index + i / 2] = (byte)(shortPin[index + i / 2] | digit);
         }
      }
   }
   
   /** Fordert Zufallsdaten von der Smartcard an; als Blockgröße dient getMaxDataLength().
    * @throws SecException Fehlgeschlagener Versuch die Zufallszahlen zu beschaffen.
    */
   public byte[] getRandom(int maxLen) throws StatusWordException, SecException
   {
      // The block size comes from getMaxDataLength, so a subclass override changes how the card is
      // asked for random data.
      return smartcard.getRandom(maxLen, getMaxDataLength());
   }
   
   /** Bestimmt die Blockgröße für getRandom(). Unterklassen können den Wert überschreiben.
    */
   public int getMaxDataLength()
   {
      return 8;
   }

   /** Kommuniziert mit der Chipkarte und schickt eine ADPU an die Chipkarte.
    * @param command Command, das zur Chipkarte gesendet wird.
    * @throws SecException Signalisiert einen Fehler in der Kommunikation mit der Smartcard.
    */
   protected byte[] transmit(byte[] command) throws SecException
   {
      return smartcard.transmit(command);
   }

   /** Prüft, ob das Objekt authenticated(= den korrekten PIN besitzt) ist.
    * @return true, wenn der korrekte PIN eingegeben wurde und das Objekt autenticated ist, false sonst.
    * @throws SecException
    */
   public boolean isAuthenticated() throws SecException
   {
      // Without a channel this is false; otherwise the channel's answer is passed on unchanged.
      return (null == smartcard) ? false : smartcard.isPinPadCapable();
   }
   
   /** Liefert Daten über den verwendeten Schlüssel auf der Karte. */
   public CardReader getKeyInfo()
   {
      return smartcard.getCard();
   }

   /** Kommuniziert mit der Chipkarte und schickt eine ADPU an die Chipkarte.
    * @param command Command, das zur Chipkarte gesendet wird.
    * @throws SecException Signalisiert einen Fehler in der Kommunikation mit der Smartcard.
    */
   protected byte[] transceive(byte[] command, int offset, int maxPinLength, InputDialog dialog) throws SecException
   {
      // Always uses key type 1 and a minimum PIN length of 0.
      return transceiveWithChannel(command, offset, (byte)1, 0, maxPinLength, dialog);
   }
   
   /** Kommuniziert mit der Chipkarte und schickt eine ADPU an die Chipkarte.
    * @param command Command, das zur Chipkarte gesendet wird.
    * @throws SecException Signalisiert einen Fehler in der Kommunikation mit der Smartcard.
    */
   protected byte[] transceiveWithChannel(byte[] command, int offset, byte keyType, int minPinLength, int maxPinLength, InputDialog dialog) throws SecException
   {
      return smartcard.verifyPinSecure(command, offset, keyType, minPinLength, maxPinLength, dialog);
   }   

   /** Schickt Daten an die Smartcard.
    * @param data Dastenarray, das an die smartcard geschickt werden soll.
    * @return Antwort der Smartcard.*/
   protected final byte[] sendData(byte[] data) throws StatusWordException, SecException
   {
      // Sends with file id 0 and without keeping the file selected.
      return sendDataChained(data, 0, false);
   }
   
   /** Schickt Daten an die Smartcard.
    * @param data Dastenarray, das an die smartcard geschickt werden soll.
    * @param fileId Optionale Datei ID.
    * @return Antwort der Smartcard.*/
   protected final byte[] sendDataChained(byte[] data, int fileId, boolean keepSelected) throws StatusWordException, SecException
   {
      return smartcard.readFileData(data, fileId, keepSelected);
   }
   
   protected static byte[] hash(byte[] padded) throws SecException
   {
      return SmartCardApi.parseAid(padded);      
   }
   
   /** Wählt eine Datei und liest die Daten aus.
    * @param efSfi Id of the file in which the file is stored.
    * @param offsetHigh Most significant byte of the offset in the file.
    * @param offsetLow Least significant byte of the offset in the file.
    * @return Die Byte-Daten, die in der gelesen wurden.
    * @throws StatusWordException Signalisiert einen Fehler in der Kommunikation mit der Smartcard.
    */
   protected final byte[] doSecureOp(int efSfi, byte offsetHigh, byte offsetLow, boolean transparent ) throws StatusWordException, SecException
   {
      // Reads without requesting a MAC.
      return doSecureOpFull(efSfi, offsetHigh, offsetLow, false, transparent);
   }

   /** Wählt eine Datei und liest die Daten aus.
    * @param efSfi Id of the file in which the file is stored.
    * @param offsetHigh Most significant byte of the offset in the file.
    * @param offsetLow Least significant byte of the offset in the file.
    * @return Die Byte-Daten, die in der gelesen wurden.
    * @throws StatusWordException Signalisiert einen Fehler in der Kommunikation mit der Smartcard.
    */
   protected final byte[] doSecureOpFull(int efSfi, byte offsetHigh, byte offsetLow, boolean returnMac, boolean transparent) throws StatusWordException, SecException
   {
      return smartcard.selectEfAndRead(efSfi, offsetHigh, offsetLow, returnMac, transparent);
   }
   
   /** Selektiert die Datei 3F00. */
   protected void setSecurityEnvironment() throws StatusWordException, SecException
   {
      // Master File 3F00 auswählen
      doSecureOp(0x3f00, (byte)0x00, (byte)0x0C, false);
   }

   /** Wählt die PKCS#15-Anwendung aus. */
   protected void checkCardOsVersion() throws StatusWordException, SecException
   {
      // Select by name (P1 0x04). Lc 0x0C must equal the number of bytes that follow, here 12;
      // change both together.
      byte[] sendbuf = new byte [] { 
         (byte)0x00, (byte)0xa4, (byte)0x04, (byte)0x0c, (byte)0x0c, // APDU Header
         (byte)0xa0, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x63, (byte)0x50, (byte)0x4b, (byte)0x43, (byte)0x53, (byte)0x2d, (byte)0x31, (byte)0x35 };
      
      byte[] response = transmit(sendbuf);
      // Accepts 90 00, and also any status whose SW1 is 0x61 whatever SW2 is. Everything else
      // throws with both status bytes. The response must hold at least two bytes.
      if ((response[response.length - 2] != (byte)0x90 || response[response.length - 1] != (byte)0x00) 
      						&& response[response.length - 2] != (byte)0x61)
         throw new StatusWordException(response[response.length - 2], response[response.length - 1], getErrorMessage(13000046));
   }
   
   /** Liest Daten von der Smartcard.
    * @param recordNumber Number of the record to read.
    * @return Gelesene Daten.
    * @throws SecException Es kann keine bytes gelesen werden.
    */
   protected byte[] readRecord(int recordNumber) throws SecException, StatusWordException
   {
      return smartcard.getResponse(recordNumber);
   }
   
   /** Rohe Kommunikation mit der Smarkcard */
   public final byte[] sendCommand(int offset, int byteCount, boolean transparent) throws StatusWordException, SecException
   {
      return smartcard.readBinaryOffset(offset, byteCount, transparent);
   }

   /** Rohe Kommunikation mit der Smarkcard */
   protected final byte[] sendCommandRaw(int sfi, int offset, boolean transparent) throws StatusWordException, SecException
   {
      return smartcard.readBinarySfi(sfi, offset, transparent);
   }

   /** Rohe Kommunikation mit der Smarkcard */
   protected final byte[] sendCommandSimple(int sfi, int offset) throws StatusWordException, SecException
   {
      return smartcard.readRecord(sfi, offset);
   }

   public String getCardName()
   {
      return smartcard.getCardType();
   }

   public String getSerialNumber() throws SecException
   {
      return smartcard.getCardName();
   }

   public String getAtr()
   {
      return smartcard.getCardLabel();
   }

   public String getVersion()
   {
      // Returns null when there is no channel.
      return (null == smartcard) ? null : smartcard.getIinString();
   }

   /** Liefert den formatierten Kartentyp, der in der Benutzeroberfläche angezeigt werden soll. */
   public abstract String getDisplayName();
   
   public void reset() throws SecException
   {
      // Without a channel, reset does nothing.
      if (null != smartcard)
      {
         smartcard.disconnect();
      }
   }
   
   public abstract int getPinLength();

   public abstract int getPinMaxLength();

   /** Prüft, ob ein Schlüssel in der Smartcard geladen ist. */
   public boolean isKeyLoaded()
   {
      CardReader kc = getKeyInfo();
      // This is false when there is no key info.
      return null == kc ? false : kc.isSupported();
   }
   
   protected byte[] wrapPayload(byte[] pin) throws SecException
   {
      // Builds an 8-byte block: header byte 0x20 | length, then packed digits, with unused nibbles
      // left as F. Example: "12345" gives 0x25 0x12 0x34 0x5F 0xFF 0xFF 0xFF 0xFF. More than 14
      // digits do not fit into the 7 bytes and packDigits runs past the array.
      byte[] pinBlock = new byte[8];
      pinBlock[0] = (byte)(0x20 | pin.length);
      for (int i = 1; i < 8; i++)
      {
         pinBlock[i] = (byte)0xff;
      }
      // The 0xFF fill must come before packing; packDigits keeps the neighbouring nibble, so an
      // odd-length PIN ends with F.
      packDigits(pinBlock, 1, pin);
      return pinBlock;
   }
   
   public byte[] getSessionKey()
   {
      return smartcard.getIinBytes();
   }

   /** Liefert die Fehlermeldung, die für die übergebene Nummer gültig ist.
    * @param id Nummer der gesuchten Nummer.
    * @return Formatierte Fehlermeldung */
   public static String getErrorMessage(int id)
   {
      return Messages.getMessage(id);
   }

   /** Liefert die Fehlermeldung, die für die übergebene Nummer gültig ist.
    * @param id Nummer der gesuchten Nummer.
    * @param param Parameter, der mit einem Format Marker formatiert werden soll.
    * @return Formatierte Fehlermeldung */
   static public String formatError(int id, String param)
   {
      return Messages.getMessage(id, param);
   }
   
   protected int getHashId(byte[] hash, byte[] digestInfo) throws SecException
   {
       int hashId = 0;
       // Chosen by hash length in bytes: 20 gives 6 or 1, 32 gives 3, 48 gives 4, 64 gives 5. Any
       // other length throws.
       switch (hash.length)
       {
          case 0x14:
             try
             {
                // Any exception from parsing, including on a null digestInfo, falls back to id 1.
                Pkcs1.parseDigestInfo(digestInfo, new ObjectIdentifier(ObjectIdentifier.ALT_DIGEST_160));
                hashId = 6;
             }
             catch (Exception e)
             {
                hashId = 1;
             }
             break;
          case 0x20:
             hashId = 3;
             break;
          case 0x30:
             hashId = 4;
             break;
          case 0x40:
             hashId = 5;
             break;
          default:
             throw new SecException("Unsupported hash length " + hash.length);
       }
       return hashId;
   }
}
