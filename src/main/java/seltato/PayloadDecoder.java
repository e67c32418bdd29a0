package seltato;

/**
 * Decodes message payloads.
 */
public interface PayloadDecoder extends CertificateCredentials {

    /**
     * Decodes a raw payload in the form of the byte array supplied into a decoded data byte array.
     * @param rawPayload the raw data byte array.
     * @return The decoded byte array.
     * @throws seltato.TlsException if decoding fails
     */
    public byte[] decode(byte[] rawPayload) throws TlsException;
}
