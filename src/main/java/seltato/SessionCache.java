package seltato;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains the TLS session ids and session tickets together with their cache entry timestamps.
 */
public abstract class SessionCache extends TlsEnvelope implements Runnable {

    /**
     * Mapping from session ticket ID (raw bytes wrapped in ByteArrayKey) to session ticket
     */
    private HashMap<ByteArrayKey, SessionTicket> sessionTickets;

    /**
     * Mapping from session ID (raw bytes wrapped in ByteArrayKey) to cipher suite, certificate chain,
     * and last access time
     */
    private Hashtable<ByteArrayKey, Object[]> sessionIds;

    private long sessionTimeout;

    /**
     * Creates an empty cache.
     * @param random the random source of the connections
     * @param sessionTimeoutSecs the time in seconds after its last access that an entry is removed
     */
    public SessionCache(RandomSource random, long sessionTimeoutSecs) {
        super(random);
        this.sessionTimeout = sessionTimeoutSecs * 1000;
        this.sessionTickets = new HashMap<ByteArrayKey, SessionTicket>();
        this.sessionIds = new Hashtable<ByteArrayKey, Object[]>();
    }

    /**
     * Stores information for TLS session resumption.
     * @param sessionId the session ID
     * @param cipherSuite the negotiated cipher suite
     * @param chain is the certificate chain
     */
    public void addSessionId(byte[] sessionId, CipherSuite cipherSuite,
                             X509CertImpl[] chain) {
        if (null != sessionId) {
            Object value[] = new Object[3];
            value[0] = cipherSuite;
            value[1] = chain;
            value[2] = System.currentTimeMillis();

            synchronized(sessionIds) {
                this.sessionIds.put(new ByteArrayKey(sessionId), value);
            }
            Logger.logFiner("Added TLS sessionId to the cache: " + Hex.toHex(sessionId));
        }
    }

    public Object[] getSessionEntry(byte[] sessionId) throws TlsException {
        Object[] result = null;
        synchronized(sessionIds) {
            result = sessionIds.get(new ByteArrayKey(sessionId));
        }
        if (null != result) {
            result[2] = System.currentTimeMillis();
        }
        return result;
    }

    public void addSessionTicket(SessionTicket ticket) {
        synchronized (sessionIds) {
            this.sessionTickets.put(new ByteArrayKey(ticket.getId()), ticket);
        }
        Logger.logFiner("Added TLS session ticket with ID " + Hex.toHex(ticket.getId()) +
                " to the cache.");
    }

    public SessionTicket removeSessionTicket(byte[] ticketId) {
        SessionTicket result;
        synchronized (sessionIds) {
            result = this.sessionTickets.remove(new ByteArrayKey(ticketId));
        }
        return result;
    }

    /**
     * Gets the payload decoder for the host name given.
     * @param hostName the host name
     * @return the payload decoder for the host name
     * @throws seltato.TlsException if the crypto context cannot be created
     */
    public abstract PayloadDecoder getContext(String hostName) throws TlsException;

    /**
     * Selects the application layer protocol for the server, using the protocol list
     * sent by the client.
     * @param clientNPNlist is a list of protocol names, for example ["http/1.1", "spdy/2"]
     * @param hostname the requested host name
     * @return the selected protocol
     */
    public abstract byte[] selectProtocol(byte[][] clientNPNlist, String hostname);

    /**
     * Removes TLS session IDs and session tickets from the cache whose last access is older than the
     * session timeout, checking every 10 seconds.
     */
    @Override
    public void run() {
        while (true) {
            int count = 0;
            Map.Entry<ByteArrayKey, SessionTicket> ticketMap;
            SessionTicket ticket;
            synchronized(sessionIds) {
                long currentTimestamp = System.currentTimeMillis();
                Enumeration<ByteArrayKey> keys = this.sessionIds.keys();
                while (keys.hasMoreElements()) {
                    count++;
                    ByteArrayKey key = keys.nextElement();
                    Object[] value = sessionIds.get(key);
                    if (null != value) {
                        long timestamp = (Long) value[2];
                        if (currentTimestamp - timestamp > this.sessionTimeout) {
                            Logger.logFine("Removing TLS session ID from cache " + Hex.toHex(key.getBytes()));
                            this.sessionIds.remove(key);
                        }
                    }
                }
                Iterator<Map.Entry<ByteArrayKey, SessionTicket>> it = this.sessionTickets.entrySet().iterator();
                while (it.hasNext()) {
                    ticketMap = it.next();
                    ticket = ticketMap.getValue();
                    if (currentTimestamp - ticket.getTimestamp() > this.sessionTimeout) {
                        Logger.logFine("Removing TLS session ticket from cache " + Hex.toHex(ticket.getId()));
                        it.remove();
                    }
                }
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Logger.logFine("TLS session clean-up thread interrupted: " + e.getMessage());
            }
        }
    }
}
