package seltato;

import java.text.ParseException;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 (RFC 2268) with the effective key length that an RC2 parameter version names.
 */
public class Rc2Cipher extends BlockCipher {

    private final int effectiveBits;

    /**
     * @param parameterVersion the rc2ParameterVersion of RFC 8018: 160, 120, 58 for 40, 64, 128
     *        bits, or the bit count itself from 256 on
     * @throws ParseException for another or a missing version
     */
    public Rc2Cipher(Integer parameterVersion) throws ParseException {
        super("RC2", 8);
        int v = null == parameterVersion ? 0 : parameterVersion.intValue();
        if (v == 160) {
            effectiveBits = 40;
        } else if (v == 120) {
            effectiveBits = 64;
        } else if (v == 58) {
            effectiveBits = 128;
        } else if (v >= 256) {
            effectiveBits = v;
        } else {
            throw new ParseException("Unsupported RC2 parameter version " + parameterVersion, 0);
        }
    }

    /**
     * @return the key length in bytes
     */
    public int getKeyLength() {
        return effectiveBits / 8;
    }

    @Override
    public void setKey(byte[] key) {
        setKey(key, new RC2ParameterSpec(effectiveBits));
    }
}
