package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Message sending certificate to other side.
 */
class CertificateMessage extends HandshakeMessage {

    private X509CertImpl[] certificates;

    private byte[] requestContext;

    private boolean tls13;

    /**
     * Constructs a CertificateMessage.
     * 
     * @param certificates the certificates
     * @param requestContext the request context received in the
     *        CertificateRequest message (will be sent back)
     * @param tls13 whether TLS 1.3 shall be used
     */
    public CertificateMessage(X509CertImpl[] certificates, byte[] requestContext, boolean tls13) {
        // The arrays are stored as given, so later changes by the caller show up in encode.
        this.certificates = certificates;
        this.requestContext = requestContext;
        this.tls13 = tls13;
    }

    /**
     * Constructs a CertificateMessage by parsing the given byte array.
     * 
     * @param data byte array to parse
     * @param tls13 whether TLS 1.3 is used, or a lower version
     * @throws TlsException if an error occurs
     */
    public CertificateMessage(byte[] data, boolean tls13) throws TlsException {

        // Parses the handshake body only, without the type byte and 3-byte handshake length that
        // encode writes in front.
        int offset = 0;

        // In TLS 1.3 the context is sent to us (requestContext field)
        if (tls13) {
            if (data.length < 1) {
                throw new TlsException("Certificate message too short.");
            }
            // In TLS 1.3 the body starts with a one-byte context length, so the context holds 0 to
            // 255 bytes.
            int contextLength = data[0] & 0xFF;
            if (1 + contextLength > data.length) {
                throw new TlsException("Certificate message context exceeds message length.");
            }
            requestContext = new byte[contextLength];
            System.arraycopy(data, 1, requestContext, 0, contextLength);
            offset += 1 + contextLength;
        }

        ArrayList certificateList = new ArrayList();
        if (offset + 3 > data.length) {
            throw new TlsException("Certificate message too short.");
        }
        // 24-bit big-endian length: bytes 00 01 2C give 300.
        int length = ((data[offset] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8)
            | (data[offset + 2] & 0xFF);
        offset += 3;
        int listEnd = offset + length;
        // Only an overrun is rejected; bytes after the end of the list are not checked.
        if (listEnd > data.length) {
            throw new TlsException("Certificate list exceeds message length.");
        }

        while (offset < listEnd) {
            // we take as certificate whatever the peer sends us in its certificate message
            if (offset + 3 > listEnd) {
                throw new TlsException("Certificate entry exceeds certificate list length.");
            }
            int certLength = ((data[offset] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8)
                | (data[offset + 2] & 0xFF);
            if (offset + 3 + certLength > listEnd) {
                throw new TlsException("Certificate entry exceeds certificate list length.");
            }
            byte[] certBytes = new byte[certLength];
            System.arraycopy(data, offset + 3, certBytes, 0, certLength);

            try {
                X509CertImpl cert = new X509CertImpl(certBytes);
                certificateList.add(cert);
            } catch (Exception ex) {
                throw new TlsException("Cert in cert msg not parsable: " + ex.getMessage());
            }

            offset += 3 + certLength;

            // Each CertificateEntry in TLS 1.3 may have extensions (starting with two length
            // bytes).
            // Ignore all extensions.
            if (tls13) {
                if (offset + 2 > listEnd) {
                    throw new TlsException("Certificate extensions exceed certificate list length.");
                }
                // The 16-bit extensions length is used only to skip the extensions; their content
                // is not parsed.
                int extLen = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                if (offset + 2 + extLen > listEnd) {
                    throw new TlsException("Certificate extensions exceed certificate list length.");
                }
                if (0 < extLen) {
                    Logger.logFine("Ignored the " + extLen + " extension bytes for a certificate"
                        + " in the server sent TLS 1.3 Certificate message.");
                }
                offset += 2 + extLen;
            }
        }
        // An empty list is accepted and yields a zero-length array, so callers must cope with
        // having no certificates.
        if (certificateList.isEmpty()) {
            Logger.logFine("Peer did not send any certificates in its Certificate message.");
        }
        certificates = (X509CertImpl[]) certificateList.toArray(new X509CertImpl[certificateList
            .size()]);
    }

    /**
     * Returns the certificates.
     * 
     * @return the list of X.509 certificates
     */
    public X509CertImpl[] getCertificates() {
        // Returns the stored array itself, so changes made by callers are visible here.
        return this.certificates;
    }

    public void encode(OutputStream out) throws IOException {
        // 11 is the TLS handshake type for Certificate.
        out.write(11);

        int extensionsLen = tls13 ? 2 : 0; // two empty bytes per certificate entry in TLS 1.3
        int contextLength = (!tls13 || requestContext == null) ? 0 : requestContext.length;
        int contextLenLength = tls13 ? 1 : 0;

        // certificate list length, plus the context length byte and context in TLS 1.3
        int msgLen = 0;
        // msgLen is the handshake body length. For example, TLS 1.3 with an empty context and one
        // 1000-byte certificate gives 3 + 1 + 0 + (3 + 1000 + 2) = 1009.
        msgLen += 3 + contextLenLength + contextLength;

        ArrayList encodedCerts;
        // Null certificates are encoded as an empty list with length 0.
        if (certificates != null) {
            encodedCerts = new ArrayList(certificates.length);
            for (int i = 0; i < certificates.length; ++i) {
                // Each certificate is encoded once here, so the lengths summed into msgLen match
                // the bytes written below.
                byte[] cert = certificates[i].getEncoded();
                encodedCerts.add(cert);
                msgLen += 3 + cert.length + extensionsLen;
            }
        } else {
            encodedCerts = new ArrayList();
        }
        out.write((msgLen >> 16) & 0xFF);
        out.write((msgLen >> 8) & 0xFF);
        out.write(msgLen & 0xFF);

        // The context length takes a single byte, so only contexts of up to 255 bytes can be
        // represented; a null context is sent as length 0.
        if (tls13) {
            // certificate_request_context, echoed back from the CertificateRequest
            out.write(contextLength & 0xFF);
            if (null != requestContext) {
                out.write(requestContext);
            }
        }

        // The list length excludes its own 3 bytes and the context part; in the example above,
        // 1009 - 3 - 1 - 0 = 1005.
        int totalLen = msgLen - 3 - contextLenLength - contextLength;
        out.write((totalLen >> 16) & 0xFF);
        out.write((totalLen >> 8) & 0xFF);
        out.write(totalLen & 0xFF);
        for (Iterator i = encodedCerts.iterator(); i.hasNext();) {
            byte[] cert = (byte[]) i.next();
            int len = cert.length;
            out.write((len >> 16) & 0xFF);
            out.write((len >> 8) & 0xFF);
            out.write(len & 0xFF);
            out.write(cert);
            // Every TLS 1.3 entry carries an empty extensions block, which is the two bytes
            // counted by extensionsLen.
            if (tls13) {
                out.write((0 >> 8) & 0xFF);
                out.write(0 & 0xFF);
            }
        }
    }

}
