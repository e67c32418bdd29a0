package seltato;

public abstract class TlsEnvelope {
	
	public TlsEnvelope(final RandomSource rnd) { payload = rnd; }	
	public RandomSource getPayload() { return this.payload; }	

	private RandomSource payload;
	
}
