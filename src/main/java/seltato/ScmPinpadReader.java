/*
 * CT-API reader driver for the SCM Chipdrive Pinpad. It throws SecException for a reader whose
 * firmware version text contains 4.15; otherwise it always reports ready.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class ScmPinpadReader extends CtApiReader implements Signer {

	protected ScmPinpadReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
		// indexOf matches anywhere in the text, so "14.15" is refused as well as "4.15".
		if (getFirmwareVersion().indexOf("4.15") >= 0) {
			throw new SecException("Card reader firmware 4.15 is not supported. Please update the firmware.");
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "SCM Chipdrive Pinpad";
	}
}
