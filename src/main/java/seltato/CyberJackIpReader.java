/*
 * Passes CT-API calls to a cyberJack reader through an IPC client that the constructor builds from
 * the activation data and a log listener. init opens the given terminal number, data sends one
 * command and copies the reply into the caller's buffer, and close ends the client. Each of these
 * turns any client exception into a logged IOException.
 */
package seltato;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rsct.cjipc.CyberJackIpClient;
import rsct.cjipc.DataForReader;
import rsct.cjipc.ICyberJackLogListener;

import welroren.smartcard.ctapi.CtApi;

/**
 * CT-API connector that passes the calls to a cyberJack reader through the cyberJack IPC client.
 */
public class CyberJackIpReader extends CtApi {
    private CyberJackIpClient client;

    public CyberJackIpReader(String activationData) throws IOException, ParserConfigurationException, SAXException {
        client = new CyberJackIpClient(activationData, new LogListener());
        client.setTimeOut(2 * 60 * 1000);
    }

    @Override
    public int init(int ctnr, int ptnr) throws IOException {
        try {
            client.init(ctnr);
        } catch (Exception e) {
            Logger.logThrowable(e);
            throw new IOException("cyberJack IPC init failed: " + e);
        }
        return 0;
    }

    @Override
    public int data(int ctnr, byte dad, byte sad, int len, byte[] cmd, int rspOffset, byte[] rsp)
            throws IOException {
        DataForReader dfr = new DataForReader();
        dfr.command = cmd;
        dfr.dad = dad;
        dfr.sad = sad;
        try {
            client.data(dfr);
        } catch (Exception e) {
            Logger.logThrowable(e);
            throw new IOException("cyberJack IPC data failed: " + e);
        }
        // Response bytes go to rsp starting at index 0, and their count is returned; a 2-byte
        // reply returns 2.
        if (null == dfr.response)
            throw new IOException("cyberJack IPC data returned a null response.");
        int len2 = dfr.response.length;
        // A reply longer than rsp fails instead of being cut short, so the caller never gets a
        // partial response.
        if (len2 > rsp.length)
            throw new IOException("cyberJack IPC data returned a response of " + len2 + "bytes, but the buffer only has " + rsp.length + " bytes.");
        System.arraycopy(dfr.response, 0, rsp, 0, len2);
        return len2;
    }

    @Override
    public int close(int ctnr) throws IOException {
        try {
            client.close();
        } catch (Exception e) {
            Logger.logThrowable(e);
            throw new IOException("cyberJack IPC close failed: " + e);
        }
        return 0;
    }

    class LogListener implements ICyberJackLogListener {
        @Override
        public void writeLogMessage(String message) {
            // Each log line from the client gets a "cyberjackIP: " prefix before it reaches the
            // program's Logger.
            Logger.log("cyberjackIP: " + message, 60);
        }
    }

}
