package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A certificate verify message containing the handshake log signed by the client, if a
 * certificate has been requested from it.
 */
class CertificateVerifyMessage extends HandshakeMessage {

    private byte[] signature;

    private boolean tls13;

    private int signatureAlgorithm;

    /**
     * Constructs a CertificateVerifyMessage by parsing the given byte array.
     * 
     * @param data byte array to parse
     * @param tls13 whether TLS 1.3 is used instead of lower versions
     * @throws TlsException if there was an error parsing the data
     */
    public CertificateVerifyMessage(byte[] data, boolean tls13) throws TlsException {
        this.tls13 = tls13;
        int offset;
        if (tls13) {
            if (data.length < 2) {
                throw new TlsException("CertificateVerify message too short.");
            }
            signatureAlgorithm = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            offset = 2;
        } else {
            signatureAlgorithm = -1;
            offset = 0;
        }
        if (data.length < offset + 2 + (tls13 ? 0 : 0) || (tls13 && data.length < 4)) {
            throw new TlsException("CertificateVerify message too short.");
        }
        int sigLen = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        offset += 2;
        if (sigLen > 8196) {
            throw new TlsException("key too long");
        }
        if (offset + sigLen > data.length) {
            throw new TlsException("CertificateVerify signature exceeds message length.");
        }
        signature = new byte[sigLen];
        System.arraycopy(data, offset, signature, 0, sigLen);
    }

    /**
     * Constructs a CertificateVerifyMessage.
     * 
     * @param signature the signature
     * @param tls13 whether to use TLS 1.3 instead of lower versions
     * @param signatureAlgorithm fixed enumeration shorthand bytes of signature algorithm
     */
    public CertificateVerifyMessage(byte[] signature, boolean tls13, int signatureAlgorithm) {
        this.signature = signature;
        this.signatureAlgorithm = signatureAlgorithm;
        this.tls13 = tls13;
    }

    /**
     * Returns the encoded signature algorithm, or -1 if TLS 1.3 is not used.
     * 
     * @return the signature algorithm as shorthand bytes
     */
    public int getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void encode(OutputStream out) throws IOException, TlsException {
        out.write(15);
        int sigLen = signature.length;

        int totalLen = sigLen + 2;
        if (tls13) {
            totalLen += 2;
        }
        out.write((totalLen >> 16) & 0xFF);
        out.write((totalLen >> 8) & 0xFF);
        out.write(totalLen & 0xFF);

        if (tls13) {
            // which algorithm we take for the signature
            out.write((signatureAlgorithm >> 8) & 0xFF);
            out.write((signatureAlgorithm) & 0xFF);

        }
        out.write((sigLen >> 8) & 0xFF);
        out.write(sigLen & 0xFF);
        out.write(signature);
    }

    /**
     * Returns the signature bytes.
     * 
     * @return signature of certificate
     */
    public byte[] getSignature() {
        return signature;
    }

}
