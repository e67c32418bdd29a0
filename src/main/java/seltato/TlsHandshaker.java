package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * The client side of the TLS 1.0 to 1.2 handshake (RFC 2246, 4346, 5246) for the cipher suites
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
 * TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA and TLS_RSA_WITH_AES_128_CBC_SHA: the hello messages,
 * RSA or ECDHE (secp256r1, secp384r1) key exchange with the check of the server's signature,
 * client authentication through the credentials of the session cache, the Finished messages
 * and the abbreviated handshake that resumes a cached session. TLS 1.3 is not offered.
 */
class TlsHandshaker {

    /** the cipher suites offered, the preferred first */
    private static final int[] CIPHER_SUITES = { 0xC027, 0xC014, 0xC013, 0x002F };

    private RecordLayer record;

    private TlsSessionCache cache;

    /** all handshake messages sent and received so far */
    private ByteArrayOutputStream transcript = new ByteArrayOutputStream();

    /** the start of a handshake message that continues in the next record */
    private byte[] incomplete = new byte[0];

    private int offeredVersion;

    private byte[] clientRandom;

    private byte[] serverRandom;

    private byte[] offeredSessionId;

    private CipherSuite cachedSuite;

    private X509CertImpl[] cachedChain;

    private byte[] sessionId;

    private CipherSuite suite;

    private X509CertImpl[] serverCertificates;

    private ServerKeyExchange2 serverKeyExchange;

    private boolean certificateRequested = false;

    private boolean resumed = false;

    private byte[] masterSecret;

    private boolean changeCipherSpecReceived = false;

    private boolean finishedSent = false;

    private boolean done = false;

    /**
     * Creates the handshake of a connection.
     * @param record the record layer of the connection
     * @param cache the session cache with the random source and the client credentials
     * @param serverSide not used: only the client side of the handshake is implemented
     */
    public TlsHandshaker(RecordLayer record, TlsSessionCache cache, boolean serverSide) {
        this.record = record;
        this.cache = cache;
    }

    /**
     * Sends the client hello, offering to resume a session if one is given.
     * @param version the highest TLS minor version offered (3 = TLS 1.2)
     * @param tls13 whether TLS 1.3 was asked for; it is not offered
     * @param sessionId the ID of the session to resume, or null
     * @param cipherSuite the cipher suite of the session to resume, or null
     * @param chain the server certificates of the session to resume, or null
     * @param host the server name to indicate, or null
     * @throws TlsException if only TLS 1.3 is acceptable
     * @throws IOException on network errors
     */
    public void sendClientHello(int version, boolean tls13, byte[] sessionId, CipherSuite cipherSuite,
                                X509CertImpl[] chain, String host) throws TlsException, IOException {
        if (record.isLowTls13()) {
            throw new TlsException(70, "TLS 1.3 is not supported.");
        }
        if (tls13) {
            Logger.logFine("TLS 1.3 is not supported, offering " + RecordLayer.versionName(version, false));
        }
        this.offeredVersion = version;
        this.clientRandom = randomBytes(32);
        if (null != cipherSuite && null != cipherSuite.getMasterSecret()) {
            this.offeredSessionId = sessionId;
            this.cachedSuite = cipherSuite;
            this.cachedChain = chain;
        }
        record.setHostname(host);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ClientHello(version, false, clientRandom, offeredSessionId, CIPHER_SUITES, null, null, null, null,
                        host).writeTo(out);
        writeMessage(out.toByteArray());
    }

    /**
     * Processes the handshake messages of a record; a message may continue in the next record.
     * @param data the record's content
     * @param callback not used (TLS 1.3 session tickets)
     * @throws TlsException if the server violates the protocol or a check fails
     * @throws IOException on network errors
     */
    public void processHandshake(byte[] data, SessionCallback callback) throws TlsException, IOException {
        byte[] buffer = new byte[incomplete.length + data.length];
        System.arraycopy(incomplete, 0, buffer, 0, incomplete.length);
        System.arraycopy(data, 0, buffer, incomplete.length, data.length);
        int pos = 0;
        while (buffer.length - pos >= 4) {
            int length = ((buffer[pos + 1] & 0xFF) << 16) | ((buffer[pos + 2] & 0xFF) << 8)
                    | (buffer[pos + 3] & 0xFF);
            if (buffer.length - pos - 4 < length) {
                break;
            }
            int type = buffer[pos] & 0xFF;
            byte[] body = Arrays.copyOfRange(buffer, pos + 4, pos + 4 + length);
            if (20 == type) {
                // the Finished message checks the messages before it
                receiveFinished(body);
                transcript.write(buffer, pos, 4 + length);
                if (resumed) {
                    sendFinished();
                }
                done = true;
            } else if (0 == type) {
                Logger.logFine("Ignored a TLS hello request: renegotiation is not supported.");
            } else {
                transcript.write(buffer, pos, 4 + length);
                processMessage(type, body);
            }
            pos += 4 + length;
        }
        incomplete = Arrays.copyOfRange(buffer, pos, buffer.length);
    }

    private void processMessage(int type, byte[] body) throws TlsException, IOException {
        if ((null == suite) != (2 == type) || resumed || done) {
            throw new TlsException(10, "Unexpected TLS handshake message of type " + type + ".");
        }
        switch (type) {
            case 2: // server_hello
                receiveServerHello(new ServerHello(body));
                break;
            case 11: // certificate
                serverCertificates = new CertificateMessage(body, false).getCertificates();
                if (0 == serverCertificates.length) {
                    throw new TlsException(42, "The TLS server sent no certificate.");
                }
                record.setCertificateChain(serverCertificates);
                break;
            case 12: // server_key_exchange
                if (null == serverCertificates || 0x002F == suite.getId()) {
                    throw new TlsException(10, "Unexpected TLS server key exchange message.");
                }
                serverKeyExchange = new ServerKeyExchange2(body, record.getVersion() >= 3);
                checkServerSignature();
                break;
            case 13: // certificate_request
                new CertificateRequestMessage(body, record.getVersion() >= 3, false);
                certificateRequested = true;
                break;
            case 14: // server_hello_done
                if (null == serverCertificates || (null == serverKeyExchange) != (0x002F == suite.getId())) {
                    throw new TlsException(10, "The TLS server did not send its certificate or key exchange.");
                }
                sendClientFlight();
                break;
            default:
                throw new TlsException(10, "Unexpected TLS handshake message of type " + type + ".");
        }
    }

    private void receiveServerHello(ServerHello hello) throws TlsException, IOException {
        int version = hello.getServerVersion();
        if (hello.isTls13() || version < record.getLowVersion() || version > offeredVersion) {
            throw new TlsException(70, "The TLS server chose " + RecordLayer.versionName(version, hello.isTls13())
                    + ", which was not offered.");
        }
        record.setVersion(version, false);
        serverRandom = hello.getServerRandom();
        sessionId = hello.getSessionId();
        suite = createCipherSuite(hello.getCipherSuite());
        if (record.getVersion() < 3 && 0xC027 == suite.getId()) {
            throw new TlsException(47, "The TLS server chose " + suite + " for an older TLS version.");
        }
        Logger.logFine("TLS server chose " + RecordLayer.versionName(version, false) + " with " + suite);
        if (null != offeredSessionId && null != sessionId && ArrayUtil.areEqual(offeredSessionId, sessionId)) {
            if (cachedSuite.getId() != suite.getId()) {
                throw new TlsException(47, "The TLS server resumed the session with another cipher suite.");
            }
            resumed = true;
            masterSecret = cachedSuite.getMasterSecret();
            serverCertificates = cachedChain;
            record.setCertificateChain(cachedChain);
            installKeys();
            Logger.logFine("TLS session resumed: " + Hex.toHex(sessionId));
        }
    }

    /**
     * Checks the server's signature over the randoms and the ECDH parameters.
     */
    private void checkServerSignature() throws TlsException, IOException {
        X509CertImpl certificate = serverCertificates[0];
        if (null == certificate.getRsaModulus()) {
            throw new TlsException(43, "The TLS server's certificate has no RSA key.");
        }
        RsaPublicKeyParams key = new RsaPublicKeyParams(new BigInteger(1, certificate.getRsaModulus()),
                new BigInteger(1, certificate.getRsaPublicExponent()));
        byte[] hash = serverKeyExchange.computeSignatureHash(clientRandom, serverRandom);
        byte[] signature = serverKeyExchange.getSignature();
        boolean valid;
        if (record.getVersion() >= 3) {
            Digest digest = serverKeyExchange.createDigest();
            int saltLength = serverKeyExchange.isPssSignature() ? digest.getDigestLength() : 0;
            valid = RsaSignatureVerifier.verify(signature, hash, saltLength, digest.getOid(), key);
        } else {
            try {
                valid = ArrayUtil.areEqual(hash, Pkcs1.unpadHash(key.apply(signature), false, null));
            } catch (ParseException e) {
                valid = false;
            }
        }
        if (!valid) {
            throw new TlsException(51, "The signature of the TLS server key exchange does not match the"
                    + " server's certificate.");
        }
    }

    /**
     * Sends the client certificate if asked for, the key exchange, the certificate verify,
     * change_cipher_spec and Finished.
     */
    private void sendClientFlight() throws TlsException, IOException {
        int version = record.getVersion();
        CertificateCredentials credentials = null;
        if (certificateRequested) {
            credentials = cache.getCredentials();
            if (null != credentials && !credentials.isReady()) {
                credentials = null;
            }
            X509CertImpl[] chain = null == credentials ? null : credentials.getCertificates();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new CertificateMessage(chain, null, false).encode(out);
            writeMessage(out.toByteArray());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] preMasterSecret;
        if (null == serverKeyExchange) {
            ServerKeyExchange keyExchange = new ServerKeyExchange(randomBytes(46), serverCertificates[0],
                                                                  offeredVersion);
            keyExchange.writeTo(out);
            preMasterSecret = keyExchange.getPreMasterSecret();
        } else {
            EcDomainParams peer = null != serverKeyExchange.getEcdhParamsP256()
                    ? serverKeyExchange.getEcdhParamsP256() : serverKeyExchange.getEcdhParamsP384();
            if (null == peer) {
                throw new TlsException(47, "The TLS server chose an elliptic curve which was not offered.");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec(peer.getCurve().toString()), cache.getRandomSource());
                KeyPair pair = generator.generateKeyPair();
                ECPublicKey own = (ECPublicKey)pair.getPublic();
                PublicKey peerKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                        new ECPoint(peer.getPublicX(), peer.getPublicY()), own.getParams()));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                agreement.init(pair.getPrivate());
                agreement.doPhase(peerKey, true);
                preMasterSecret = agreement.generateSecret();
                new ServerKeyExchange(new EcDomainParams(peer.getCurve(), own.getW().getAffineX(),
                        own.getW().getAffineY()), null, null).writeTo(out);
            } catch (GeneralSecurityException | ParseException e) {
                throw new TlsException(40, "ECDH key agreement failed: " + e.getMessage());
            }
        }
        writeMessage(out.toByteArray());

        if (null != credentials) {
            byte[] signature;
            if (version >= 3) {
                Digest digest = new Sha256Digest2();
                digest.update(transcript.toByteArray());
                signature = credentials.sign(digest.digest(), digest, false);
            } else {
                signature = credentials.sign(md5Sha1(transcript.toByteArray()), new Sha1Digest(), true);
            }
            out = new ByteArrayOutputStream();
            // from TLS 1.2 on the message names the signature algorithm: rsa_pkcs1_sha256
            new CertificateVerifyMessage(signature, version >= 3, 0x0401).encode(out);
            writeMessage(out.toByteArray());
        }

        masterSecret = prf(preMasterSecret, "master secret", concat(clientRandom, serverRandom), 48);
        installKeys();
        sendFinished();
    }

    /**
     * Derives the key block and makes the cipher suite the pending one of the record layer.
     */
    private void installKeys() throws TlsException {
        int length = 2 * (suite.getMacLength() + suite.getKeyLength() + suite.getBlockSize());
        suite.setKeys(masterSecret, prf(masterSecret, "key expansion", concat(serverRandom, clientRandom), length),
                      true);
        record.setPendingCipherSuite(suite);
    }

    private void sendFinished() throws TlsException, IOException {
        record.sendChangeCipherSpec();
        byte[] message = new byte[16];
        message[0] = 20;
        message[3] = 12;
        System.arraycopy(prf(masterSecret, "client finished", transcriptHash(), 12), 0, message, 4, 12);
        writeMessage(message);
        finishedSent = true;
    }

    private void receiveFinished(byte[] verifyData) throws TlsException {
        if (!changeCipherSpecReceived || done) {
            throw new TlsException(10, "Unexpected TLS Finished message.");
        }
        byte[] expected = prf(masterSecret, "server finished", transcriptHash(), 12);
        if (!ArrayUtil.constantTimeEquals(expected, verifyData)) {
            throw new TlsException(51, "The TLS server's Finished message does not match the handshake.");
        }
    }

    /**
     * Notes the server's change_cipher_spec; the record layer switches to the pending cipher.
     * @param tls13 whether TLS 1.3 is used (never)
     * @throws TlsException if no keys have been agreed yet
     */
    public void changeCipherSpec(boolean tls13) throws TlsException {
        if (null == masterSecret || changeCipherSpecReceived) {
            throw new TlsException(10, "Unexpected TLS change_cipher_spec message.");
        }
        changeCipherSpecReceived = true;
    }

    /**
     * @return true once both Finished messages have been exchanged
     */
    public boolean isHandshakeDone() {
        return done;
    }

    /**
     * @return true once the client's Finished message has been sent
     */
    public boolean hasSentFinished() {
        return finishedSent;
    }

    /**
     * @return the session ID the server assigned, or null
     */
    public byte[] getSessionId() {
        return sessionId;
    }

    /**
     * For the server side handshake, which is not implemented.
     * @param requested whether the client is asked for its certificate
     */
    public void setClientAuthRequested(boolean requested) {
    }

    /**
     * Returns random bytes from the random source of the session cache.
     * @param length the number of bytes
     * @return the random bytes
     */
    public byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        cache.getRandomSource().nextBytes(result);
        return result;
    }

    private void writeMessage(byte[] message) throws TlsException, IOException {
        transcript.write(message);
        record.writeRecord(message, 22);
    }

    private static CipherSuite createCipherSuite(int id) throws TlsException {
        switch (id) {
            case 0xC027:
                return new EcdheRsaAes128CbcSha256();
            case 0xC014:
                return new EcdheRsaAes256CbcSha();
            case 0xC013:
                return new EcdheRsaAes128CbcSha();
            case 0x002F:
                return new RsaAes128CbcSha();
            default:
                throw new TlsException(47, "The TLS server chose the cipher suite 0x" + Integer.toHexString(id)
                        + ", which was not offered.");
        }
    }

    /**
     * @return the hash of the handshake messages so far, as the Finished messages use it
     */
    private byte[] transcriptHash() {
        if (record.getVersion() >= 3) {
            Digest digest = suite.createDigest();
            digest.update(transcript.toByteArray());
            return digest.digest();
        }
        return md5Sha1(transcript.toByteArray());
    }

    private static byte[] md5Sha1(byte[] data) {
        Digest md5 = new Md5Digest();
        md5.update(data);
        Digest sha1 = new Sha1Digest();
        sha1.update(data);
        return concat(md5.digest(), sha1.digest());
    }

    /**
     * The TLS pseudo random function: P_SHA256 from TLS 1.2 on (the suite's hash), before that
     * P_MD5 XOR P_SHA1 over the two halves of the secret.
     */
    private byte[] prf(byte[] secret, String label, byte[] seed, int length) {
        byte[] labelSeed = concat(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
        if (record.getVersion() >= 3) {
            return pHash(new Hmac(suite.createDigest()), secret, labelSeed, length);
        }
        int half = (secret.length + 1) / 2;
        byte[] md5 = pHash(new Hmac(new Md5Digest()), Arrays.copyOfRange(secret, 0, half), labelSeed, length);
        byte[] sha1 = pHash(new Hmac(new Sha1Digest()), Arrays.copyOfRange(secret, secret.length - half,
                secret.length), labelSeed, length);
        return ArrayUtil.xor(md5, sha1);
    }

    private static byte[] pHash(Hmac hmac, byte[] secret, byte[] seed, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] a = seed;
        while (out.size() < length) {
            a = hmac.compute(a, secret);
            byte[] block = hmac.compute(concat(a, seed), secret);
            out.write(block, 0, block.length);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
