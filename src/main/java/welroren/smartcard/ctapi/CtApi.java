package welroren.smartcard.ctapi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import seltato.CallerCertificateCheck;

public class CtApi {
    /**
     * Value returned by the native initLib; every native call gets it to select the loaded
     * library.
     */
    private int libParamIndex;
    /**
     * Holds one instance per library name, so each library is initialized once until
     * unloadAllLibs().
     */
    private static Map ctApiMap = Collections.synchronizedMap(new HashMap());

    /**
     * Only needed by classes derived from CtApi
     */
    protected CtApi() {
        // Constructed only for the effect of its constructor; the instance is discarded.
        new CallerCertificateCheck();
    }

    /**
     * Initializes the card terminal connection through the loaded library.
     *
     * @param ctn the card terminal number
     * @param pn  the port number
     * @return the status returned by the library
     */
    public int init(int ctn, int pn) throws IOException {
        return init(libParamIndex, ctn, pn);
    }

    private native int initLib(String filename);

    private native int init(int lParamIndex, int ctn, int pn);

    /**
     * Exchanges data with the card terminal or the smart card through the loaded library.
     *
     * @param ctn the card terminal number
     * @param dad the destination address
     * @param sad the source address
     * @param lng the length value passed to the library
     * @param cmd the command
     * @param lenCmd the command length
     * @param rsp the response buffer
     * @return the status returned by the library
     * @throws java.io.IOException
     */
    public int data(int ctn, byte dad, byte sad, int lng, byte[] cmd, int lenCmd, byte rsp[]) throws IOException {
        return data(libParamIndex, ctn, dad, sad, lng, cmd, lenCmd, rsp);
    }

    private native int data(int lParamIndex, int ctn, byte dad, byte sad, int lng, byte[] cmd, int lenCmd, byte[] rsp) throws IOException;

    /**
     * Closes the card terminal connection through the loaded library.
     *
     * @param ctn the card terminal number
     * @return the status returned by the library
     */
    private native int close(int lParamIndex, int ctn) throws IOException;

    public int close(int ctn) throws IOException {
        return close(libParamIndex, ctn);
    }

    private native void unloadLib(int lParamIndex);

    private void unloadLib() {
        unloadLib(libParamIndex);
    }

    public static void unloadAllLibs() {
        new CallerCertificateCheck();
        Set ctApiSet = ctApiMap.entrySet();
        Iterator iter = ctApiSet.iterator();
        while (iter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iter.next();
            CtApi ctApi = (CtApi) mapEntry.getValue();
            ctApi.unloadLib();
            // Removing the entry makes a later createCtApi with the same name load the library
            // again.
            iter.remove();
        }
    }

    public static CtApi createCtApi(String libraryName) {
        new CallerCertificateCheck();
        // Repeated calls with the same name return the same instance.
        CtApi lib = (CtApi) ctApiMap.get(libraryName);

        if (null == lib) {
            lib = new CtApi(libraryName);
            ctApiMap.put(libraryName, lib);
        }

        return lib;
    }

    private CtApi(String libraryName) {
        libParamIndex = initLib(libraryName);
    }
}
