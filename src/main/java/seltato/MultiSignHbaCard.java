package seltato;

/**
 * An HBA, eGK or SMC that creates a limited number of qualified signatures per PIN entry.
 */
public class MultiSignHbaCard extends HbaCard implements CardSigner {

	private final int count;

	private int signCount = 0;

	/**
	 * @param card the card reader with an open communication channel to the card.
	 * @param count number of signatures per PIN entry.
	 * @param starcos true for a Starcos 3.5 card.
	 */
	protected MultiSignHbaCard(SmartCardApi card, int count, boolean starcos) throws StatusWordException, SecException {
		super(card, starcos);
		this.count = count;
	}

	@Override
	public void setKeyData(byte[] pin) throws StatusWordException, SecException {
		signCount = 0;
		super.setKeyData(pin);
	}

	@Override
	public void authenticatePinpad(InputDialog gui) throws StatusWordException, SecException {
		signCount = 0;
		super.authenticatePinpad(gui);
	}

	@Override
	public byte[] computeSignature(byte[] sessionKey, byte[] data, Digest hash, boolean rsaPss, boolean needsPin, InputDialog gui)
			throws StatusWordException, SecException {
		if (!needsPin && signCount >= count) {
			throw new SecException(Messages.getMessage(12000014, "" + count));
		}
		byte[] signature = super.computeSignature(sessionKey, data, hash, rsaPss, needsPin, gui);
		signCount++;
		return signature;
	}

	/**
	 * @return the number of signatures left before the PIN must be entered again.
	 */
	@Override
	public int getRemainingSignatures() {
		return count - signCount;
	}
}
