package seltato;

import java.util.Arrays;

/**
 * Hash key of a CA certificate: a name together with a key identifier or serial number,
 * or the name alone.
 */
public class IssuerKey
    {
    private final X500Name name;

    private final byte[] id;

    /**
     * @param name the subject or issuer name
     * @param id a key identifier or the bytes of a serial number, or null
     */
    public IssuerKey(X500Name name, byte[] id)
        {
        this.name = name;
        this.id = id;
        }

    @Override
    public boolean equals(Object o)
        {
        if (!(o instanceof IssuerKey))
            return false;
        IssuerKey other = (IssuerKey)o;
        // Equal only with equal names and ids compared by content; a null name matches only a null
        // name, and a null id only a null id.
        return (null == name ? null == other.name : name.equals(other.name)) && Arrays.equals(id, other.id);
        }

    @Override
    public int hashCode()
        {
        return (null == name ? 0 : name.hashCode()) * 31 + Arrays.hashCode(id);
        }
    }
