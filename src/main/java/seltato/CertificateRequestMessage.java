package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An empty certificate request asks the client to send any certificate, as that is
 * supported. TLS 1.3 may have an extension indicating which algorithms the server prefers the
 * certificate to be used with.
 */
class CertificateRequestMessage extends HandshakeMessage {

    private boolean sendSignatureAlgorithms;

    private boolean tls13;

    private byte[] requestContext;

    /**
     * Constructs an empty {@link CertificateRequestMessage}. If TLS 1.3 is used, a
     * certificate_request_context is added (1-byte-length)
     * 
     * @param sendSignatureAlgorithms whether signature algorithms are sent (only for TLS 1.2)
     * @param tls13 whether TLS 1.3 is used (instead of TLS 1.2 or lower)
     * @param requestContext the context to add to the message. If TLS 1.2 is used (or lower),
     *        the context is ignored.
     * @throws TlsException if context is set and longer than 255 bytes.
     */
    public CertificateRequestMessage(boolean sendSignatureAlgorithms, boolean tls13,
        byte[] requestContext) throws TlsException {
        if (requestContext != null && requestContext.length > 255) {
            throw new TlsException("TLS CertificateRequest certificate_request_context "
                + "must not be longer than 2^8-1 bytes.");
        }
        this.sendSignatureAlgorithms = sendSignatureAlgorithms;
        this.tls13 = tls13;
        this.requestContext = requestContext;
    }

    /**
     * Constructs a CertificateRequestMessage by parsing the given message.
     * 
     * @param data byte array to parse
     * @param sendSignatureAlgorithms whether signature algorithms are sent (only for TLS 1.2)
     * @param tls13 whether TLS 1.3 is used (instead of TLS 1.2 or lower)
     * @throws TlsException if an error occurs
     */
    public CertificateRequestMessage(byte[] data, boolean sendSignatureAlgorithms, boolean tls13)
        throws TlsException {

        boolean rsaSupport = false;
        boolean ecdsaSupport = false;

        this.sendSignatureAlgorithms = sendSignatureAlgorithms;
        this.tls13 = tls13;

        if (tls13) {
            if (data.length < 1) {
                throw new TlsException("CertificateRequest message too short.");
            }
            int contextLength = data[0] & 0xFF;
            if (1 + contextLength + 2 > data.length) {
                throw new TlsException("CertificateRequest context exceeds message length.");
            }
            requestContext = new byte[contextLength];
            System.arraycopy(data, 1, requestContext, 0, contextLength);
            int offset = 1 + contextLength;

            // check TLS extensions received, to know which hash algorithms the server accepts for
            // certificates.
            int extensionsLength = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
            offset += 2;
            if (offset + extensionsLength > data.length) {
                throw new TlsException("CertificateRequest extensions exceed message length.");
            }

            while (extensionsLength > 0) {
                if (extensionsLength < 4) {
                    throw new TlsException("Malformed extension in TLS CertificateRequest.");
                }
                int extensionType = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
                int length = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
                if (4 + length > extensionsLength) {
                    throw new TlsException("Malformed extension in TLS CertificateRequest.");
                }
                switch (extensionType) {
                    case 13: // signature_algorithms
                        // Iterate over values to check whether rsa_pkcs1_sha256 (0x0401) or
                        // ecdsa_sha1 (0x0203) are supported.
                        if (length < 2) {
                            throw new TlsException("Malformed signature_algorithms extension.");
                        }
                        int algLength = ((data[offset + 4] & 0xFF) << 8)
                            | (data[offset + 5] & 0xFF);
                        if (2 + algLength > length) {
                            throw new TlsException("Malformed signature_algorithms extension.");
                        }
                        int alg = 0;
                        while (alg + 1 < algLength) {
                            int hashScheme = ((data[offset + 6 + alg] & 0xFF) << 8)
                                | (data[offset + 7 + alg] & 0xFF);
                            alg += 2;
                            if (hashScheme == 0x0203) {
                                ecdsaSupport = true;
                            }
                            if (hashScheme == 0x0401) {
                                rsaSupport = true;
                            }
                        }
                        break;
                    default:
                        // ignore it
                        Logger.logDetail("Received unknown extension type in TLS "
                            + "CertificateRequest " + extensionType);
                        break;
                }
                // next extension (skipping this one's type, length and content)
                offset += 4 + length;
                extensionsLength -= 4 + length;
            }

            if (rsaSupport == false && ecdsaSupport == false) {
                throw new TlsException("TLS 1.3 server does not accept neither rsa_pkcs1_sha256"
                    + " nor ecdsa_sha1 client certificates.");
            }
        } else {
            final int RSA_SIGN_IDENTIFIER = 1;
            final int ECDS_SIGN_IDENTIFIER = 64;
            // Check that at least RSA or ECDS signature is present:
            if (data.length < 1) {
                throw new TlsException("CertificateRequest message too short.");
            }
            int amountSignatureTypes = data[0] & 0xFF;
            if (1 + amountSignatureTypes > data.length) {
                throw new TlsException("CertificateRequest types exceed message length.");
            }
            for (int i = 0; i < amountSignatureTypes; ++i) {
                int signatureType = data[i + 1] & 0xFF;
                if (signatureType == RSA_SIGN_IDENTIFIER) {
                    rsaSupport = true;
                }
                if (signatureType == ECDS_SIGN_IDENTIFIER) {
                    ecdsaSupport = true;
                }
            }
            if (rsaSupport == false && ecdsaSupport == false) {
                throw new TlsException(
                    "TLS server does not accept neither RSA_SIGN nor" + " ECDSA_SIGN client certificates.");
            }
        }

    }

    public void encode(OutputStream out) throws IOException {
        out.write(13);

        // number of certificate types: RSA_SIGN and ECDSA_SIGN
        int lengthTypes = 2;
        byte[] encSignatureAlgs = null;

        // type count, types, optional signature algorithms and the distinguished names length
        int msgLen = 1 + lengthTypes + (sendSignatureAlgorithms ? 12 + 2 : 0) + 2;

        int contextLength = requestContext == null ? 0 : requestContext.length;

        // for TLS 1.3 we send signature algorithm extension + request context:
        if (tls13) {
            msgLen = 0;
            // cert_req_context length + cert_req_context
            msgLen += 1 + contextLength;
            // signature algorithm extension + all algorithms length
            msgLen += 2;

            // encoding of ALL signature algorithms
            encSignatureAlgs = ClientHello.encodeSignatureAlgorithms();
            msgLen += encSignatureAlgs.length;

            // extensions
            ByteArrayOutputStream extBout = new ByteArrayOutputStream();
            extBout.write((encSignatureAlgs.length >> 8) & 0xFF);
            extBout.write(encSignatureAlgs.length & 0xFF);
            extBout.write(encSignatureAlgs);

            encSignatureAlgs = extBout.toByteArray();
        }

        out.write((msgLen >> 16) & 0xFF);
        out.write((msgLen >> 8) & 0xFF);
        out.write(msgLen & 0xFF);

        if (tls13) {
            out.write(contextLength & 0xFF);
            if (null != requestContext) {
                out.write(requestContext);
            }
            out.write(encSignatureAlgs);
        } else {
            out.write(lengthTypes & 0xFF);
            out.write(1); // RSA_SIGN
            out.write(64); // ECDSA_SIGN

            if (sendSignatureAlgorithms) {
                /* length + signature algorithms (6*2 bytes) */
                out.write(new byte[] {0, 12, // length
                    4, 1, // SHA256_RSA
                    3, 1, // SHA224_RSA
                    5, 1, // SHA384_RSA
                    6, 1, // SHA512_RSA
                    2, 1, // SHA1_RSA
                    2, 3, // SHA1_ECDSA
                });
            }

            /* length of distinguished names (0 fixed! ) */
            out.write(0);
            out.write(0);
        }
    }

    public byte[] getRequestContext() {
        return requestContext;

    }

}
