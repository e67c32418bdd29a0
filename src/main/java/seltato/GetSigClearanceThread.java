package seltato;

import java.util.Date;

/**
 * Gets the signature clearance of a threaded sign unit: verifies the PIN of its card, clears it to
 * sign if the clearance is allowed without a further step, and watches the clearance time limit.
 */
class GetSigClearanceThread extends Thread {
	private final SignUnit unit;
	private final int clearanceMinutes;
	private final Date certExpiry;
	private final boolean clearanceAllowed;
	private volatile boolean canceled;

	/**
	 * @param unit the sign unit.
	 * @param clearanceMinutes how long the clearance lasts, in minutes.
	 * @param certExpiry the earliest expiry of the sign unit's certificates.
	 * @param clearanceAllowed true to clear the unit to sign once the PIN is verified, false to leave that to
	 *        {@link SignUnit#setClearedToSign()}.
	 * @param profile the sign profile, may be null.
	 */
	GetSigClearanceThread(SignUnit unit, int clearanceMinutes, Date certExpiry, boolean clearanceAllowed, ReaderSettings profile) {
		setDaemon(true);
		setName("SigClearance-" + unit);
		this.unit = unit;
		this.clearanceMinutes = clearanceMinutes;
		this.certExpiry = certExpiry;
		this.clearanceAllowed = clearanceAllowed;
	}

	@Override
	public void run() {
		try {
			unit.verifyPin();
			if (canceled) {
				return;
			}
			if (clearanceAllowed) {
				unit.setClearedToSign();
			}
			Logger.logNotice("Signature clearance of " + unit + " for " + clearanceMinutes + " minutes, certificates valid until " + certExpiry);
			SigClearanceCheckThread check = new SigClearanceCheckThread(unit, clearanceMinutes);
			unit.setClearanceCheckThread(check);
			check.start();
			synchronized (unit) {
				unit.notifyAll();
			}
		}
		catch (Exception e) {
			Logger.logThrowable(e);
			unit.notifyUser("Cannot get the signature clearance for " + unit + ": " + e.getMessage());
		}
		finally {
			unit.clearSigClearanceThread();
		}
	}

	/** Stops getting the clearance. */
	void cancel() {
		canceled = true;
		interrupt();
	}
}
