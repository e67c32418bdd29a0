/*
 * Checks CBC encryption and decryption byte for byte against the openssl command line. openssl
 * encrypts a fixed ASCII text, and the library must produce the same ciphertext from the same key
 * and IV and turn it back into the text. The encrypt helper drives RecordStream as the encrypting
 * side. The decrypt helper drives CipherOutputStream, writing the IV ahead of the ciphertext. A
 * second test changes one key byte, or cuts the ciphertext short, and expects an IOException each
 * time.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** CBC streams with AES and triple DES against openssl enc. */
class CipherTest {

    static final byte[] PLAIN = "CBC with PKCS#7 padding, checked against openssl".getBytes(StandardCharsets.US_ASCII);

    static byte[] openssl(String... args) throws Exception {
        Path in = Files.createTempFile("plain", ".bin");
        Files.write(in, PLAIN);
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-in";
        all[args.length + 1] = in.toString();
        byte[] out = Openssl.run(in.getParent(), false, all);
        Files.delete(in);
        return out;
    }

    static byte[] encrypt(BlockCipher cipher, byte[] iv) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordStream s = new RecordStream(out, cipher, iv, false, false);
        s.write(PLAIN);
        // The bytes are taken only after close, so whatever the stream emits on closing is part of
        // the compared result.
        s.close();
        return out.toByteArray();
    }

    static byte[] decrypt(BlockCipher cipher, byte[] iv, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CipherOutputStream s = new CipherOutputStream(out, cipher, false, false);
        s.write(iv);
        s.write(data);
        s.close();
        return out.toByteArray();
    }

    @Test
    void aesAndTripleDesMatchOpenssl() throws Exception {
        // One 48-hex-digit string, 24 bytes, keys both the AES-192 run and the triple-DES run.
        // openssl gets it as text and the Java side gets it as bytes.
        String key = "000102030405060708090a0b0c0d0e0f1011121314151617";
        byte[] iv = Hex.toBytes("f0e0d0c0b0a090807060504030201000");
        byte[] aes = openssl("enc", "-aes-192-cbc", "-K", key, "-iv", Hex.toHex(iv));
        assertArrayEquals(aes, encrypt(new AesCipher(Hex.toBytes(key)), iv));
        assertArrayEquals(PLAIN, decrypt(new AesCipher(Hex.toBytes(key)), iv, aes));

        Aes256Cipher des3 = new Aes256Cipher();
        des3.setKey(Hex.toBytes(key));
        // The triple-DES run takes an 8-byte IV where AES takes 16, matching the block size of
        // each openssl mode.
        byte[] iv8 = Hex.toBytes("0102030405060708");
        byte[] ede = openssl("enc", "-des-ede3-cbc", "-K", key, "-iv", "0102030405060708");
        assertArrayEquals(ede, encrypt(des3, iv8));
        assertArrayEquals(PLAIN, decrypt(des3, iv8, ede));
    }

    @Test
    void wrongPaddingOrLengthIsReported() throws Exception {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        byte[] data = encrypt(new AesCipher(key), iv);
        // A changed key turns the last block into garbage, so the failure is expected from the
        // padding check, and its message must say so.
        key[0] = 1;
        IOException e = assertThrows(IOException.class, () -> decrypt(new AesCipher(key), iv, data));
        assertTrue(e.getMessage().contains("padding"));
        key[0] = 0;
        // 40 bytes is not a multiple of the 16-byte AES block, so the cut ciphertext must be
        // rejected as well.
        assertThrows(IOException.class, () -> decrypt(new AesCipher(key), iv, java.util.Arrays.copyOf(data, 40)));
    }
}
