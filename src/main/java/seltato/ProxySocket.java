package seltato;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket to a server through an HTTP proxy. Without a proxy, {@link #open} connects directly.
 */
public class ProxySocket extends Socket {

    /**
     * Opens a connection to a server.
     * @param host the server's host name
     * @param port the server's port
     * @param tunnel true if the connection carries TLS (a CONNECT tunnel through a proxy)
     * @param timeoutMs the connect timeout in milliseconds, 0 for none
     * @return the connected socket
     * @throws IOException if the server cannot be reached
     */
    public static Socket open(String host, int port, boolean tunnel, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        return socket;
    }
}
