package seltato;

/**
 * Base of the TLS handshake messages; the subclasses encode (type, 3 byte length, body) and parse
 * the body.
 */
abstract class HandshakeMessage {

    /**
     * Reads the protocol version at the start of a hello message body.
     * @param message the message body, starting with the major and minor version bytes
     * @return the minor version (1 TLS 1.0, 2 TLS 1.1, 3 TLS 1.2)
     * @throws TlsException if the major version is not 3
     */
    public static int readVersion(byte[] message) throws TlsException {
        if (message.length < 2 || 3 != message[0]) {
            throw new TlsException(70, "Unsupported TLS protocol version in the hello message.");
        }
        return message[1] & 0xFF;
    }

    /**
     * Decodes the unsigned 16 bit number at the start of a message.
     * @param message the message body
     * @return the number, big-endian
     */
    public static int decodeUint16(byte[] message) {
        return ((message[0] & 0xFF) << 8) | (message[1] & 0xFF);
    }
}
