package seltato;

/**
 * Classes implementing this interface decode arrays of bytes into a
 * {@link ValidityWindow}.
 *
 */
public
interface RevocationSource
    {
    /** Decode the given bytes. */
    public
    ValidityWindow lookupValidity(final byte[] encodedBytes);
    }
