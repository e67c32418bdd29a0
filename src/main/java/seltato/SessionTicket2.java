/*
 * Holds a TLS 1.3 new_session_ticket handshake message, either built from given fields or parsed
 * from a received body. The byte-array constructor walks the body in order, calling requireLength
 * before each read that could run past the array, so short input fails with TlsException. It
 * stores the lifetime, age add, nonce, ticket and any early_data limit. writeTo serializes the
 * fields back behind a four-byte handshake header.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;

class SessionTicket2 extends HandshakeMessage {
    /**
     * These are unsigned 32-bit values held in a long, so the full range stays non-negative.
     */
    private long lifetimeHint;
    private long ageAdd;
    private byte[] nonce;
    private byte[] ticket;
    /**
     * A value of -1 means no early_data extension was seen; parsing overwrites it only when one is
     * present.
     */
    private long maxEarlyData = -1;

    public SessionTicket2(long nLifetimeHint, long nAgeAdd, byte[] vNonce, byte[] vTicket, long max_early_data) throws TlsException {
        this.lifetimeHint = nLifetimeHint;
        this.ageAdd = nAgeAdd;
        this.nonce = vNonce;
        this.ticket = vTicket;
        this.maxEarlyData = max_early_data;
    }

    public SessionTicket2(byte[] vMessage) throws TlsException {
        // Nine bytes cover the two four-byte fields and the one-byte nonce length.
        requireLength(vMessage, 9);
        // This is a big-endian decode in which masking with 255L widens each byte as unsigned, so
        // a leading byte of 0x80 yields 2147483648 rather than a negative value.
        this.lifetimeHint = ((vMessage[0] & 255L) << 24) | ((vMessage[1] & 255L) << 16) | ((vMessage[2] & 255L) << 8) | (vMessage[3] & 255L);
        this.ageAdd = ((vMessage[4] & 255L) << 24) | ((vMessage[5] & 255L) << 16) | ((vMessage[6] & 255L) << 8) | (vMessage[7] & 255L);
        // i tracks the offset of the two-byte ticket length, which follows the nonce.
        int i = 9;
        int nonceLength = vMessage[8] & 255;
        // This check also makes sure the two ticket-length bytes after the nonce exist; a nonce
        // length of 8 needs 19 bytes.
        requireLength(vMessage, 9 + nonceLength + 2);
        // A nonce length of zero leaves nonce null.
        if (nonceLength > 0) {
            this.nonce = new byte[nonceLength];
            System.arraycopy(vMessage, 9, this.nonce, 0, nonceLength);
            i += nonceLength;
        }
        int ticketLength = ((vMessage[i] & 255) << 8) | (vMessage[i + 1] & 255);
        if (ticketLength < 1) {
            throw new TlsException("The length of the received TLS 1.3 session ticket is " + ticketLength);
        }
        // This covers the ticket and the two-byte extensions length; for example, a nonce of 8 and
        // a ticket of 100 give i=17 and require 121 bytes.
        requireLength(vMessage, i + 2 + ticketLength + 2);
        this.ticket = new byte[ticketLength];
        System.arraycopy(vMessage, i + 2, this.ticket, 0, ticketLength);
        int offset = i + 2 + ticketLength;
        int ticketExtensionsLength = ((vMessage[offset] & 255) << 8) | (vMessage[offset + 1] & 255);
        offset += 2;
        requireLength(vMessage, offset + ticketExtensionsLength);
        // Each extension is a two-byte type and a two-byte length followed by its data, and the
        // remaining count shrinks by length plus 4 until it reaches zero.
        while (ticketExtensionsLength > 0) {
            if (ticketExtensionsLength < 4) {
                throw new TlsException("The received TLS 1.3 new_session_ticket contains a truncated extension");
            }
            int extension = ((vMessage[offset] & 255) << 8) | (vMessage[offset + 1] & 255);
            int extensionLength = ((vMessage[offset + 2] & 255) << 8) | (vMessage[offset + 3] & 255);
            // Keeping each extension inside the declared block keeps the reads below within the
            // range already checked against the array.
            if (extensionLength + 4 > ticketExtensionsLength) {
                throw new TlsException("The received TLS 1.3 new_session_ticket contains an extension of length " + extensionLength + " exceeding the extensions block");
            }
            switch (extension) {
                case 42:
                    // early_data: 4-byte max_early_data_size
                    if (extensionLength != 4) {
                        throw new TlsException("Received early_data extension in TLS 1.3 new_session_ticket with length " + extensionLength);
                    }
                    // Only an early_data body of exactly four bytes is accepted, and it is decoded
                    // as unsigned big-endian.
                    this.maxEarlyData = ((vMessage[offset + 4] & 255L) << 24) | ((vMessage[offset + 5] & 255L) << 16)
                            | ((vMessage[offset + 6] & 255L) << 8) | (vMessage[offset + 7] & 255L);
                    break;
                // Unknown extension types are logged and skipped, not rejected.
                default:
                    Logger.logFine("Received unknown extension type in TLS 1.3 new_session_ticket: " + extension);
                    break;
            }
            offset += extensionLength + 4;
            ticketExtensionsLength -= extensionLength + 4;
        }
        // Bytes past the extensions block mean the declared lengths did not cover the whole
        // message, so it is rejected.
        if (vMessage.length > offset) {
            throw new TlsException("The received TLS 1.3 new_session_ticket contains " + (vMessage.length - offset) + " extra bytes after the extensions. new_session_ticket=" + Hex.toHexString(vMessage));
        }
    }

    /**
     * Throws when the array holds fewer than nRequired bytes; it is shared by each length check
     * against the array size.
     */
    private static void requireLength(byte[] vMessage, int nRequired) throws TlsException {
        if (vMessage.length < nRequired) {
            throw new TlsException("The received TLS 1.3 new_session_ticket is truncated: " + vMessage.length + " bytes, at least " + nRequired + " expected");
        }
    }

    public long getLifetimeHint() {
        return this.lifetimeHint;
    }


    public byte[] getTicket() {
        return this.ticket;
    }


    public byte[] getNonce() {
        return this.nonce;
    }


    public long getMaxEarlyData() {
        return this.maxEarlyData;
    }

      /**
       * Writes the handshake type, a three-byte body length and then the body, in the order the
       * parsing constructor reads it.
       */
      public void writeTo(OutputStream paramDsOutputStream) throws IOException,TlsException {
        // The body length is 9 fixed bytes plus the nonce, a two-byte ticket length, the ticket
        // and a two-byte extensions length; a nonce of 8 and a ticket of 100 give 121.
        int nLen = 9 + this.nonce.length + 2 + this.ticket.length + 2;
        // 4 is the TLS handshake type for new_session_ticket.
        paramDsOutputStream.write(4);
        paramDsOutputStream.write((nLen >> 16) & 255);
        paramDsOutputStream.write((nLen >> 8) & 255);
        paramDsOutputStream.write(nLen & 255);
        paramDsOutputStream.write((int) ((this.lifetimeHint >> 24) & 255));
        paramDsOutputStream.write((int) ((this.lifetimeHint >> 16) & 255));
        paramDsOutputStream.write((int) ((this.lifetimeHint >> 8) & 255));
        paramDsOutputStream.write((int) (this.lifetimeHint & 255));
        paramDsOutputStream.write((int) ((this.ageAdd >> 24) & 255));
        paramDsOutputStream.write((int) ((this.ageAdd >> 16) & 255));
        paramDsOutputStream.write((int) ((this.ageAdd >> 8) & 255));
        paramDsOutputStream.write((int) (this.ageAdd & 255));
        // The nonce length is written as a single byte, as the parser expects.
        paramDsOutputStream.write(this.nonce.length & 255);
        paramDsOutputStream.write(this.nonce);
        int ticketLength = this.ticket.length;
        paramDsOutputStream.write((ticketLength >> 8) & 255);
        paramDsOutputStream.write(ticketLength & 255);
        paramDsOutputStream.write(this.ticket);
        // An empty extensions block is written, so maxEarlyData does not appear in the output.
        int ticketExtensionsLength = 0;
        paramDsOutputStream.write((ticketExtensionsLength >> 8) & 255);
        paramDsOutputStream.write(ticketExtensionsLength & 255);
    }
}
