package welroren.smartcard.pkcs11;

import java.io.IOException;

/**
 * Java side of the maker's PKCS#11 bridge (secpkcs11.dll, loaded beforehand with System.load):
 * one PKCS#11 module, its slots, sessions and keys. The bridge keeps the module in moduleHandle.
 */
public class Pkcs11 {
    private long moduleHandle;

    /**
     * Loads and initializes a PKCS#11 module (C_Initialize).
     *
     * @param libraryName file name or path of the module, e.g. "eTPKCS11.dll".
     * @throws IOException if the module cannot be loaded or initialized.
     */
    public Pkcs11(String libraryName) throws IOException {
        moduleHandle = initModule(libraryName);
    }

    private native long initModule(String libraryName) throws IOException;

    /** @return the slots (C_GetSlotList), only those with a token if tokenPresent. */
    public native long[] cGetSlotList(boolean tokenPresent) throws IOException;

    /** @return the label of the token in the slot (C_GetTokenInfo). */
    public native String getTokenLabel(long slot) throws IOException;

    /** @return true if a token is in the slot (C_GetSlotInfo). */
    public native boolean tokenPresent(long slot) throws IOException;

    /** Releases the module (C_Finalize). */
    public native void cFinalize() throws IOException;

    /** @return the description of the slot's reader (C_GetSlotInfo). */
    public native String getReaderInfo(long slot) throws IOException;

    /** @return the minimum PIN length of the token (C_GetTokenInfo). */
    public native int cGetTokenMinPinLength(long slot) throws IOException;

    /** @return the maximum PIN length of the token (C_GetTokenInfo). */
    public native int cGetTokenMaxPinLength(long slot) throws IOException;

    /** @return a new session with the token in the slot (C_OpenSession). */
    public native long cOpenSession(long slot) throws IOException;

    /** Closes a session (C_CloseSession). */
    public native void cCloseSession(long session) throws IOException;

    /**
     * Logs the user in (C_Login); the message of a failure holds "rv=0x" and the PKCS#11 return value.
     *
     * @param pin the PIN, null to enter it on the reader's PIN pad.
     */
    public native void cLogin(long session, byte[] pin) throws IOException;

    /** @return the encoded certificates on the token. */
    public native byte[][] getCert(long session) throws IOException;

    /** @return the signature (C_Sign, CKM_RSA_PKCS) of the data with the private key of the given index. */
    public native byte[] sign(long session, byte[] data, int keyIndex) throws IOException;

    /** @return the data decrypted (C_Decrypt, CKM_RSA_PKCS) with the private key of the given index. */
    public native byte[] decrypt(long session, byte[] data, int keyIndex) throws IOException;

    /** Fills the array with random bytes of the token (C_GenerateRandom). */
    public native void genRandom(long session, byte[] random) throws IOException;

    /** @return true if the PIN is entered on the reader (CKF_PROTECTED_AUTHENTICATION_PATH). */
    public native boolean isSecurePin(long slot) throws IOException;

    /** @return manufacturer and description of the module (C_GetInfo). */
    public native String cGetInfo() throws IOException;
}
