/*
 * CT-API reader driver for the Towitoko Chipdrive. It overrides the status check and the
 * description, and does not implement Signer.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class TowitokoChipdriveReader extends CtApiReader {

	public TowitokoChipdriveReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
	}

	@Override
	public synchronized boolean checkStatus() throws SecException {
		// Asks the terminal for status byte 0. Being synchronized, concurrent callers on one
		// reader query the terminal one at a time.
		return getTerminal().hasStatus((byte) 0);
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "Towitoko Chipdrive";
	}
}
