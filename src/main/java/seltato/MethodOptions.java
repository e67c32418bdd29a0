package seltato;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;

/** Finds the coder of a 7z compression method. */
class MethodOptions
{
	/** @return the coder of the method, or null if there is none for it. */
	static StreamFilter forMethod(SevenZMethod method)
	{
		return SevenZMethod.LZMA == method ? new LzmaCoder() : null;
	}
}
