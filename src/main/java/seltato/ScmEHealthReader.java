/*
 * CT-API reader driver for the SCM eHealth. It always reports ready, and its description includes
 * the port number.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class ScmEHealthReader extends CtApiReader implements Signer {

	protected ScmEHealthReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "SCM eHealth";
	}
}
