package seltato;

/** One coder of a 7z folder, as far as its decoder reads it. */
class CoderInfo
{
	/** The coder properties that follow the method id, or null if there are none. */
	byte[] properties;
}
