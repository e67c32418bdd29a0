/*
 * Stand-in for a card reader with a signature card in it: a Reiner SCT cyberJack reached through
 * the cyberJack IPC service, holding a health professional card (HBA) with one software RSA key
 * and its certificate. It serves the stand-in IPC client (stubs/main/java/rsct/cjipc) on
 * 127.0.0.1: CT-BCS commands to the reader (GET STATUS, REQUEST ICC, PERFORM VERIFICATION with
 * the card's PIN typed on its keypad) and the card's APDUs as HbaCard sends them (SELECT, READ
 * BINARY, VERIFY, MANAGE SECURITY ENVIRONMENT, INTERNAL AUTHENTICATE, PSO COMPUTE DIGITAL
 * SIGNATURE and DECIPHER, GET CHALLENGE); it signs and decrypts with its key.
 * Start: new EmulatedCyberJack(0, keyStore, password, pin).start(), or
 * java -cp target/classes:target/test-classes seltato.EmulatedCyberJack PORT KEYSTORE.p12 PASSWORD PIN
 */
package seltato;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class EmulatedCyberJack implements Runnable {
    private static final byte[] ROOT_AID = Hex.toBytes("D27600014601"), ESIGN_AID = Hex.toBytes("A000000167455349474E");
    private static final byte[] ATR = Hex.toBytes("3B8880014A434F5043333156D7");
    private static final byte[] MANUFACTURER = "DERSCCJECO3.0.2XXV3.0.2;".getBytes(StandardCharsets.ISO_8859_1);

    private final ServerSocket server;
    private final PrivateKey key;
    private final byte[] certificate, pin;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param port TCP port on 127.0.0.1, 0 for any free one.
     * @param keyStore PKCS#12 file with the card's key and certificate.
     * @param password password of the file and the key.
     * @param pin the card's PIN.
     */
    public EmulatedCyberJack(int port, File keyStore, char[] password, String pin) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        String alias = ks.aliases().nextElement();
        key = (PrivateKey) ks.getKey(alias, password);
        certificate = ks.getCertificate(alias).getEncoded();
        this.pin = pin.getBytes(StandardCharsets.US_ASCII);
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    /** @return the TCP port. */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves connections in a background thread. */
    public void start() {
        Thread t = new Thread(this, "EmulatedCyberJack");
        t.setDaemon(true);
        t.start();
    }

    /** Stops serving. */
    public void close() throws IOException {
        server.close();
    }

    /** Accepts connections; each is served in its own thread with a card of its own state. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "EmulatedCyberJack " + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("EmulatedCyberJack: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // Each connection gets a new Card with three PIN tries and an unverified PIN, so
            // reconnecting restores the tries. A real card keeps its retry counter across resets
            // and power loss.
            Card card = new Card();
            for (int dad = in.read(); dad >= 0; dad = in.read()) {
                in.readByte(); // sad
                byte[] cmd = new byte[in.readUnsignedShort()];
                in.readFully(cmd);
                byte[] rsp = 1 == dad ? card.terminal(cmd) : card.process(cmd);
                out.writeShort(rsp.length);
                out.write(rsp);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("EmulatedCyberJack: " + e);
        }
    }

    private static byte[] response(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        b.write(value.length);
        b.write(value, 0, value.length);
        return b.toByteArray();
    }

    /** The HBA in the reader, with its state since the last reset. */
    private class Card {
        private final Map<Integer, byte[]> masterFiles = new HashMap<>(), esignFiles = new HashMap<>();
        private final Map<Integer, Integer> esignSfi = new HashMap<>();
        private final Map<Integer, Integer> keyOfOperation = new HashMap<>();
        private boolean esign, verified;
        private byte[] currentFile;
        private int retries = 3;

        Card() {
            // Every emulated card reports this one fixed ICCSN. Each real card carries its own
            // serial number.
            masterFiles.put(0x2F02, tlv(0x5A, Hex.toBytes("80276001010000123456"))); // EF.GDO with the ICCSN
            // All three eSign certificate files hold the same certificate. privateKeyOperation
            // also signs and decrypts with a single key, whichever of the references 0x82 to 0x84
            // the MANAGE SECURITY ENVIRONMENT set. A real HBA holds a separate key and certificate
            // for authentication, encryption and signature.
            esignFiles.put(0xC500, certificate); // authentication
            esignFiles.put(0xC200, certificate); // encryption
            esignFiles.put(0xC000, certificate); // signature
            esignSfi.put(0x01, 0xC500);
            esignSfi.put(0x02, 0xC200);
            esignSfi.put(0x10, 0xC000);
        }

        /** CT-BCS commands to the reader. */
        byte[] terminal(byte[] c) {
            int ins = c[1] & 0xFF, p2 = c[3] & 0xFF;
            if (0x13 == ins && 0x46 == p2) { // GET STATUS: manufacturer
                return response(tlv(0x46, MANUFACTURER), 0x9000);
            } else if (0x13 == ins && 0x81 == p2) { // GET STATUS: functional units (slot, display, keypad)
                return response(tlv(0x81, new byte[] { 0x01, 0x40, 0x50 }), 0x9000);
            } else if (0x13 == ins && 0x80 == p2) { // GET STATUS: card present and powered
                return response(tlv(0x80, new byte[] { 0x05 }), 0x9000);
            } else if (0x12 == ins) { // REQUEST ICC: reset the card
                esign = verified = false;
                currentFile = null;
                keyOfOperation.clear();
                return response(ATR, 0x9001);
            } else if (0x18 == ins) { // PERFORM VERIFICATION: the PIN is typed on the keypad
                // Here the configured PIN is written into the VERIFY block at once, with nobody
                // typing. A real cyberJack prompts on its display and waits for the PIN to be
                // entered on its keypad before it sends the VERIFY to the card.
                int control = c[7] & 0xFF, position = c[8] & 0xFF;
                byte[] verify = Arrays.copyOfRange(c, 9, 7 + (c[6] & 0xFF));
                int at = 4 + position;
                if (2 == (control & 0x03)) {
                    verify[at] = (byte) (0x20 | pin.length);
                    for (int i = 0; i < pin.length; i++) {
                        int shift = 0 == i % 2 ? 4 : 0;
                        int b = at + 1 + i / 2;
                        verify[b] = (byte) ((verify[b] & ~(0x0F << shift)) | ((pin[i] - '0') << shift));
                    }
                } else {
                    System.arraycopy(pin, 0, verify, at, pin.length);
                }
                return process(verify);
            }
            return response(new byte[0], 0x6D00);
        }

        /** APDUs to the card. */
        byte[] process(byte[] apdu) {
            int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
            byte[] data = new byte[0];
            int le = -1;
            if (5 == apdu.length) {
                le = 0 == apdu[4] ? 256 : apdu[4] & 0xFF;
            } else if (apdu.length > 5 && 0 != apdu[4]) {
                int lc = apdu[4] & 0xFF;
                data = Arrays.copyOfRange(apdu, 5, 5 + lc);
                if (apdu.length > 5 + lc) {
                    le = 0 == apdu[5 + lc] ? 256 : apdu[5 + lc] & 0xFF;
                }
            } else if (7 == apdu.length) {
                le = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                le = 0 == le ? 65536 : le;
            } else if (apdu.length > 7) {
                int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                data = Arrays.copyOfRange(apdu, 7, 7 + lc);
                if (apdu.length > 7 + lc) {
                    le = ((apdu[7 + lc] & 0xFF) << 8) | (apdu[8 + lc] & 0xFF);
                    le = 0 == le ? 65536 : le;
                }
            }
            if (0x00 != cla && !(0x80 == cla && 0x20 == ins)) {
                return response(new byte[0], 0x6E00);
            }
            try {
                switch (ins) {
                case 0xA4:
                    return select(p1, p2, data);
                case 0xB0:
                    return readBinary(p1, p2, le);
                case 0x20:
                    return verify(data);
                case 0x22:
                    keyOfOperation.put(p2, findKeyReference(data));
                    return response(new byte[0], 0x9000);
                case 0x88:
                    return privateKeyOperation(0xA4, data, false);
                case 0x2A:
                    if (0x9E == p1 && 0x9A == p2) {
                        return privateKeyOperation(0xB6, data, false);
                    } else if (0x80 == p1 && 0x86 == p2) {
                        return privateKeyOperation(0xB8, Arrays.copyOfRange(data, 1, data.length), true);
                    }
                    return response(new byte[0], 0x6A86);
                case 0x84:
                    byte[] challenge = new byte[le];
                    random.nextBytes(challenge);
                    return response(challenge, 0x9000);
                default:
                    return response(new byte[0], 0x6D00);
                }
            } catch (Exception e) {
                return response(new byte[0], 0x6F00);
            }
        }

        private byte[] select(int p1, int p2, byte[] data) {
            if (4 == p1) {
                if (0 == data.length) {
                    esign = false;
                    return response(tlv(0x62, concat(tlv(0x82, new byte[] { 0x38 }), tlv(0x84, ROOT_AID))), 0x9000);
                }
                if (!Arrays.equals(ESIGN_AID, data)) {
                    return response(new byte[0], 0x6A82);
                }
                esign = true;
                return response(new byte[0], 0x9000);
            }
            int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (0x3F00 == fid) {
                esign = false;
                return response(new byte[0], 0x9000);
            }
            byte[] file = (esign ? esignFiles : masterFiles).get(fid);
            if (null == file) {
                return response(new byte[0], 0x6A82);
            }
            currentFile = file;
            if (0x0C == p2) {
                return response(new byte[0], 0x9000);
            }
            byte[] size = { (byte) (file.length >> 8), (byte) file.length };
            return response(tlv(0x62, concat(tlv(0x80, size), tlv(0x82, new byte[] { 0x01 }), tlv(0x83, data))), 0x9000);
        }

        private byte[] readBinary(int p1, int p2, int le) {
            int offset = ((p1 & 0x7F) << 8) | p2;
            if (0 != (p1 & 0x80)) {
                Integer fid = esign ? esignSfi.get(p1 & 0x1F) : null;
                if (null == fid) {
                    return response(new byte[0], 0x6A82);
                }
                currentFile = esignFiles.get(fid);
                offset = p2;
            }
            if (null == currentFile) {
                return response(new byte[0], 0x6986);
            }
            if (offset > currentFile.length) {
                return response(new byte[0], 0x6B00);
            }
            return response(Arrays.copyOfRange(currentFile, offset, Math.min(currentFile.length, offset + le)), 0x9000);
        }

        private byte[] verify(byte[] block) {
            if (0 == retries) {
                return response(new byte[0], 0x6983);
            }
            if (0 == block.length) {
                return response(new byte[0], verified ? 0x9000 : 0x63C0 | retries);
            }
            int length = block[0] & 0x0F;
            byte[] entered = new byte[length];
            for (int i = 0; i < length; i++) {
                entered[i] = (byte) ('0' + ((block[1 + i / 2] >> (0 == i % 2 ? 4 : 0)) & 0x0F));
            }
            verified = (block[0] & 0xF0) == 0x20 && Arrays.equals(pin, entered);
            retries = verified ? 3 : retries - 1;
            return response(new byte[0], verified ? 0x9000 : 0 == retries ? 0x6983 : 0x63C0 | retries);
        }

        private int findKeyReference(byte[] data) {
            for (int i = 0; i + 2 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
                if ((byte) 0x84 == data[i]) {
                    return data[i + 2] & 0xFF;
                }
            }
            return -1;
        }

        /** Signs (PKCS#1 v1.5 over the data as given) or decrypts with the key, once the PIN is verified. */
        private byte[] privateKeyOperation(int operation, byte[] data, boolean decrypt) throws Exception {
            Integer keyReference = keyOfOperation.get(operation);
            if (null == keyReference || keyReference < 0x82 || keyReference > 0x84) {
                return response(new byte[0], 0x6A88);
            }
            if (!esign || !verified) {
                return response(new byte[0], 0x6982);
            }
            if (decrypt) {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, key);
                return response(c.doFinal(data), 0x9000);
            }
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(key);
            s.update(data);
            return response(s.sign(), 0x9000);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    /** Serves until killed: PORT KEYSTORE.p12 PASSWORD PIN. */
    public static void main(String[] args) throws Exception {
        EmulatedCyberJack reader = new EmulatedCyberJack(Integer.parseInt(args[0]), new File(args[1]), args[2].toCharArray(), args[3]);
        System.out.println("cyberJack IPC stand-in on 127.0.0.1:" + reader.getPort());
        reader.run();
    }
}
