package seltato;

/**
 * Holds the owning pool and a cancel flag.
 * 
 */
class SearchState {

    private ObjectPool owner;
    private boolean canceled;

    /** Get the owning pool. */
    protected ObjectPool getOwner() { return owner; }

    /** Set the cancel flag. */
    protected void cancel() { canceled = true; }
    
    /** Check the cancel flag. */
    protected boolean isCanceled() { return canceled; }
    
} // class SearchState
