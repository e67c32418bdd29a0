package seltato;

/** Processes a byte array and returns the resulting bytes. */
public interface ByteProcessor
{
    byte[] process(final byte[] bytes);
} /* interface ByteProcessor */
