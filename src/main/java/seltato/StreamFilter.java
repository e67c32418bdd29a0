/*
 * Base for stream decoding filters. Each filter records the parameter classes it accepts,
 * matchesAny tests an object against them, and subclasses implement openStream to wrap the input
 * stream.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;

abstract class StreamFilter
{

private final Class<?>[] allowedTypes;
private static final byte[] EMPTY_BYTES = new byte[0];


protected StreamFilter (Class<?>... types)
{
	allowedTypes = types;
}


final boolean matchesAny (Object dictOrArray)
{
	for (Class<?> type : allowedTypes)
	{
		if (type.isInstance (dictOrArray)) 
		{ 
			return true; 
		}
	}
	return false;
}


Object decodeFrom (CoderInfo coderInfo, InputStream in) throws java.io.IOException
{
	// Returns null unless overridden.
	return null;
}


abstract InputStream openStream (String secName, InputStream in, long inputSize, CoderInfo coderInfo, byte[] data, int off) throws IOException;

}
