/*
 * Abstract base that keeps the RandomSource passed to its constructor for later retrieval.
 */
package seltato;

public abstract class TlsEnvelope {
	
	public TlsEnvelope(final RandomSource rnd) { randomSource = rnd; }	
	public RandomSource getRandomSource() { return this.randomSource; }	

	private RandomSource randomSource;
	
}
