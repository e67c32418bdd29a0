/*
 * Loads a PKCS#11 native library, picks its signature slot and optional authentication slot, and
 * forwards session, login, certificate, signing, decryption and random requests to it, turning
 * library exceptions into SecException. open tries the vendor libraries in a fixed order, guided
 * by the preferred reader name and by TerminalCapabilities flags that mark each library once it
 * has been tried, and returns the first reader whose constructor finds a signature slot. The
 * library sits in one static field shared by all instances, so each open replaces it and close
 * finalizes it for all of them. APDU transmission is not supported.
 */
package seltato;

import java.io.IOException;

import welroren.smartcard.pkcs11.Pkcs11;
import welroren.windows.WinTools;

/**
 * A CardReader using a PKCS#11 library.
 */
public class Pkcs11Reader extends CardReader {
    /**
     * Set by open just before each constructor call; every instance method reads this shared
     * field.
     */
    private static Pkcs11 pkcs11Library;
    /**
     * Both slots stay -1 when no token label matches; the constructor rejects a missing signature
     * slot, while a missing authentication slot is allowed.
     */
    private long signatureSlot = -1;
    private long authSlot = -1;
    /**
     * Identifies the PKCS#11 library that was loaded when {@link #open} was called.
     */
    private long readerType;

    /**
     * Each pass of the loop tries at most one library; the capabilities object records the ones
     * already tried, so later passes move on to the next one.
     */
    public static Pkcs11Reader open(String preferredName, boolean waitForCard, TerminalCapabilities capabilities, CardFilter progress, String libraryName,
            WinTools winTools) throws SecException {
        // A null name becomes empty, so the name checks below never match it and the missing
        // reader report is skipped.
        if (null == preferredName)
            preferredName = new String();

        // Marks PKCS#11 in the capabilities before failing, as the load failure below does too.
        if (null == libraryName) {
            capabilities.enablePkcs11();
            throw new SecException("PKCS#11 will not be tried, since no library name was set.");
        }

        try {
            Logger.logInfo("Load lib: " + libraryName);
            // System.load needs an absolute path and loads this library before any vendor DLL is
            // tried.
            System.load(libraryName);
        } catch (UnsatisfiedLinkError e) {
            capabilities.enablePkcs11();
            throw new SecException("Cannot load " + libraryName + ": " + e.toString());
        }
        // The JVM's data model property picks the 64-bit Charismathics DLL; when the property is
        // absent the 32-bit name is used.
        String arch = System.getProperty("sun.arch.data.model");
        boolean arch64bit = false;
        if (null != arch)
            arch64bit = arch.equals("64");
        Logger.logInfo("PKCS#11 will try " + capabilities.describeMissingPkcs11());
        Logger.logInfo("PKCS#11 " + (arch64bit ? 64 : 32) + " bit");

        // With complete capabilities every library is tried in order; otherwise only those whose
        // vendor name occurs in the preferred name are tried at first.
        boolean unknownReader = capabilities.isComplete();
        // The loop ends when all six libraries are marked, even if waitForCard is set.
        while (!capabilities.isPkcs11Exhausted()) {
            try {
                // The library is marked as tried before loading, so a load or slot failure still
                // moves the next pass on to the next library.
                if (!capabilities.isPkcs11Aladdin() && (preferredName.toLowerCase().indexOf("aladdin") >= 0 || unknownReader)) {
                    capabilities.enablePkcs11Aladdin();
                    Logger.logInfo("load eTPKCS11.dll");
                    if (null != progress)
                        progress.reportProgress(0, "PKCS#11  Aladdin eToken");
                    pkcs11Library = new Pkcs11("eTPKCS11.dll");
                    // Each vendor gets its own constant readerType, which getName maps back to a
                    // vendor name.
                    Pkcs11Reader r = new Pkcs11Reader(18014398509481984L);
                    if (null != progress)
                        progress.reportProgress(1, "PKCS#11  Aladdin eToken");
                    return r;
                }
                if (!capabilities.isPkcs11SafeSign() && (preferredName.toLowerCase().indexOf("safesign") >= 0 || unknownReader)) {
                    capabilities.enablePkcs11SafeSign();
                    Logger.logInfo("load aetpkss1.dll");
                    if (null != progress)
                        progress.reportProgress(0, "PKCS#11  AET SafeSign");
                    pkcs11Library = new Pkcs11("aetpkss1.dll");
                    Pkcs11Reader r = new Pkcs11Reader(2251799813685248L);
                    if (null != progress)
                        progress.reportProgress(1, "PKCS#11  AET SafeSign");
                    return r;
                }
                if (!capabilities.isPkcs11ChrMath() && (preferredName.toLowerCase().indexOf("charismathics") >= 0 || unknownReader)) {
                    // For example, a 64-bit JVM loads cmP1164.dll.
                    String chrMathsLib = arch64bit ? "cmP1164.dll" : "cmP11.dll";
                    capabilities.enablePkcs11ChrMath();
                    Logger.logInfo("load " + chrMathsLib);
                    if (null != progress)
                        progress.reportProgress(0, "PKCS#11  Charismathics");
                    pkcs11Library = new Pkcs11(chrMathsLib);
                    Pkcs11Reader r = new Pkcs11Reader(9007199254740992L);
                    if (null != progress)
                        progress.reportProgress(1, "PKCS#11  Charismathics");
                    return r;
                }
                if (!capabilities.isPkcs11Other() && (preferredName.toLowerCase().indexOf("cryptovision") >= 0 || unknownReader)) {
                    String chrMathsLib = "cvP11.dll";
                    capabilities.enablePkcs11Other();
                    Logger.logInfo("load " + chrMathsLib);
                    if (null != progress)
                        progress.reportProgress(0, "PKCS#11  Cryptovision");
                    pkcs11Library = new Pkcs11(chrMathsLib);
                    Pkcs11Reader r = new Pkcs11Reader(4503599627370496L);
                    if (null != progress)
                        progress.reportProgress(1, "PKCS#11  Cryptovision");
                    return r;
                }
                if (!capabilities.isPkcs11Id2() && (preferredName.toLowerCase().indexOf("nexus") >= 0 || unknownReader)) {
                    capabilities.enablePkcs11Id2();
                    Logger.logInfo("load personal");
                    if (null != progress)
                        progress.reportProgress(0, "PKCS#11  Nexus");
                    // Falls back from the registry path to SmartP11 and then to id2cbox; if the
                    // last load throws, the outer catch handles it.
                    try {
                        String nexusLibPath = findNexusLibrary(winTools);
                        Logger.logInfo("load " + nexusLibPath);
                        pkcs11Library = new Pkcs11(nexusLibPath);
                    } catch (Exception e) {
                        Logger.logInfo("load SmartP11, due to: " + e.toString());
                        try {
                            pkcs11Library = new Pkcs11("SmartP11");
                        } catch (Exception ee) {
                            Logger.logInfo("load id2cbox, due to: " + ee.toString());
                            pkcs11Library = new Pkcs11("id2cbox");
                        }
                    }
                    Pkcs11Reader r = new Pkcs11Reader(562949953421312L);
                    if (null != progress)
                        progress.reportProgress(1, "PKCS#11  Nexus");
                    return r;
                }
                if (!capabilities.isPkcs11Zka() && (preferredName.toLowerCase().indexOf("zka") >= 0 || unknownReader)) {
                    capabilities.enablePkcs11Zka();
                    Logger.logInfo("load zka_pkcs11.dll");
                    if (null != progress)
                        progress.reportProgress(0, "PKCS#11  ZKA");
                    pkcs11Library = new Pkcs11("zka_pkcs11.dll");
                    Pkcs11Reader r = new Pkcs11Reader(1125899906842624L);
                    if (null != progress)
                        progress.reportProgress(1, "PKCS#11  ZKA");
                    return r;
                }

                // No preferred library matched on this pass, so from now on every untried library
                // is tried.
                unknownReader = true;
                if (!capabilities.isComplete() && preferredName.length() > 0 && null != progress)
                    progress.reportMissingReader(preferredName);
                // With waitForCard the next pass tries the remaining libraries, in order.
                if (waitForCard) {
                    continue;
                } else {
                    throw new SecException("The prefered reader was not found.");
                }
            } catch (Exception e) {
                // Any failure, whether loading, slot search or the missing reader branch above,
                // widens the search to all libraries for the next pass.
                unknownReader = true;
                Logger.logInfo("Reader preference " + preferredName + " was no success. " + e.toString());
                if (!capabilities.isComplete() && preferredName.length() > 0 && null != progress)
                    progress.reportMissingReader(preferredName);
                // Cancellation is checked only after a failure, between library attempts.
                if (isCancelled()) {
                    throw new SecException("pkcs11 search canceled");
                }
                if (!waitForCard) {
                    throw new SecException("The prefered reader was not found.");
                }
            }
        }

        // Reached when waitForCard is set and every library has been tried without a usable
        // reader.
        throw new SecException("No supported card reader found with any PKCS#11 library");
    }

    private Pkcs11Reader(long readerType) throws SecException, IOException {
        this.readerType = readerType;
        // The argument true asks the library for slots that have a token present.
        long slots[] = pkcs11Library.cGetSlotList(true);
        Logger.logInfo((slots == null ? "No" : "" + slots.length) + " PKCS#11 slots found.");
        for (int i = 0; i < slots.length; i++) {
            long slot = slots[i];
            String token = pkcs11Library.getTokenLabel(slot);
            Logger.logInfo("PKCS#11 token label: " + token);
            // A single slot is always the signature slot; otherwise the label decides. A later
            // matching slot replaces an earlier one, and slots with other labels are ignored.
            if (slots.length == 1 ||
                    0 <= token.indexOf("PIN.SIG") ||
                    0 <= token.indexOf("ZKA Signaturkarte") ||
                    0 <= token.indexOf("Siemens Corporate ID Card") ||
                    0 <= token.indexOf("TC Enterprise ID") ||
                    0 <= token.indexOf("VW PKI Card (Signature PIN)"))
                signatureSlot = slot;
            else if (0 <= token.indexOf("PIN.DEC") ||
                    0 <= token.indexOf("VW PKI Card (Card PIN)"))
                authSlot = slot;
        }
        // Throws out of the constructor, which open treats like a failed library and so moves on
        // to the next.
        if (0 > signatureSlot) {
            throw new SecException("PKCS#11 signature slot not found");
        }
        if (0 > authSlot) {
            Logger.logInfo("PKCS#11 authentication slot not found");
        }

    }

    @Override
    public boolean isReady() throws SecException {
        try {
            // Checks only the signature slot; the authentication slot is not tested.
            return pkcs11Library.tokenPresent(signatureSlot);
        } catch (Exception e) {
            throw new SecException("pkcs11.ci: " + e.toString());
        }
    }

    @Override
    public synchronized void close() {
        if (null != pkcs11Library) {
            try {
                // Finalizes the shared library, which ends its use for every instance.
                pkcs11Library.cFinalize();
            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

    @Override
    public String getName() {
        String libName = null;
        // A readerType not listed leaves libName null, and the concatenation then shows "null".
        if (readerType == 2251799813685248L)
            libName = "AET SafeSign ";
        else if (readerType == 9007199254740992L)
            libName = "Charismathics ";
        else if (readerType == 4503599627370496L)
            libName = "Cryptovision ";
        else if (readerType == 18014398509481984L)
            libName = "Aladdin eToken ";
        else if (readerType == 562949953421312L)
            libName = "Nexus ";
        else if (readerType == 1125899906842624L)
            libName = "ZKA ";
        // If the reader info cannot be read, the name falls back to the bare prefix.
        try {
            return "PKCS#11 " + libName + pkcs11Library.getReaderInfo(signatureSlot).trim();
        } catch (Exception e) {
            Logger.logInfo("pkcs11.gli: " + e.toString());
            return "PKCS#11 ";
        }
    }

    @Override
    public byte[] getCertificate() throws SecException {
        // Certificates are read per session with getCertificates instead.
        return null;
    }

    @Override
    public byte[] transmit(byte[] apdu) throws SecException {
        throw new SecException("There is no sendApdu function in PKCS#11");
    }

    public int getMinPinLength(long slot) throws SecException {
        try {
            // Each wrapper below forwards to the shared library and turns any exception into a
            // SecException whose text names the operation.
            return pkcs11Library.cGetTokenMinPinLength(slot);
        } catch (Exception e) {
            throw new SecException("PKCS#11 getMinPinLen: " + e.toString());
        }
    }

    public int getMaxPinLength(long slot) throws SecException {
        try {
            return pkcs11Library.cGetTokenMaxPinLength(slot);
        } catch (Exception e) {
            throw new SecException("PKCS#11 getMinPinLen: " + e.toString());
        }
    }

    public String getTokenLabel(long slot) throws SecException {
        try {
            return pkcs11Library.getTokenLabel(slot);
        } catch (Exception e) {
            throw new SecException("PKCS#11 getTokLab: " + e.toString());
        }
    }

    public long openSession(long slot) throws SecException {
        try {
            // Returns the library's session handle, which callers pass to login, sign, decrypt and
            // the other calls.
            return pkcs11Library.cOpenSession(slot);
        } catch (Exception e) {
            throw new SecException("PKCS#11 openSession: " + e.toString());
        }
    }

    public void closeSession(long session) throws SecException {
        try {
            pkcs11Library.cCloseSession(session);
        } catch (Exception e) {
            throw new SecException("PKCS#11 closeSession: " + e.toString());
        }
    }

    public void login(long session, byte[] pin) throws SecException {
        // The secure PIN check always uses the signature slot, even when the session belongs to
        // the authentication slot.
        boolean isSecPinRdr = isSecurePin();
        // A PIN must be given exactly when the reader has no secure PIN entry; a pinpad reader
        // needs null, and a mismatch throws before any login attempt.
        if (isSecPinRdr != (null == pin))
            throw new SecException("PKCS#11 reader secure PIN " + isSecPinRdr);
        try {
            pkcs11Library.cLogin(session, pin);
        } catch (Exception e) {
            String msg = e.getMessage();
            // Maps the return value code in the library's error text to a specific SecException
            // code when one is found.
            int u = msg.indexOf("rv=0x");
            if (0 <= u) {
                // The text after "rv=0x" is read as hex and its second lowest hex digit kept; for
                // example "rv=0xA0" gives 160 and so code 603 for a wrong PIN, while 0x50 gives 80
                // and so 602 for a cancel.
                switch (Integer.parseInt(msg.substring(u + 5), 16) & 0xF0) {
                case 80:
                    throw new SecException(602, "Canceled: " + msg);
                case 160:
                    throw new SecException(603, "Wrong PIN: " + msg);
                default:
                    break;
                }
            }
            // Other codes, or a message without "rv=0x", become a generic login error.
            throw new SecException("PKCS#11 login: " + e.toString());
        }
    }

    public byte[][] getCertificates(long session) throws SecException {
        try {
            // Returns the encoded certificates of the session; Pkcs11Card treats each array index
            // as a key index.
            return pkcs11Library.getCert(session);
        } catch (Exception e) {
            throw new SecException("PKCS#11 getCert: " + e.toString());
        }
    }

    /**
     * keyIndex picks which key on the token signs; Pkcs11Card tries several indices.
     */
    public byte[] sign(long session, byte[] data, int keyIndex) throws SecException {
        try {
            return pkcs11Library.sign(session, data, keyIndex);
        } catch (Exception e) {
            throw new SecException("PKCS#11 sign: " + e.toString());
        }
    }

    public byte[] decrypt(long session, byte[] data, int keyIndex) throws SecException {
        try {
            return pkcs11Library.decrypt(session, data, keyIndex);
        } catch (Exception e) {
            throw new SecException("PKCS#11 decr: " + e.toString());
        }
    }

    public void genRandom(long session, byte[] random) throws SecException {
        try {
            pkcs11Library.genRandom(session, random);
        } catch (Exception e) {
            throw new SecException("PKCS#11 genRandom: " + e.toString());
        }
    }

    public boolean isSecurePin() throws SecException {
        try {
            // Asks whether the signature slot has a protected PIN path, such as a pinpad.
            return pkcs11Library.isSecurePin(signatureSlot);
        } catch (Exception e) {
            throw new SecException("PKCS#11 isSecPin: " + e.toString());
        }
    }

    @Override
    public String getDescription() {
        try {
            // Returns the library's general info text, or null when the call fails.
            return pkcs11Library.cGetInfo();
        } catch (Exception e) {
            Logger.logInfo(e.toString());
            return null;
        }
    }

    /**
     * Callers open sessions on these slot numbers; getAuthSlot returns -1 when there is no
     * authentication slot.
     */
    public long getSignatureSlot() {
        return signatureSlot;
    }

    public long getAuthSlot() {
        return authSlot;
    }

    /**
     * Reads the path of the Nexus Personal library from the registry key of its CSP under HKEY_LOCAL_MACHINE.
     */
    private static String findNexusLibrary(WinTools winTools) throws SecException {
        String csp = "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\Personal CSP";
        // Without WinTools the registry cannot be read, and open then falls back to the SmartP11
        // library.
        if (null == winTools)
            throw new SecException("no winTools, can't look for Nexus personal.dll path");
        String nexusLibPath = null;
        // Stays 0 when opening the key fails, so the finally block closes only a key that was
        // opened.
        long hkey = 0;
        try {
            // Opens the CSP key with the given access flag and reads its "Image Path" value; a
            // failure in either call becomes a SecException.
            hkey = winTools.regOpenKeyEx(-2147483646L, csp, 1L);
            nexusLibPath = winTools.regQueryValueEx(hkey, "Image Path");
        } catch (Exception e) {
            throw new SecException("Cannot read Nexus CSP DLL name from registry key " + csp + ": " + e.toString());
        } finally {
            // A failed close is only logged, so it never hides the result or the exception of the
            // read.
            if (0 != hkey)
                try {
                    winTools.regCloseKey(hkey);
                } catch (Exception e) {
                    Logger.logInfo("Cannot close Nexus registry key " + csp + ": " + e.toString());
                }
        }
        // A key without the value yields null, which is rejected here instead of being passed on
        // as a library name.
        if (null == nexusLibPath)
            throw new SecException("Missing value \"ImplImagePath\" in Nexus registry key " + csp);
        return nexusLibPath;
    }

}
