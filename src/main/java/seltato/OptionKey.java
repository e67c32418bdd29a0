/*
 * Pairs a 7z compression method with an option object so the pair can be used as a key in
 * hash-based collections. The constructor rejects an option whose type MethodOptions does not
 * accept for that method. A null option is always accepted.
 */
package seltato;

import java.util.Objects;

import org.apache.commons.compress.archivers.sevenz.SevenZMethod;

public class OptionKey {

	private final SevenZMethod algorithm;
	private final Object option;

	public OptionKey(SevenZMethod algorithm, Object option) {
		this.algorithm = algorithm;
		this.option = option;
		// The check runs after both fields are assigned, but a rejected key is never returned
		// because the constructor throws.
		if (option != null && !MethodOptions.forMethod(algorithm).matchesAny(option)) {
			throw new IllegalArgumentException("The " + algorithm
					+ " method doesn't support options of type " + option.getClass());
		}
	}

	@Override
	public int hashCode() {
		// Only the method is hashed, so keys for the same method with different options share a
		// hash code; equals still tells them apart by the option.
		return algorithm == null ? 0 : algorithm.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		OptionKey other = (OptionKey) obj;
		return Objects.equals(algorithm, other.algorithm) && Objects.equals(option, other.option);
	}

}
