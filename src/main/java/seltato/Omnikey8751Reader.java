/*
 * CT-API reader driver for the Omnikey 8751 eHealth. It always reports ready, and its description
 * includes the port number.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class Omnikey8751Reader extends CtApiReader implements Signer {

	protected Omnikey8751Reader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "Omnikey 8751 eHealth";
	}
}
