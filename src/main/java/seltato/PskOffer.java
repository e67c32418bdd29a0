package seltato;

/**
 * A pre-shared key offered in a TLS 1.3 client hello: the ticket and its binder.
 */
class PskOffer {

    private final byte[] ticket;

    private final byte[] binder;

    /**
     * @param ticket the ticket identity
     * @param binder the binder value proving the key
     */
    public PskOffer(byte[] ticket, byte[] binder) {
        this.ticket = ticket;
        this.binder = binder;
    }

}
