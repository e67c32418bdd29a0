/*
 * CT-API reader driver for the Kobil Kaan. It is ready only while hasStatus reports status byte
 * 80, and its description includes the port number.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class KobilKaanReader extends CtApiReader implements Signer {

	protected KobilKaanReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
	}

	@Override
	public boolean isReady() {
		return hasStatus((byte) 80);
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "Kobil Kaan";
	}
}
