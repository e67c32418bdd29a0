/*
 * Holds TIFF writing settings; the constructor sets the inherited level and mode, then defaults to
 * big-endian byte order, version 1, no compression or alpha, and both IFD offsets unset at -1.
 */
package seltato;

import java.util.HashMap;

public class TiffParameters
	extends ParamHolder
{
	// raw structure holders
	private HashMap<Integer, DirectoryEntry> entries = new HashMap<Integer, DirectoryEntry>();
	// format basics
	private int byteOrder;
	private int fileVersion;
	private boolean compressed;
	private boolean hasAlpha;
	@SuppressWarnings("unused")
	private boolean dirty;
	// -1 when unset
	private int firstIfdOffset, lastIfdOffset;
	
	public TiffParameters()
	{
		level = 0;
		mode = 1;
		// defaults
		byteOrder = TiffReader.BIG_ENDIAN_ID;
		fileVersion = 1;
		compressed = false;
		hasAlpha = false;
		dirty = false;
		lastIfdOffset = -1;
		firstIfdOffset = -1;
	}
}
