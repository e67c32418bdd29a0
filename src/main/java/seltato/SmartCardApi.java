/*
 * Wraps a card reader session and builds ISO 7816-4 command APDUs (SELECT, READ BINARY, READ
 * RECORD, GET RESPONSE, GET CHALLENGE, GET DATA), all sent through transmit, which protects and
 * unprotects them when secure messaging is set. Higher-level reads chain these: readFileData takes
 * the FCP from a select, gets the file size from parseFileSize, then reads in READ BINARY chunks
 * or record by record. detectCardType selects the master file and reads the IIN from file 0x2F02
 * through readIin, which also stores the full IIN in the iin field. It then maps that IIN to a
 * numeric card type through the static iinCardTypes table, or probes for known files when there is
 * no IIN. The constructor only prepares the session; connect or connectReader must run before
 * commands are sent, and disconnect drops the session.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import welroren.windows.WinTools;

public class SmartCardApi {
  /**
   * Set in the constructor and set to null by disconnect.
   */
  private CardReaderSession session = null;
  /**
   * Keyed by ByteArrayKey wrappers of the five IIN bytes that readIin returns, valued with the
   * numeric type detectCardType reports; filled once in the static block and shared by all
   * instances.
   */
  private static Hashtable<ByteArrayKey, Long> iinCardTypes = new Hashtable<ByteArrayKey, Long>();
  /**
   * Full IIN value from EF_GDO, as long as its TLV length says; set by readIin, so it stays null
   * until detectCardType has read one.
   */
  private byte[] iin;
  /**
   * When non-null, transmit wraps every command and unwraps every response through it.
   */
  private SecureMessaging secureMessaging;
  /**
   * May be null; isPinPadCapable then treats PKCS#11 reader support as enabled.
   */
  private ReaderSettings config;

  static {
    byte[] iin7bff5 = new byte[] { 0x37, 0x42, 0x46, 0x46, 0x35 }; // ASCII "7BFF5"
    byte[] iinD276900402 = new byte[] { (byte) 0xd2, 0x76, (byte) 0x90, 0x04, 0x02 };
    byte[] iin8004000000 = new byte[] { (byte) 0x80, 0x04, 0x00, 0x00, 0x00 };
    byte[] iin8004000001 = new byte[] { (byte) 0x80, 0x04, 0x00, 0x00, 0x01 };
    byte[] iin8027600001 = new byte[] { (byte) 0x80, 0x27, 0x60, 0x00, 0x01 };
    byte[] iin8949017991 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x79, (byte) 0x91 };
    byte[] iin8949017150 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x50 };
    byte[] iin8949017151 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x51 };
    byte[] iin8949017152 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x52 };
    byte[] iin8949017153 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x53 };
    byte[] iin8949017154 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x54 };
    byte[] iin8949017155 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x55 };
    byte[] iin8949017156 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x56 };
    byte[] iin8949017157 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x57 };
    byte[] iin8949017158 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x58 };
    byte[] iin8949017159 = new byte[] { (byte) 0x89, 0x49, 0x01, 0x71, 0x59 };
    byte[] iin9276003210 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x32, 0x10 };
    byte[] iin9276003211 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x32, 0x11 };
    byte[] iin9276003212 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x32, 0x12 };
    byte[] iin9276003531 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x31 };
    byte[] iin9276003532 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x35, 0x32 };
    byte[] iin9276004810 = new byte[] { (byte) 0x92, 0x76, 0x00, 0x48, 0x10 };
    byte[] iinD040000016 = new byte[] { (byte) 0xd0, 0x40, 0x00, 0x00, 0x16 };
    byte[] iinD276426641 = new byte[] { (byte) 0xd2, 0x76, 0x42, 0x66, 0x41 };
    byte[] iinD276445256 = new byte[] { (byte) 0xd2, 0x76, 0x44, 0x52, 0x56 };
    // Values are plain products, e.g. 4 * 131072 = 524288; several IINs share one value, and IINs
    // missing here fall through to the prefix checks in detectCardType.
    iinCardTypes.put(new ByteArrayKey(iin8949017991), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017150), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017151), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017152), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017153), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017154), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017155), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017156), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017157), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017158), new Long(4 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin8949017159), new Long(4 * 131072));

    iinCardTypes.put(new ByteArrayKey(iin8027600001), new Long(32 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin9276004810), new Long(32 * 131072));
    iinCardTypes.put(new ByteArrayKey(iinD040000016), new Long(32));
    iinCardTypes.put(new ByteArrayKey(iinD276426641), new Long(256 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin7bff5), new Long(256 * 131072));
    iinCardTypes.put(new ByteArrayKey(iinD276445256), new Long(256 * 131072));
    iinCardTypes.put(new ByteArrayKey(iin9276003532), new Long(4));
    iinCardTypes.put(new ByteArrayKey(iin9276003531), new Long(4));
    iinCardTypes.put(new ByteArrayKey(iin8004000000), new Long(16));
    iinCardTypes.put(new ByteArrayKey(iin8004000001), new Long(16));
    iinCardTypes.put(new ByteArrayKey(iin9276003211), new Long(4 * 8 * 1024));
    iinCardTypes.put(new ByteArrayKey(iin9276003212), new Long(4 * 8 * 1024));
    iinCardTypes.put(new ByteArrayKey(iin9276003210), new Long(16 * 8 * 1024));
  }

  /**
   * Only creates the session and hands it the listener, filter and terminal capabilities; nothing
   * talks to the reader until connect or connectReader is called.
   */
  public SmartCardApi(TerminalCapabilities terminalCaps, String connectedTerminal, boolean pollSc, CardListener scl, CardFilter sf,
                      KeyStoreProvider p12reader, WinTools winTools, ReaderSettings conf,
                      boolean verboseLogging, String deviceTypeOptions, CardOptions cardOptions) {
    config = conf;
    session = new CardReaderSession(this, connectedTerminal, pollSc, p12reader, winTools, conf, verboseLogging,
                                    deviceTypeOptions, cardOptions);
    session.setCardListener(scl);
    session.setCardFilter(sf);
    session.setTerminalCapabilities(terminalCaps);
  }

  public void connect() {
    session.open();
  }

  /**
   * On a connection failure, or when connectCommon is set and no card slot is found, the session
   * is shut down and dropped through disconnect before the exception propagates, so this object
   * has no session afterwards.
   */
  public void connectReader(boolean connectCommon) throws SecException {
    try {
      session.connect(connectCommon);
    } catch (SecException e) {
      disconnect();
      throw e;
    }

    if (connectCommon) {
      CardApplication sc = session.getCardSlot();

      if (null == sc) {
        disconnect();

        String text = "None of the desired smart cards is available.";
        Logger.logNotice(text);
        throw new SecException(600, text);
      }

      Logger.logNotice("smartcard reader: " + sc.getCardName());
      Logger.logNotice("smartcard reader firmware: " + sc.getSerialNumber());
      Logger.logNotice("smartcard: " + sc.getAtr());
    }
  }

  /**
   * Passing null switches secure messaging off. The log lines only mark starts and stops, and
   * replacing one object by another logs a start again.
   */
  public void setSecureMessaging(SecureMessaging sm) {
    if ((secureMessaging != null) && (sm == null)) {
      Logger.logNotice("Stop secure messaging.");
    } else if (sm != null) {
      Logger.logNotice("Start secure messaging.");
    }
    this.secureMessaging = sm;
  }

  /**
   * Sends GET CHALLENGE (INS 0x84) repeatedly, each asking for at most lChallenge bytes, and joins
   * the answers until nBytes are gathered. Example: nBytes 20, lChallenge 8 sends Le 8 three
   * times, copying 8, 8 and then only the 4 still needed. Any status other than 9000 aborts with
   * StatusWordException.
   */
  public byte[] getRandom(int nBytes, int lChallenge) throws StatusWordException, SecException {
    byte[] apdu = new byte[5];
    apdu[0] = 0;
    apdu[1] = (byte) 0x84;
    apdu[2] = 0;
    apdu[3] = 0;
    // Le is a single byte, so the minimum is cut to its low byte; the same Le is reused for every
    // round.
    apdu[4] = (byte) Math.min(nBytes, lChallenge);
    byte[] data = new byte[nBytes];

    for (int i = 0; i < nBytes; ) {
      byte[] ret = transmit(apdu);

      if ((ret[ret.length - 2] != (byte) 0x90) ||
          (ret[ret.length - 1] != (byte) 0x00)) {
        throw new StatusWordException(ret[ret.length - 2], ret[ret.length - 1],
                                      "Unable to get random number from smart card.");
      }

      // The two trailing status bytes are excluded, and an answer longer than needed is cut to the
      // remaining count.
      final int n = Math.min(ret.length - 2, nBytes - i);
      System.arraycopy(ret, 0, data, i, n);
      i += n;
    }
    return data;
  }

  /**
   * Every APDU this class sends passes here. Callers examine the last two bytes of what this
   * returns, so with secure messaging those come from the unprotected response.
   */
  protected byte[] transmit(byte[] apdu) throws SecException {
    byte[] res;
    if (null != secureMessaging) {
      byte[] smApdu = secureMessaging.protectCommand(apdu, true);
      byte[] rapdu = session.getCardReader().transmit(smApdu);
      res = secureMessaging.unprotectResponse(rapdu);
    } else {
      res = session.getCardReader().transmit(apdu);
    }

    return res;
  }

  /**
   * Returns false without a session. A PKCS#11 reader counts only when PKCS#11 reader support is
   * enabled or no config was given, and then its secure PIN flag decides; otherwise a Signer
   * reader's ready state decides, and any other reader gives false.
   */
  public boolean isPinPadCapable() throws SecException {
    if (session == null) {
      return false;
    }

    CardReader sc = session.getCardReader();
    if ((null == config ? true : config.isSupportReaderPkcs11()) && sc instanceof Pkcs11Reader) {
      final Pkcs11Reader pkcs11Reader = (Pkcs11Reader) sc;
      return pkcs11Reader.isSecurePin();
    } else if (sc instanceof Signer) {
      final Signer signer = (Signer) sc;
      return signer.isReady();
    } else {
      return false;
    }
  }

  /**
   * Null once disconnect has cleared the session.
   */
  public CardReader getCard() {
    if (session == null) {
      return null;
    }
    return session.getCardReader();
  }

  /**
   * Returns the field itself; null until readIin has found tag 0x5A.
   */
  public byte[] getIinBytes() {
    return iin;
  }

  /**
   * Delegates PIN entry to the reader when it is a Signer; any other reader type gets error 602.
   */
  protected byte[] verifyPinSecure(byte[] pin, int pinRef, byte pinUsage, int minPinSize, int maxPinSize, InputDialog dialog)
      throws SecException {
    CardReader reader = session.getCardReader();
    if (reader instanceof Signer) {
      final Signer signer = (Signer) reader;
      return signer.process(pin, pinRef, pinUsage, minPinSize, maxPinSize, dialog);
    } else {
      throw new SecException(602,
                             "This card reader does not support secure PIN entry.");
    }
  }

  /**
   * Derives the file size from a SELECT FCP, or returns -2 when the file descriptor (tag 0x82)
   * marks a file that is not transparent, so that readFileData reads records. Values are
   * big-endian, at most three bytes, masked to 16 bits. A result of 0 means no size tag was found.
   */
  protected static int parseFileSize(byte[] fcp) throws SecException {
    int lfile = 0;
    // An FCP beginning with tag 0x85 and length 0x10 is read at fixed offsets below instead of
    // being walked as TLV.
    if ((fcp[0] != (byte) 0x85) || (fcp[1] != (byte) 0x10)) {
      TlvNode t = new TlvNode(fcp);
      TlvNode v = new TlvNode(t.getValue());

      // The outer node's value may itself be a 0x62 FCP template, in which case its contents are
      // walked instead.
      if (v.getTag() == 0x62) {
        v = new TlvNode(v.getValue());
      }

      boolean has80file = false;
      boolean has81file = false;
      boolean parse;

      int tagVal;
      byte[] val;

      while (true) {
        tagVal = v.getTag();
        val = v.getValue();
        final int valLen = val.length;

        parse = false;
        // a size tagged 0x80 takes precedence over 0x81, and both over 0x85
        if (0x80 == tagVal) {
          has80file = true;
          parse = true;
        } else if (0x81 == tagVal) {
          if (!has80file) {
            parse = true;
          }
          has81file = true;
        } else if (0x85 == tagVal) {
          if (!has80file && !has81file) {
            parse = true;
          }
        } else if ((0x82 == tagVal) && ((val[0] & 0x07) != 0x01)) {
          // not a transparent file: read as records
          return -2;
        }

        if (parse) {
          // Values of four or more bytes are refused, so the masked size always fits 16 bits.
          if (valLen >= 4) {
            throw new SecException("Length to long in fcp = " + valLen);
          }

          // Reset so a later, higher-priority tag replaces an earlier size instead of adding to
          // it. Example: value 01 2C gives (0x01 << 8) | 0x2C = 300.
          lfile = 0;
          for (int i = 0; i < valLen; i++) {
            // reading the bytes of the length
            lfile = ((lfile << 8) | (val[i] & 0xFF)) & 0xFFFF;
          }
        }

        // The trailer holds the TLVs after the current one; the walk ends when it is empty,
        // returning the last size chosen.
        val = v.getTrailer();
        if ((val == null) || (val.length < 1)) {
          return lfile;
        }
        v = new TlvNode(val);
      }
    }

    // fixed layout: file size in bytes 8 and 9
    lfile = ((fcp[8] << 8) | (fcp[9] & 0xFF)) & 0xffff;
    return lfile;
  }

  /**
   * Walks the same TLV layout as parseFileSize and returns the value of tag 0x84, logging it. If
   * several 0x84 tags occur, the last one wins, and null means there was none.
   */
  protected static byte[] parseAid(byte[] fcp) throws SecException {
    TlvNode t = new TlvNode(fcp);
    TlvNode v = new TlvNode(t.getValue());

    if (v.getTag() == 0x62) {
      v = new TlvNode(v.getValue());
    }

    byte[] aid = null;
    while (true) {
      final int tagVal = v.getTag();
      final byte[] val = v.getValue();
      final int valLen = val.length;

      if (0x84 == tagVal) {
        aid = val;
        Logger.logNotice("AID in FCP: " + Hex.encode(val));
      }

      final byte[] trailer = v.getTrailer();
      if ((trailer == null) || (trailer.length < 1)) {
        return aid;
      }
      v = new TlvNode(trailer);
    }
  }

  /**
   * Reads the whole file from offset 0, with stripPadding false.
   */
  protected final byte[] readFile(byte[] fcp) throws StatusWordException, SecException {
    return readFileData(fcp, 0, false);
  }

  /**
   * Chooses record or binary reading from the FCP. Record files are read record by record until
   * status 6A83. Transparent files are read in blocks of up to 128 bytes from offset skip, and the
   * result is trimmed at the detected end of data. With stripPadding false, the first block is
   * also checked for a DER length header.
   */
  protected final byte[] readFileData(byte[] fcp, int skip, boolean stripPadding)
      throws StatusWordException, SecException {
    int lFile = 0;

    if (fcp == null) {
      // no FCP: read up to 8192 bytes
      lFile = 8192;
      // Forced off so that the first block is checked for a DER header, which can shorten the
      // 8192-byte guess.
      stripPadding = false;
    } else {
      lFile = parseFileSize(fcp);
    }

    byte[] data;
    if (lFile == -2) { // Read record
      int recNo = 1;
      final LinkedList<byte[]> recs = new LinkedList<byte[]>();
      int recTotalLen = 0;

      for (;;) {
        byte[] response = null;
        try {
          // Le 0 lets the card return up to 256 bytes of the record.
          response = readRecord(recNo, 0);
          // A record is accepted only if its second byte equals its length minus two, e.g. a
          // 10-byte record must hold 8 there; the first two bytes are dropped when records are
          // joined below.
          final int recCnt = ((int) (response[1] & 0xff));
          final int recLen = response.length - 2;

          if (recCnt != recLen) { // obviously we got a wrong return
                                  // value...
            throw new SecException("wrongRecLen");
          }

          recs.add(response);
          recTotalLen += recLen;
          recNo++;
        } catch (StatusWordException e) {
          // Status 6A83 (record not found) after the last record ends the loop; any other status
          // is rethrown, and the wrongRecLen error also propagates.
          if (e.getStatusWord() == 0x6a83) {
            // record not found: all records have been read
            break;
          }
          throw e;
        }
      }

      data = new byte[recTotalLen];
      int destPos = 0;
      for (int i = 0; i < recs.size(); i++) {
        final byte[] rec = recs.get(i);
        final int recLen = rec.length - 2;
        System.arraycopy(rec, 2, data, destPos, recLen);
        destPos += recLen;
      }

      return data;
    }

    // Zero means the FCP held no size tag, so there is no length to read by.
    if (0 == lFile) {
      throw new SecException(
          "No information about certificate length given by smart card: " + Hex.encode(fcp));
    }

    data = new byte[lFile];

    // firstBlock is true exactly when stripPadding is false, so only then is the DER check made.
    boolean firstBlock = !stripPadding;
    for (int dataPtr = 0, currLen = 0; currLen < lFile;) {
      // At most 128 bytes per READ BINARY, less for the tail: with lFile 300 the reads ask for
      // 128, 128 and 44.
      final int expRead = Math.min(128, lFile - dataPtr);
      byte[] response = readBinary(skip + dataPtr, expRead);

      if (firstBlock) {
        firstBlock = false;
        // The int literal 0xFFFFFF82 equals (byte) 0x82 after sign extension, so this tests for 30
        // 82, a SEQUENCE with a two-byte length.
        if ((response[0] == (byte) 0x30) && (response[1] == (byte) 0xFFFFFF82)) {
          /*
           * looks like a DER-encoded certificate if actual length is
           * smaller than predefined length: truncate data array
           */
          final int actualLength = (((int) (response[2] & 0xff)) << 8) | ((int) (response[3] & 0xff));
          // Example: 30 82 04 1A gives 0x041A = 1050 content bytes plus the 4 header bytes, so
          // lFile becomes 1054 and the loop stops there.
          lFile = actualLength + 4;
        }
      }

      final int readRetLen = response.length;
      // Copies what the card returned, which can be fewer bytes than requested.
      System.arraycopy(response, 0, data, dataPtr, readRetLen);
      dataPtr += readRetLen;

      /*
       * Truncate data array (again) either if number of bytes read less
       * than expected or last five bytes == 0. Unused bytes at the end
       * of fixed-size files are set to 0; this strips them off so that
       * calling routines get the real length of the data.
       */
      currLen += readRetLen;
      // A short read, as READ BINARY gives on status 6282, is taken as end of file.
      if (readRetLen < expRead) {
        lFile = currLen;
      } else if ((readRetLen > 5) && (response[readRetLen - 1] == 0) && (response[readRetLen - 2] == 0)
          && (response[readRetLen - 3] == 0) && (response[readRetLen - 4] == 0) && (response[readRetLen - 5] == 0)) {
        lFile = currLen;
      }
    }

    // Final trim to the length found, which may be below the FCP size; a buffer that already
    // matches is returned as is.
    if (data.length > lFile) {
      final byte[] tmpData = new byte[lFile];
      System.arraycopy(data, 0, tmpData, 0, lFile);
      data = tmpData;
    }

    return data;
  }

  /**
   * Selects with Le handling left on, so Le is sent unless P2 is 0x0C.
   */
  private final byte[] selectEf(int fId, byte kind, byte needLast, boolean extendedLength)
      throws StatusWordException, SecException {
    return selectEfAndRead(fId, kind, needLast, false, extendedLength);
  }

  /**
   * Builds SELECT (INS 0xA4) with P1 = kind, P2 = needLast and a two-byte file id, in short or
   * extended length form. Le is left out when ignoreLe is set or P2 is 0x0C, which asks for no
   * response data; otherwise Le 0 asks for the full response. Returns the response data, usually
   * an FCP, without the status word.
   */
  protected final byte[] selectEfAndRead(int fId, byte kind, byte needLast, boolean ignoreLe,
                                         boolean extendedLength)
      throws StatusWordException, SecException {
    ByteArrayOutputStream select = new ByteArrayOutputStream();
    select.write(0); // CLA
    select.write(0xa4); // INS
    select.write(kind);
    select.write(needLast);
    if (extendedLength) {
      // Extended Lc is a zero byte followed by the two-byte value 0x0002.
      select.write(0); // Lc set to 0x0000
      select.write((2 >> 8) & 0xFF);
      select.write(2 & 0xFF);
    } else {
      select.write(2); // Lc = 2
    }
    // Example: fId 0x2F02 gives the bytes 2F 02.
    select.write((fId & 0xffff) >> 8);
    select.write((fId & 0xffff) & 0xff);
    if (!ignoreLe) {
      if (needLast == 0x0c) {
        // do not add Le
      } else {
        if (extendedLength) {
          select.write(0); // Le = 0x0000 (until 64k)
          select.write(0);
        } else {
          select.write(0); // Le = 0 (256 byte)
        }
      }
    }

    byte[] ret = transmit(select.toByteArray());
    byte[] data = null;

    if ((ret[ret.length - 2] == (byte) 0x61)) {
      // In case 4 of ISO 7816-4 chipcard should respond with "61 xx"
      // this means there's an additional ISO APDU GET RESPONSE required
      data = getResponse(((int) (ret[ret.length - 1] & 0xff)));
    } else {
      // Any status other than 61 xx or 9000 throws with the file id in hex.
      if ((ret[ret.length - 2] != (byte) 0x90) || (ret[ret.length - 1] != (byte) 0x00)) {
        throw new StatusWordException(ret[ret.length - 2], ret[ret.length - 1],
                                      "Cannot select the EF with FID = " + Integer.toHexString(fId));
      }
      data = new byte[ret.length - 2];
      System.arraycopy(ret, 0, data, 0, ret.length - 2);
    }

    return data;
  }

  /**
   * Sends GET RESPONSE (INS 0xC0) with Le = len, normally the count from a 61 xx status, and
   * returns the data without its status word. The cast keeps only the low byte, and Le 0 means up
   * to 256 bytes. Only 9000 is accepted, so a further 61 xx throws.
   */
  public byte[] getResponse(int len) throws SecException,
      StatusWordException {
    byte[] apdu = new byte[5];
    apdu[0] = 0;
    apdu[1] = (byte) 0xc0;
    apdu[2] = 0;
    apdu[3] = 0;
    apdu[4] = (byte) len;

    byte[] ret = transmit(apdu);
    byte[] data = null;
    int lengthRet = ret.length;
    byte retA = ret[lengthRet - 2];
    byte retB = ret[lengthRet - 1];

    if ((retA == (byte) 0x90) && (retB == (byte) 0x00)) {
      data = new byte[ret.length - 2];
      System.arraycopy(ret, 0, data, 0, ret.length - 2);
    } else {
      throw new StatusWordException(ret[ret.length - 2], ret[ret.length - 1], "Cannot get response.");
    }

    return data;
  }

  public final byte[] readBinary(int offset, int count) throws StatusWordException, SecException {
    return readBinaryOffset(offset, count, false);
  }

  /**
   * READ BINARY (INS 0xB0) with the offset in P1-P2. Offsets above 0x7FFF are refused, since the
   * top bit of P1 would then select a short file id as readBinarySfi does. Count is limited to 254
   * in short form and 65534 in extended form, where Le takes three bytes: 00, then high and low.
   */
  public final byte[] readBinaryOffset(int offset, int count, boolean extendedRead)
      throws StatusWordException, SecException {
    final int maxCount = extendedRead ? 65534 : 254;
    if (count > maxCount) {
      throw new SecException("Length parameter (" + count
                             + ") of READ BINARY must not be bigger than " + maxCount);
    }
    if (offset > 32767) {
      throw new SecException("Offset parameter (" + offset
                             + ") of READ BINARY must not be bigger than 0x7FFF");
    }

    byte[] readBinaryApdu = new byte[extendedRead ? 7 : 5];
    readBinaryApdu[0] = 0;
    readBinaryApdu[1] = (byte) 0xb0;
    readBinaryApdu[2] = (byte) (offset >> 8);
    readBinaryApdu[3] = (byte) (offset & 0xff);
    if (extendedRead) {
      readBinaryApdu[4] = 0;
      readBinaryApdu[5] = (byte) (count >> 8);
      readBinaryApdu[6] = (byte) (count & 0xff);
    } else {
      readBinaryApdu[4] = (byte) count;
    }
    byte[] response = transmit(readBinaryApdu);

    byte[] data = null;
    byte retA = response[response.length - 2];
    byte retB = response[response.length - 1];

    // 61 xx means the data is waiting for GET RESPONSE. 6282 (end of file reached before count
    // bytes) is treated like success and returns the shorter data, which readFileData then sees as
    // a short read.
    if (retA == (byte) 0x61) {
      data = getResponse((retB & 0xff));
    } else if (((retA == (byte) 0x90) && (retB == (byte) 0x00)) ||
               ((retA == (byte) 0x62) && (retB == (byte) 0x82))) {
      /*
       * Warning: end of file reached. Continue anyway.
       */
      data = new byte[response.length - 2];
      System.arraycopy(response, 0, data, 0, data.length);
    } else {
      throw new StatusWordException(retA, retB, "Error at READ BINARY.");
    }

    return data;
  }

  /**
   * Same as readBinaryOffset, but the file is chosen by short id: P1 = 0x80 | id and offset 0.
   * Example: id 0x1D gives P1 0x9D. Unlike readBinaryOffset, status 6282 is an error here.
   */
  public final byte[] readBinarySfi(int shortFileId, int count, boolean extendedRead)
      throws StatusWordException, SecException {
    final int maxCount = extendedRead ? 65534 : 254;
    if (count > maxCount) {
      throw new SecException("Length parameter (" + count
                             + ") of READ BINARY must not be bigger than " + maxCount);
    }
    if (shortFileId > 31) {
      throw new SecException("SFID parameter (" + shortFileId
                             + ") of READ BINARY must not be bigger than 0x1F");
    }

    byte[] readBinaryApdu = new byte[extendedRead ? 7 : 5];
    readBinaryApdu[0] = 0;
    readBinaryApdu[1] = (byte) 0xb0;
    readBinaryApdu[2] = (byte) (0x80 | shortFileId);
    readBinaryApdu[3] = 0;
    if (extendedRead) {
      readBinaryApdu[4] = 0;
      readBinaryApdu[5] = (byte) (count >> 8);
      readBinaryApdu[6] = (byte) (count & 0xff);
    } else {
      readBinaryApdu[4] = (byte) count;
    }
    byte[] response = transmit(readBinaryApdu);

    byte[] data = null;
    byte retA = response[response.length - 2];
    byte retB = response[response.length - 1];

    if (retA == (byte) 0x61) {
      data = getResponse((retB & 0xff));
    } else if ((retA == (byte) 0x90) && (retB == (byte) 0x00)) {
      data = new byte[response.length - 2];
      System.arraycopy(response, 0, data, 0, data.length);
    } else {
      throw new StatusWordException(retA, retB, "Error at READ BINARY.");
    }

    return data;
  }

  /**
   * READ RECORD (INS 0xB2), where P2 4 means P1 is the record number; readFileData counts it from
   * 1. readLength goes into one Le byte, so 0 asks for up to 256 bytes.
   */
  public final byte[] readRecord(int recNo, int readLength) throws StatusWordException,
      SecException {
    byte[] readRecordApdu = new byte[5];
    readRecordApdu[0] = 0;
    readRecordApdu[1] = (byte) 0xb2; // = INS
    readRecordApdu[2] = (byte) recNo; // P1 = #record
    readRecordApdu[3] = 4; // P2
    readRecordApdu[4] = (byte) readLength; // Le or Lexp

    byte[] data = null;
    final byte[] resp = transmit(readRecordApdu);

    // In case 4 of ISO 7816-4 chipcard should respond with "61 xx"
    // this means there's an additional ISO APDU GET RESPONSE required
    if (resp[(resp.length - 2)] == (byte) 0x61) {
      data = getResponse(((int) resp[(resp.length - 1)] & 0xFF));
    }
    else {
      if ((resp[(resp.length - 2)] != (byte) 0x90) ||
         (resp[(resp.length - 1)] != (byte) 0x00)) {
        throw new StatusWordException(resp[(resp.length - 2)],
                                      resp[(resp.length - 1)], "Error at READ Record.");
      }
      data = new byte[resp.length - 2];
      System.arraycopy(resp, 0, data, 0, data.length);
    }
    return data;
  }

  /**
   * Reader name, or an empty string when the session has no reader.
   */
  public String getCardType() {
    CardReader sc = session.getCardReader();
    String cardType = "";
    if (null != sc) {
      cardType = sc.getName();
    }
    return cardType;
  }

  /**
   * Reader description, or an empty string when the session has no reader.
   */
  public String getCardName() {
    CardReader sc = session.getCardReader();
    String cardName = "";
    if (null != sc) {
      cardName = sc.getDescription();
    }
    return cardName;
  }

  /**
   * Uses the card slot rather than the reader; an empty string when there is no slot.
   */
  public String getCardLabel() {
    CardApplication sc = session.getCardSlot();
    String cardLabel = "";
    if (null != sc) {
      cardLabel = sc.getDisplayName();
    }
    return cardLabel;
  }

  /**
   * Hex form of the stored IIN; null when there is no slot or readIin has not stored one.
   */
  public String getIinString() {
    CardApplication sc = session.getCardSlot();
    String iinAsString = null;
    if (null != sc) {
      final byte[] rawIin = getIinBytes();
      if (null != rawIin) {
        iinAsString = Hex.encode(rawIin);
      }
    }
    return iinAsString;
  }

  public void resetCard() {
    if (session != null) {
      session.resetCard();
    }
  }

  /** Checks whether the card is still in the reader; the listener is told if it was removed. */
  public void checkReaders() {
    if (session != null) {
      session.checkCard();
    }
  }

  /** Stops the thread watching the reader, without waiting for it. */
  public void stop() {
    if (session != null) {
      session.shutdown();
    }
  }

  /**
   * Unlike stop, waits for the session thread to end, retrying after each interrupt, so the call
   * returns only once it has terminated. The session is then dropped, and any later disconnect
   * does nothing.
   */
  public void disconnect() {
    if (session != null) {
      session.shutdown();
      boolean retry;
      do {
        retry = false;
        try {
          session.waitForTermination();
        } catch (InterruptedException e) {
          System.out.println("interrupted while waiting for thread to die");
          retry = true;
        }
      } while (retry);
      session = null;
    }
  }

  /**
   * Selects EF 0x2F02 with P1 P2 00 00, and after any status other than 6A82 tries again with 02
   * 04; it returns null when the file cannot be selected. It scans the file for tag 0x5A, stores
   * the tag's whole value in iin and returns only the first five bytes, which key iinCardTypes. A
   * value shorter than five bytes throws, and SecException status 1 means the file has no tag
   * 0x5A.
   */
  private final byte[] readIin() throws SecException {
    byte[] iinInASN1 = null;

    byte[] ef_gdo = null;

    try {
      ef_gdo = selectEf(0x2f02, (byte) 0, (byte) 0, false);
    } catch (SecException e) {
      Logger.logNotice("EF-GDO:" + e.getMessage());
      return null;
    } catch (StatusWordException e) {
      if (e.getStatusWord() == 0x6a82) { // File does not exist.
        return null;
      }
      try {
        ef_gdo = selectEf(0x2f02, (byte) 0x02, (byte) 0x04, false);
      } catch (Exception e2) {
        return null;
      }
    }

    byte[] binData = null;
    try {
      binData = readFile(ef_gdo);
    } catch (Exception e) {
      throw new SecException("Get EF_GDO from file: " + e);
    }

    // skip all BER TLV until tag = 0x5A is found
    int ptr = 0;
    // Each entry is taken as a one-byte tag, a one-byte length and the value. Example: 5A 0A
    // followed by ten bytes copies all ten into iin and the first five into the result.
    while (ptr < binData.length) {
      int len = ((int) binData[ptr + 1] & 0xFF);
      if (binData[ptr] == 0x5a) {
        if (len < 5) {
          throw new SecException("IIN too short");
        }
        iinInASN1 = new byte[5];
        System.arraycopy(binData, ptr + 2, iinInASN1, 0, 5);
        this.iin = new byte[len];
        System.arraycopy(binData, ptr + 2, this.iin, 0, len);
        break;
      }
      ptr += len + 2;
    }

    if (iinInASN1 == null) {
      throw new SecException(1, "No IIN in EF_GDO.");
    }

    return iinInASN1;
  }

  /**
   * Sends GET DATA (INS 0xCA) with class byte 0xA0 for data object 9F67 and returns the data
   * without its status word; any status but 9000 throws.
   */
  public byte[] getStarcosData() throws StatusWordException, SecException {
    byte[] ret = new byte[5];
    ret[0] = (byte) 0xa0;
    ret[1] = (byte) 0xca;
    ret[2] = (byte) 0x9f;
    ret[3] = (byte) 0x67;
    ret[4] = (byte) 0x00;

    ret = transmit(ret);
    byte[] res = null;
    if ((ret[ret.length - 2] != (byte) 0x90) || (ret[ret.length - 1] != (byte) 0x00)) {
      throw new StatusWordException(ret[ret.length - 2], ret[ret.length - 1],
                                    "Cannot get data from Starcos 3.5.");
    } else {
      res = new byte[ret.length - 2];
      System.arraycopy(ret, 0, res, 0, ret.length - 2);
    }

    return res;
  }

  /**
   * Returns a numeric card type, or 0 when none is recognised. After selecting the MF, a readable
   * IIN is looked up in iinCardTypes and then checked against two prefix patterns. Without an IIN
   * the card is probed by selecting known files in a fixed order, the first success deciding, with
   * a PKCS#15 token label as the last fallback. A card holding several of those files gets the
   * value of the first one tried.
   */
  protected long detectCardType(byte[] atr) {
    Logger.logNotice("ATR " + Hex.encode(atr));

    byte[] fc = null;
    if ((null != atr) && (atr.length > 4)) {
      int k = atr[1] & 0x0F;
      fc = new byte[k];
      System.arraycopy(atr, atr.length - 1 - k, fc, 0, k);
    }

    boolean flagTryExtendedLength = false;

    /*
     * Select MF
     */
    byte[] iid = null;

    // If even the MF cannot be selected, no type is reported.
    try {
      selectEf(0x3f00, (byte) 0, (byte) 0x0c, flagTryExtendedLength);
    } catch (Exception e1) {
      Logger.logNotice("SelectMF: " + e1.toString());
      return 0;
    }
    /*
     * Select EF IIN & read data
     */
    try {
      iid = readIin();
    } catch (SecException e) {
      Logger.logNotice("read IID: " + e.toString());
      // Status 1 is readIin's no-tag-0x5A case, where the presence of file 0x0032 alone decides
      // between 0x80000000 and 0; any other SecException leaves iid null.
      if (e.getStatus() == 1) {
        try {
          selectEf(0x0032, (byte) 0, (byte) 0xc, flagTryExtendedLength);
          return 0x80000000L;
        } catch (Exception e2) {
          return 0;
        }
      }
    }

    // Reached when readIin returned null or threw with a status other than 1.
    if (iid == null) {
      Logger.logNotice("IID null");
      // no IIN: identify the card by probing for known files
      try {
        selectEf(0x1ffc, (byte) 0, (byte) 0xc, flagTryExtendedLength);
        return 512;
      } catch (Exception e) {
        try {
          selectEf(0x1ffe, (byte) 0, (byte) 0xc, flagTryExtendedLength);
          return 512;
        } catch (Exception e2) {
          try {
            selectEf(0x011c, (byte) 2, (byte) 0xc, flagTryExtendedLength);
            return 128;
          } catch (Exception e3) {
            try {
              selectEf(0xdf71, (byte) 0, (byte) 0xc, flagTryExtendedLength);
              return 2097152;
            } catch (Exception e4) {
              try {
                selectEf(0x001d, (byte) 0, (byte) 0xc, flagTryExtendedLength);
                return 8388608;
              } catch (Exception e6) {
                try {
                  selectEf(0x5015, (byte) 0, (byte) 0xc, flagTryExtendedLength);
                  selectEf(0x0085, (byte) 0, (byte) 0xc, flagTryExtendedLength);
                  return 1048576;
                } catch (Exception e7) {
                  try {
                    // smartcard may be a PKCS#15 card
                    String label = new BasicSignatureCard(this, false).getTokenLabel();
                    Logger.logNotice("PKCS#15 card with token info label: " + label);
                    // Only exact label matches give a type; any exception while reading the label
                    // is ignored, and the result is then 0.
                    if ("Siemens Corporate ID Card".equals(label)) {
                      return 1024;
                    }
                    if ("Siemens Corporate ID Card (V5)".equals(label) ||
                        "Siemens Corporate ID Card (V8)".equals(label)) {
                      return 8;
                    }
                  } catch (Exception any) {
                  }
                  return 0;
                }
              }
            }
          }
        }
      }
    }
    // An IIN whose hex starts 8027600108 and whose remaining hex digits parse as a decimal number
    // in 8000000000..8000199999 gets a type before the table lookup; digits that do not parse end
    // in the ignored exception.
    if ((null != iin) &&
        (Hex.encode(iin).startsWith("8027600108"))) {
      try {
        final Long serNo = new Long(Hex.encode(iin).substring(10));
        if ((serNo.longValue() >= 8000000000L) && (serNo.longValue() <= 8000199999L)) {
          return 34359738368L;
        }
      } catch (Exception e44) {
        /* NOP */
      }
    }
    Logger.logNotice("IID " + Hex.encode(iid));
    // The five-byte iid is the table key, so table entries win over the prefix tests: 80 27 60 00
    // 01 gets 32 * 131072 = 4194304 from the table. Unmatched IINs starting 80 27 6x, e.g. 80 27
    // 65 where (0x65 & 0xF0) == 0x60, map to 4, and those starting 92 76 01 map to 4194304.
    final Long cardType = iinCardTypes.get(new ByteArrayKey(iid));
    if (null == cardType) {
      if (iid[0] == (byte) 0x80 && iid[1] == (byte) 0x27 &&
          (iid[2] & 0xf0) == 0x60) {
        return 4;
      } else if (iid[0] == (byte) 0x92 && iid[1] == (byte) 0x76 && iid[2] == (byte) 0x01) {
        return 4194304;
      } else {
        return 0;
      }
    } else {
      return cardType.longValue();
    }
  }
}
