package seltato;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * The record layer collects, assembles, and disassembles byte frames and hands them to the
 * associated cipher suite (which may be identity).
 */
class RecordLayer {

    private InputStream input;

    private OutputStream output;

    private TlsHandshaker handshake;

    private boolean handshakeComplete;

    private CipherSuite writeCipher;

    private CipherSuite pendingWrite;

    private final Object lock = new Object();

    private CipherSuite readCipher;

    private CipherSuite pendingRead;

    private long writeSeq = 0;

    private long readSeq = 0;

    private boolean inputClosed = false;

    private boolean outputShutdown = false;

    private X509CertImpl[] certificateChain;

    private boolean serverSide = false;

    private int lowVersion = -1;

    private int highVersion;

    private boolean highTls13 = false;

    private boolean lowTls13 = false;

    private int fragmentLimit = -1;

    // the record layer version
    private int version = -1;

    // true, if TLS 1.3 is used
    private boolean tls13 = false;

    private SessionCallback listener;

    private LinkedList<byte[]> pendingData = new LinkedList<byte[]>();

    private CallbackHandler handler;

    private String hostname = null;

    /**
     * Constructs a new record layer object with the physical input and output streams.
     * @param input used to read from the client.
     * @param output used to write to the client
     * @param cache to cache session information
     * @param lowVersion the lowest TLS version the server will accept
     * @param highVersion the highest TLS version the server will accept
     * @param serverSide passed on to the handshake
     */
    public RecordLayer(InputStream input, OutputStream output, TlsSessionCache cache, int lowVersion,
                       int highVersion, boolean serverSide) {
        this.input = input;
        this.output = output;
        // Versions are clamped to 0..3 for the record layer. Any value above 3 marks TLS 1.3
        // instead, so 4 becomes version 3 with the TLS 1.3 flag set.
        this.lowVersion = Math.max(0, Math.min(3, lowVersion));
        this.highVersion = Math.max(0, Math.min(3, highVersion));
        this.highTls13 = highVersion > 3;
        this.lowTls13 = lowVersion > 3;
        this.handshake = new TlsHandshaker(this, cache, serverSide);
        this.handshakeComplete = false;
    }

    /**
     * Starts a handshake with the session ID, the cipher suite and certificate chain provided
     * (from the initial set up of the connection).
     * @param sessionID the session ID to resume
     * @param cipherSuite the cipher suite to offer
     * @param chain the local certificate chain
     * @param hostname is the host name of the remote host
     * @throws TlsException
     * @throws IOException
     * @return the session ID
     */
    public byte[] startHandshake(byte[] sessionID, CipherSuite cipherSuite, X509CertImpl[] chain,
                                 String hostname) throws TlsException, IOException {
        // The highest accepted version is used on the wire until the handshake sets the negotiated
        // one through setVersion.
        version = getHighVersion();
        handshake.sendClientHello(version, highTls13, sessionID, cipherSuite, chain, hostname);
        while (!handshake.isHandshakeDone()) {
            // Blocking mode buffers any application data that arrives, and null means the stream
            // ended.
            byte[] data = this.readRecord(false);
            if (null == data) {
                throw new TlsException("EOF while handshake");
            }
        }
        byte[] result = handshake.getSessionId();
        this.handshakeComplete = true;
        return result;
    }
    
    /**
     * Performs the TLS server side handshake (which includes processing the ClientHello
     * message). 
     * @param requestClientAuth indicates whether the server requests client authentication
     * @throws TlsException if the handshake fails
     * @throws IOException on network errors during handshake
     * @return the session ID
     */
    public synchronized byte[] completeHandshake(boolean requestClientAuth) throws TlsException,
                                                                                   IOException {
        handshake.setClientAuthRequested(requestClientAuth);
        boolean messageProcessed = false;  // has any TLS message been processed
        while (!handshake.isHandshakeDone()) {
            byte[] data = this.readRecord(false);
            if (null == data) {  // client already closed the TCP connection
                // An EOFException is thrown only if the stream ends before any record was
                // processed. Otherwise it is a TlsException.
                if (!messageProcessed) {
                    throw new EOFException("Client closed the TCP connection before sending any byte.");
                } else {
                    throw new TlsException(
                            "Client closed the TCP connection during the TLS handshake.");
                }
            }
            messageProcessed = true;
        }
        byte[] result = handshake.getSessionId();
        this.handshakeComplete = true;
        return result;
    }

    /**
     * Indicates if the handshake is completed on the client side.
     * @return true, if the handshake is completed, false otherwise
     */
    public boolean isHandshakeComplete() {
        // The result is false whenever serverSide is true.
        return !serverSide && handshake.hasSentFinished();
    }

    /**
     * Gets the current cipher suite.
     * @return the current cipher suite.
     * @throws TlsException if the read and write cipher suites differ
     */
    public CipherSuite getCurrentCipherSuite() throws TlsException {
        // The cipher suites are compared by reference. They differ between sending and receiving
        // change_cipher_spec.
        if (this.writeCipher != this.readCipher) {
            throw new TlsException("cipher suites not equal");
        }
        return this.writeCipher;
    }

    protected CipherSuite getWriteCipher() {
        return this.writeCipher;
    }

    public void setPendingCipherSuite(CipherSuite c) {
        this.pendingWrite = c;
        this.pendingRead = c;
    }

    public void setCipherSuite(CipherSuite c) {
        this.writeCipher = c;
        // Sequence numbers restart at 0 whenever a cipher is installed or activated.
        this.writeSeq = 0;
        this.readCipher = c;
        this.readSeq = 0;
    }

    protected CipherSuite getPendingCipherSuite() {
        return this.pendingWrite;
    }

    public void activateWriteCipher() {
        this.writeCipher = this.pendingWrite;
        this.writeSeq = 0;
    }

    public void activateReadCipher() {
        this.readCipher = this.pendingRead;
        this.readSeq = 0;
    }

    /**
     * Sends a change_cipher_spec message.
     * @throws TlsException
     * @throws IOException
     */
    public void sendChangeCipherSpec() throws TlsException, IOException {
        // The record is written under the old write cipher and the switch happens afterwards.
        // Holding the lock keeps other writes from slipping in between. The lock is reentrant, so
        // writeRecord can take it again.
        synchronized (lock) {
            this.writeRecord(new byte[]{ 0x01 }, 20);
            // for TLS 1.3 the pending write cipher is not activated here
            if (!tls13) this.activateWriteCipher();
        }
    }

    /**
     * Sends the data as TLS frame to the peer. data must not be null and must not be encrypted
     * (the record layer will do this).
     * @param data to be sent
     * @param contentType the TLS content type
     * @throws TlsException if a protocol error occurred
     * @throws IOException if there is a communication problem
     */
    public void writeRecord(byte[] data, int contentType) throws TlsException, IOException {
        // This check runs before the lock is taken.
        if (this.outputShutdown) {
            throw new TlsException("output already shut down");
        }
        byte[] frame = data;
        int tlsRecordStartIndex = 0;
        // An explicit IV is used for version values above 1, which versionName labels TLS 1.1 and
        // later.
        boolean hasExplicitIV = 1 < version;

        synchronized (this.lock) {
            if (null != writeCipher) {
                byte[] plainText = data;
                int pl = plainText.length;
                byte[] mh;
                if (writeCipher.isAead()) {
                    // an AEAD cipher only needs the 13 byte header
                    mh = new byte[13];
                } else {
                    mh = new byte[pl + 13];
                }
                // The MAC header always uses major version 3 and the negotiated minor version. For
                // AEAD the buffer holds only these 13 bytes.
                buildMacHeader(mh, writeSeq, (byte)contentType, (byte)3, (byte)version, pl);
                if (writeCipher.isAead()) {
                    if (tls13) {
                        // For TLS 1.3, the additional data is the same as the record header (opaque_type,
                        // legacy_record_version and length). The length has to count the encrypted data.
                        AeadCipher aeadCipher = (AeadCipher)writeCipher;
                        // The ciphertext is the plaintext, plus one content-type byte, plus the
                        // tag. For example, pl = 100 with a 16-byte tag gives 117, and the record
                        // header used as additional data has to carry this length.
                        int tls13cipherLen = pl + 1 + aeadCipher.getTagLength();
                        // We have to build the TLSInnerPlaintext by adding the ContentType to the data:
                        byte[] innerPlaintext = new byte[pl + 0 + 1];
                        System.arraycopy(data, 0 ,innerPlaintext, 0, pl);
                        innerPlaintext[pl] = (byte) contentType;
                        byte[] ciphertext = aeadCipher.encrypt(
                                innerPlaintext, writeSeq, buildRecordHeader(tls13cipherLen));
                        if (ciphertext.length != tls13cipherLen) {
                            throw new TlsException(
                                    "The AEAD encrypted fragment length is " + ciphertext.length +
                                    " bytes instead of the expected " + tls13cipherLen);
                        }
                        frame = ciphertext;
                        // update the content type:
                        contentType = 23; // Application Data, as the content type is hidden now (for AEAD ciphers for TLS 1.3)
                    } else {
                        CbcCipher aeadCipher = (CbcCipher)writeCipher;
                        int ivLen = aeadCipher.getIvLength();
                        byte[] iv = new byte[ivLen];
                        // The explicit nonce is the first ivLen bytes of the MAC header, which
                        // start with the big-endian sequence number. The same bytes are prepended
                        // to the ciphertext so the peer can read them back.
                        System.arraycopy(mh, 0, iv, 0, ivLen);
                        byte[] ciphertext = aeadCipher.encryptRecord(plainText, iv, mh);
                        frame = new byte[iv.length + ciphertext.length];
                        System.arraycopy(iv, 0, frame, 0, ivLen);
                        System.arraycopy(ciphertext, 0, frame, ivLen, ciphertext.length);
                    }
                    writeSeq++;
                } else {
                    CipherStreamBase ncipher = (CipherStreamBase)writeCipher;
                    int macLength = writeCipher.getMacLength();
                    int fl = pl + macLength;
                    int totalFragLength = fl;
                    int blockSize = writeCipher.getBlockSize();
                    if (blockSize > 0) {
                        fl++;  // extra byte for padding length
                        // This rounds the data, the MAC and the padding-length byte up to a whole
                        // number of blocks. For example, pl = 10, macLength = 20 and blockSize =
                        // 16 give fl = 31, totalFragLength = 32 and padLength = 1.
                        totalFragLength = ((fl - 1) / blockSize + 1) * blockSize;
                    }
                    // Any value of 2^15 (32768) or more is rejected as too long for one record.
                    if ((totalFragLength >> 15) != 0) {
                        throw new TlsException("Record too long: " + totalFragLength);
                    }
                    byte[] plaintextFragment = new byte[totalFragLength];
                    int padLength = totalFragLength - fl;
                    System.arraycopy(data, 0, plaintextFragment, 0, pl);
                    System.arraycopy(data, tlsRecordStartIndex, mh, 13, pl);
                    // compute the MAC over header and data
                    byte[] mac;
                    if (serverSide) {
                        mac = ncipher.computeServerMac(mh);
                    } else {
                        mac = ncipher.computeClientMac(mh);
                    }
                    System.arraycopy(mac, 0, plaintextFragment, pl, macLength);
                    // add padding last after data and MAC
                    if (blockSize > 0) {
                        // This writes padLength + 1 bytes, all equal to padLength: the padding
                        // plus the trailing length byte. In the example above, bytes 30 and 31
                        // both become 1.
                        int pos = totalFragLength - padLength - 1;
                        while (pos < totalFragLength) {
                            plaintextFragment[pos] = (byte)padLength;
                            pos++;
                        }
                    }
                    byte[] iv = null;
                    if (hasExplicitIV) {
                        // A fresh random IV of one block is generated for each record.
                        iv = handshake.randomBytes(writeCipher.getBlockSize());
                    }
                    byte[] ciphertextFragment = ncipher.encryptUpdate(plaintextFragment, iv);
                    this.writeSeq++;
                    if (hasExplicitIV) {
                        // prepend the explicit IV to the ciphertext
                        byte[] explicitIV = new byte[iv.length + ciphertextFragment.length];
                        System.arraycopy(iv, 0, explicitIV, 0, iv.length);
                        System.arraycopy(ciphertextFragment, 0, explicitIV, iv.length,
                                         ciphertextFragment.length);
                        frame = explicitIV;
                    } else {
                        frame = ciphertextFragment;
                    }
                }
            }

            this.writeRawRecord(frame, contentType);
        }
    }

    private final void writeRawRecord(byte[] data, int contentType) throws TlsException,
                                                                           IOException {
        byte[] header = new byte[5];
        header[0] = (byte)contentType;    // type
        header[1] = (byte)3;           // version major
        header[2] = (byte)version; // version minor
        int length = data.length;      // length
        // Only the low 16 bits of the length are written.
        header[3] = (byte)((length >> 8) & 0xff);
        header[4] = (byte)(length & 0xff);
        byte[] toWrite = new byte[header.length + data.length];
        System.arraycopy(header, 0, toWrite, 0, header.length);
        System.arraycopy(data, 0, toWrite, header.length, data.length);
        this.output.write(toWrite);
    }

    /**
     * Reads one TLS record from the connection.
     * If <code>nonBlocking</code> is <code>true</code>, a buffered application data message is returned
     * first, if any, and received application data is returned directly. Otherwise received
     * application data is buffered and an empty byte array is returned.
     * @param nonBlocking indicates whether application data is returned to the caller
     * @return the plain data received, an empty array or null if EOF was detected
     * on the input stream
     * @throws IOException
     * @throws TlsException
     */
    public synchronized byte[] readRecord(boolean nonBlocking) throws TlsException, IOException {
        int type, versionMajor, versionMinor;
        // Buffered application data is handed out before any new record is read, and only in
        // non-blocking mode.
        if (nonBlocking && pendingData.size() > 0) {
            return pendingData.removeFirst();
        } else if (this.inputClosed) {
            return null;
        }
        type = this.input.read();
        if (type < 0) return null;
        versionMajor = this.input.read();
        versionMinor = this.input.read();
        // An EOF on the major version byte shows up as the version check failing below.
        if (versionMinor < 0) {
            throw new TlsException("EOF TLS len.");
        }
        if (versionMajor != 3) {
            throw new TlsException("TLS record layer version " + versionMajor + "."
                    + versionMinor + " not supported. Maybe the incoming message is not TLS encrypted?");
        }
        int lengthHigh = this.input.read();
        int lengthLow = this.input.read();
        // At EOF both length bytes are -1, so testing the low byte covers the high one as well.
        if (lengthLow < 0) {
            throw new TlsException("EOF when reading length of fragment.");
        }
        // The fragment size can be anything from 0 to 65535.
        int frag_size = lengthHigh << 8 | lengthLow;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamUtil.copy(this.input, bos, frag_size);
        byte[] payload = bos.toByteArray();
        byte[] fragment;
        if (readCipher != null) {
            boolean hasExplicitIV = 1 < version;
            byte[] iv = null;
            if (readCipher.isAead()) {
                fragment = payload;
            } else if (hasExplicitIV) {
                iv = new byte[readCipher.getBlockSize()];
                fragment = new byte[payload.length - iv.length];
                System.arraycopy(payload, 0, iv, 0, iv.length);
                System.arraycopy(payload, iv.length, fragment, 0, fragment.length);
            } else {
                fragment = payload;
            }

            // In TLS 1.3, change_cipher_spec records bypass decryption and do not advance readSeq.
            // The switch below then does nothing more for them.
            if (tls13 && type == 20) {
                // In TLS 1.3, change_cipher_spec records are not encrypted and must contain the single byte 0x01
                if (fragment.length != 1 || fragment[0] != 1) {
                    this.writeRecord(Alert.create(10, 2), 21);
                    throw new TlsException(
                            "Received a change_cipher_spec with content " + Hex.toHex(fragment));
                }
                handshake.changeCipherSpec(tls13);
            } else {
                TypedRecord decrypted = this.decryptRecord(
                        fragment, iv, (byte) type, (byte) versionMajor, (byte) version);
                payload = decrypted.getPayload();
                type = decrypted.getContentType();
            }
        }
        byte[] result;
        switch(type) {
            case 20: // change_cipher_spec
                if (!tls13) {
                    handshake.changeCipherSpec(tls13);
                    this.activateReadCipher();
                }
                result = new byte[0];
                break;
            case 21: // alert protocol
                if (0 == Alert.parseDescription(payload)) {
                    // Description 0 is close_notify. After it arrives, every later read returns
                    // null unless buffered data is still waiting.
                    this.inputClosed = true;
                }
                result = new byte[0];
                break;
            case 22:
                try {
                    this.handshake.processHandshake(payload, listener);
                } catch (TlsStreamHolder e) {
                    // The exception is given the raw streams before it is rethrown, so whoever
                    // catches it can keep using the connection.
                    e.setInput(this.input);
                    e.setOutput(this.output);
                    throw e;
                }
                result = new byte[0];
                break;
            case 23:
                // handshakeComplete only becomes true after startHandshake or completeHandshake
                // returns.
                if (!this.handshakeComplete) {
                    throw new TlsException("App data before handshake end.");
                }
                if (nonBlocking) {
                    result = payload;
                } else {
                    // The data is kept for a later non-blocking read, and the caller gets an empty
                    // array.
                    pendingData.add(payload);
                    result = new byte[0];
                }
                break;
            default:
                throw new TlsException("TLS unknown content type: " + type);
        }
        return result;
    }

    /**
     * Checks the MAC and decrypts the ciphertext fragment. If the MAC or padding is bad,
     * an Alert will be sent and a TlsException will be thrown.
     * @param fragment is the encrypted TLS fragment
     * @param iv the IV for the current cipher block
     * @param contentType is the TLS frame type
     * @return plaintext
     * @throws TlsException thrown when the MAC or padding is wrong
     * @throws IOException thrown on network errors
     */
    private final TypedRecord decryptRecord(byte[] fragment, byte[] iv,
                                        byte contentType, byte major, byte minor) throws TlsException, IOException {
        TypedRecord result;
        if (readCipher.isAead()) {
            if (tls13) {
                byte[] innerPlaintext = ((AeadCipher)this.readCipher).decrypt(
                        fragment, readSeq, buildRecordHeader(fragment.length));
                // Remove zeros at the end:
                int i = innerPlaintext.length - 1;
                // The TLSInnerPlaintext is content, then the content type, then zero padding. The
                // last non-zero byte is the real content type. For example, {d0, d1, 22, 0, 0}
                // yields type 22 with a 2-byte plaintext.
                while (innerPlaintext[i] == 0) {
                    // The whole buffer has been scanned without finding a non-zero byte. If only
                    // index 0 is non-zero, it is taken as the content type and the plaintext is
                    // empty.
                    if (i < 1) {
                        // a record that is all zeros is answered with an unexpected_message alert
                        this.writeRecord(Alert.create(10, 2), 21);
                        throw new TlsException(
                                "The decrypted TLSInnerPlaintext only contains zeros: " + Hex.toHex(innerPlaintext));
                    }
                    i--;
                }
                byte innerContentType = innerPlaintext[i];
                byte[] plaintext = new byte[i];
                System.arraycopy(innerPlaintext, 0, plaintext, 0, i);
                result = new TypedRecord(innerContentType, plaintext);
            } else {
                CbcCipher aeadCipher = (CbcCipher)this.readCipher;
                int ivLen = aeadCipher.getIvLength();
                int macLen = aeadCipher.getTagLength();
                // The length covered by the MAC header excludes the explicit IV and the tag. For
                // example, a 124-byte fragment with an 8-byte IV and a 16-byte tag gives 100.
                int payloadLength = fragment.length - ivLen - macLen;
                byte[] ivBytes = new byte[ivLen];
                System.arraycopy(fragment, 0, ivBytes, 0, ivLen);
                byte[] fragmentCipherText = new byte[fragment.length - ivLen];
                System.arraycopy(fragment, ivLen, fragmentCipherText, 0, fragmentCipherText.length);

                byte[] macHeader = new byte[13];
                buildMacHeader(macHeader, this.readSeq, contentType, major, minor, payloadLength);
                byte[] plaintext = aeadCipher.decryptRecord(fragmentCipherText, ivBytes, macHeader);
                result = new TypedRecord(contentType, plaintext);
            }
        } else {
            CipherStreamBase nCipher = (CipherStreamBase)this.readCipher;

            byte[] plaintextFragment = nCipher.decryptUpdate(fragment, iv);
            int fl = plaintextFragment.length;

            int macLength = this.readCipher.getMacLength();
            // if MAC is added in CBC mode, the fragment must be padded to match the block size
            int padding = 0;
            int pl = fl - macLength;
            int blockSize = this.readCipher.getBlockSize();
            if (blockSize > 0) {
                // The last plaintext byte is the padding count p, so the data length is fl -
                // macLength - 1 - p. For example, fl = 32, macLength = 20 and a last byte of 1
                // give pl = 10.
                padding = plaintextFragment[fl - 1] & 255;
                pl = fl - macLength - 1 - padding;
            }
            // A padding count larger than the fragment allows would make pl negative. Clamping it
            // to 0 keeps the copies below in range, and the record then goes through the MAC check
            // with an empty plaintext.
            if (pl < 0) {
                Logger.logWarning("Received a TLS fragment with an obviously wrong pad count.");
                pl = 0;
            }
            byte[] mac = new byte[macLength];
            System.arraycopy(plaintextFragment, pl, mac, 0, macLength);
            byte[] plaintext = new byte[pl];
            System.arraycopy(plaintextFragment, 0, plaintext, 0, pl);

            // check MAC before dealing with padding
            byte[] mh = new byte[13 + pl];
            buildMacHeader(mh, this.readSeq, contentType, major, minor, pl);
            System.arraycopy(plaintext, 0, mh, 13, plaintext.length);
            result = new TypedRecord(contentType, plaintext);

            byte[] mac2 = null;
            // Reading verifies with the opposite MAC from the one writeRecord chooses for the same
            // serverSide value, so each direction is checked with the peer's MAC.
            if (serverSide) {
                mac2 = nCipher.computeClientMac(mh);
            } else {
                mac2 = nCipher.computeServerMac(mh);
            }
            // The MAC is checked before the padding. The comparison is constant-time, and a
            // mismatch sends a fatal bad_record_mac alert (20, level 2) before throwing.
            if (!ArrayUtil.constantTimeEquals(mac, mac2)) {
                this.writeRecord(Alert.create(20, 2), 21);
                throw new TlsException("found bad record mac");
            }

            // check the padding
            if (blockSize > 0) {
                // The padding-length byte itself sits at fl - 1, so the p padding bytes checked
                // here are at fl - 2 down to fl - p - 1. Every one of them must equal p.
                for (int i = 1; i <= padding; i++) {
                    if ((plaintextFragment[fl - i - 1] & 255) != padding) {
                        byte[] alert = Alert.create(20, 2);
                        this.writeRecord(alert, 21);
                        throw new TlsException("wrong BlockCipher padding");
                    }
                }
            }
        }
        // The read sequence number only advances after a record decrypts and verifies. Every
        // throwing path leaves it unchanged.
        this.readSeq++;
        return result;
    }

    /**
     * The header is 13 bytes: an 8-byte big-endian sequence number, the type, the major and minor
     * version, and a 2-byte length. Callers that need the data MACed pass a buffer of 13 + pl
     * bytes and copy the data in after the header.
     */
    private final void buildMacHeader(byte[] buf, long seq, byte type, byte major, byte minor, int pl) {
      byte[] mac_seq = new byte[8];

      mac_seq[0] = (byte)((seq >> 56) & 0x00FF);
      mac_seq[1] = (byte)((seq >> 48) & 0x00FF);
      mac_seq[2] = (byte)((seq >> 40) & 0x00FF);
      mac_seq[3] = (byte)((seq >> 32) & 0x00FF);
      mac_seq[4] = (byte)((seq >> 24) & 0x00FF);
      mac_seq[5] = (byte)((seq >> 16) & 0x00FF);
      mac_seq[6] = (byte)((seq >> 8) & 0x00FF);
      mac_seq[7] = (byte)((seq) & 0x00FF);

      System.arraycopy(mac_seq, 0, buf, 0, 8);

      buf[8] = type;
      buf[9] = major;
      buf[10] = minor;

      buf[11] = (byte)((pl >> 8) & 0xff);
      buf[12] = (byte)(pl & 0xff);
    }

    /**
     * Builds the TLS frame header used as additional data for TLS 1.3. The application
     * data content type (23) is used, as the actual content type is contained in the
     * TLSInnerPlaintext.
     * @param length of the encrypted fragment
     * @return the header bytes
     */
    private static byte[] buildRecordHeader(int length) {
        byte[] additionalData = new byte[5];
        additionalData[0] = 23; // Application Data
        // The version bytes are always 3.3 here, whatever the version field holds.
        additionalData[1] = 3;       // version major
        additionalData[2] = 3;       // version minor
        additionalData[3] = (byte)((length >> 8) & 0xff);
        additionalData[4] = (byte)(length & 0xff);
        return additionalData;
    }
    /**
     * Sets the certificate chain of the local host.
     * @param chain is an array of X509 certificates
     */
    public void setCertificateChain(X509CertImpl[] chain) {
        this.certificateChain = chain;
    }
    
    public X509CertImpl[] getCertificateChain() {
        return this.certificateChain;
    }

    /**
     * Set the version of the TLS record layer.
     * @param version the version of the TLS record layer.
     * @param tls13 Indicates if TLS 1.3 is used
     */
    public void setVersion(int version, boolean tls13) {
        this.version = version;
        this.tls13 = tls13;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Indicates whether the highest version given to the constructor was above 3 (TLS 1.3).
     * @return true, if the highest supported handshake version is 1.3
     */
    protected boolean isHighTls13() {
        return highTls13;
    }

    /**
     * Indicates whether the lowest version given to the constructor was above 3 (TLS 1.3).
     * @return true, if the lowest supported handshake version is 1.3
     */
    protected boolean isLowTls13() {
        return lowTls13;
    }

    /**
     * Returns true, if TLS 1.3 is used.
     * @return true, if TLS 1.3 is used
     */
    public boolean isTls13() {
        return tls13;
    }

    public void setFragmentLimit(int fragmentLimit) {
        this.fragmentLimit = fragmentLimit;
    }

    public int getFragmentLimit() {
        return this.fragmentLimit;
    }

    public int getLowVersion() {
        return this.lowVersion;
    }

    public int getHighVersion() {
        return this.highVersion;
    }

    public void setHandler(CallbackHandler handler) {
        this.handler = handler;
    }

    public CallbackHandler getHandler() {
        return this.handler;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Sends a close_notify alert, if necessary. Closing the TCP connection has to be done by the caller.
     * This method may be executed multiple times.
     * @throws TlsException if the alert cannot be sent
     * @throws IOException if an I/O error occurs
     */
    public void shutdownOutput() throws TlsException, IOException {
        if (!this.outputShutdown) {
            this.writeRecord(Alert.create(0, 1), 21);
        }
        // If sending the alert throws, the flag is not set, so a later call tries again. Once the
        // flag is set, further calls send nothing.
        this.outputShutdown = true;
    }

    /**
     * Indicates if the connection is closed. This means from the view of the record layer that a
     * close_notify alert has been received and that the output has been shut down. The TCP
     * connection is not closed by this class.
     * @return true, if both directions are closed and false otherwise
     */
    public boolean isClosed() {
        return this.inputClosed && this.outputShutdown;
    }

    /**
     * Returns a human readable description of the TLS record layer version given as number.
     * @param version is a version number between 0 and 3 (both inclusive)
     * @param tls13 indicates whether TLS 1.3 is used
     * @return a message naming the invalid version if version is not between 0 and 3 (both inclusive)
     */
    public static String versionName(int version, boolean tls13) {
        if (version < 0 || version > 3) {
            return "invalid TLS version " + version;
        }
        // For example, 3 gives "TLS 1.2", 1 gives "TLS 1.0" and 0 gives "SSL 3.0". When tls13 is
        // true, the version number is ignored.
        return tls13 ? "TLS 1.3" : (version == 0 ? "SSL 3.0" : "TLS 1." + (version - 1));
    }
}
