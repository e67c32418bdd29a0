package seltato;

/**
 * Base class of PDF objects. It stores the object number and the
 * generation number of an object.
 */
public abstract class IndirectObject {
	protected int objectNumber;
	protected int generation;

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	public abstract IndirectObject copy();

	@Override
	public abstract boolean equals(Object o);

	public abstract boolean equalsString(String s);

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
