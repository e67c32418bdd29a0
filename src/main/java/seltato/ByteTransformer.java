package seltato;

/**
 * Transforms byte strings into byte strings.
 * 
 */
public interface ByteTransformer
{

    /**
     * Transform a byte[] object.
     * @param bytes the input.
     * @param keyType the key type.
     * @return the transformed bytes.
     * @throws SecException on a transformation failure.
     */
    public abstract byte[] transform(byte[] bytes, byte keyType)
        throws SecException;

} // interface
