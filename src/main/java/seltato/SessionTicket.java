package seltato;

/**
 * A TLS 1.3 session ticket issued by the server side, with the time it was cached.
 */
public class SessionTicket {

    private final byte[] id;

    private final long timestamp;

    /**
     * Creates a ticket cached now.
     * @param id the ticket's identity
     */
    public SessionTicket(byte[] id) {
        this.id = id;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * @return the ticket's identity
     */
    public byte[] getId() {
        return this.id;
    }

    /**
     * @return the time the ticket was cached, in milliseconds
     */
    public long getTimestamp() {
        return this.timestamp;
    }
}
