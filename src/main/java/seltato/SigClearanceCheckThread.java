package seltato;

/**
 * Ends the signature clearance of a sign unit when its time limit has passed: the card is locked.
 */
class SigClearanceCheckThread extends Thread {
	private final SignUnit unit;
	private final long endTime;
	private volatile boolean terminated;

	/**
	 * @param unit the sign unit.
	 * @param clearanceMinutes how long the clearance lasts, in minutes.
	 */
	SigClearanceCheckThread(SignUnit unit, int clearanceMinutes) {
		setDaemon(true);
		setName("SigClearanceCheck-" + unit);
		this.unit = unit;
		this.endTime = System.currentTimeMillis() + clearanceMinutes * 60000L;
	}

	@Override
	public void run() {
		try {
			long rest;
			while (!terminated && (rest = endTime - System.currentTimeMillis()) > 0) {
				synchronized (this) {
					wait(Math.min(rest, 60000L));
				}
			}
			if (!terminated) {
				Logger.logNotice("The signature clearance of " + unit + " has ended.");
				unit.setClearanceCheckThread(null);
				unit.lockSignUnit();
			}
		}
		catch (Exception e) {
			Logger.logThrowable(e);
			unit.notifyUser("Cannot end the signature clearance of " + unit + ": " + e.getMessage());
		}
	}

	/** Ends the check without locking the card. */
	synchronized void terminate() {
		terminated = true;
		notifyAll();
	}
}
