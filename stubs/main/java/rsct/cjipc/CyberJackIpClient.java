/*
 * Stand-in for the Reiner SCT cyberJack IPC client library (rsct.cjipc, a vendor jar that is
 * not available here). Compiled alongside the main code, left out of SecAuthenticator.jar.
 * It reaches the cyberJack over TCP: the activation data is XML naming the host and port of
 * the reader's IPC service, <cjipc host="127.0.0.1" port="..."/>. Each exchange sends
 * dad, sad, a two-byte length and the command, and reads a two-byte length and the response.
 */
package rsct.cjipc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Client of the cyberJack IPC service: CT-API calls to a remote cyberJack reader. */
public class CyberJackIpClient {
    private final String host;
    private final int port;
    private final ICyberJackLogListener log;
    private int timeout = 30000;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /**
     * @param activationData XML naming the IPC service: {@code <cjipc host="..." port="..."/>}.
     * @param log receives the log messages.
     */
    public CyberJackIpClient(String activationData, ICyberJackLogListener log)
            throws IOException, ParserConfigurationException, SAXException {
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(activationData.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        host = e.getAttribute("host");
        try {
            port = Integer.parseInt(e.getAttribute("port"));
        } catch (NumberFormatException x) {
            throw new IOException("No port in the cyberJack IPC activation data.");
        }
        this.log = log;
    }

    /** @param millis timeout of connecting and of each exchange. */
    public void setTimeOut(int millis) {
        timeout = millis;
    }

    /**
     * Opens the connection to the reader (CT_init).
     * @param ctn card terminal number.
     */
    public synchronized void init(int ctn) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        log.writeLogMessage("connected to " + host + ":" + port + " as terminal " + ctn);
    }

    /** Exchanges one command with the terminal or the card (CT_data); sets the response. */
    public synchronized void data(DataForReader d) throws IOException {
        if (null == socket) {
            throw new IOException("cyberJack IPC not initialised.");
        }
        out.writeByte(d.dad);
        out.writeByte(d.sad);
        out.writeShort(d.command.length);
        out.write(d.command);
        out.flush();
        byte[] response = new byte[in.readUnsignedShort()];
        in.readFully(response);
        d.response = response;
    }

    /** Closes the connection (CT_close). */
    public synchronized void close() throws IOException {
        if (null != socket) {
            socket.close();
            socket = null;
            log.writeLogMessage("closed");
        }
    }
}
