package seltato;

/**
 * Holds the owning pool and a cancel flag.
 * 
 */
class SearchState {

    private ObjectPool owner;
    private boolean canceled;
    private boolean exclusive;

    /**
     * @param owner the pool of sign requests.
     * @param exclusive true to let a sign unit wait for a request that another one holds.
     */
    SearchState(ObjectPool owner, boolean exclusive) {
        this.owner = owner;
        this.exclusive = exclusive;
    }

    /** @return true to let a sign unit wait for a request that another one holds. */
    protected boolean isExclusive() { return exclusive; }


    /** Get the owning pool. */
    protected ObjectPool getOwner() { return owner; }

    /** Set the cancel flag. */
    protected void cancel() { canceled = true; }
    
    /** Check the cancel flag. */
    protected boolean isCanceled() { return canceled; }
    
} // class SearchState
