package seltato;

/**
 * A hash algorithm as signature cards refer to it in MANAGE SECURITY ENVIRONMENT,
 * numbered as {@link CardApplication#getHashId}: 1 SHA-1, 2 SHA-224, 3 SHA-256, 4 SHA-384,
 * 5 SHA-512, 6 RIPEMD-160.
 */
public final class HashAlgorithm {
	/** SHA-256 */
	public static final HashAlgorithm SHA256 = new HashAlgorithm(3, "SHA256");

	private final int id;
	private final String name;

	private HashAlgorithm(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** @return the hash id, see {@link CardApplication#getHashId}. */
	public int getId() {
		return id;
	}

	/** @return the name, e.g. "SHA256". */
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
