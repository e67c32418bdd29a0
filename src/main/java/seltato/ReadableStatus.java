package seltato;

/**
 * Query whether a sign unit is readable.
 * 
 */
public interface ReadableStatus
    extends StatusMarker
{

    /**
     * @return true if readable.
     * @throws StatusWordException if the card returns an error status word.
     * @throws SecException if a technical problem occurs.
     */
    public abstract boolean isReadable()
    throws StatusWordException, SecException;

} // interface ReadableStatus
