package seltato;

/**
 * A host name and port, e.g. the key of a cached TLS session or the address of a proxy.
 */
public class CallbackHandler {

    private final String host;

    private final int port;

    /**
     * @param host the host name or address
     * @param port the port
     */
    public CallbackHandler(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return the host name or address
     */
    public String getHost() {
        return this.host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return this.port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CallbackHandler && this.port == ((CallbackHandler)o).port
                && this.host.equalsIgnoreCase(((CallbackHandler)o).host);
    }

    @Override
    public int hashCode() {
        return this.host.toLowerCase().hashCode() * 31 + this.port;
    }

    @Override
    public String toString() {
        return this.host + ":" + this.port;
    }
}
