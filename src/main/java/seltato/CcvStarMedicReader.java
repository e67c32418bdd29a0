/*
 * CT-API reader driver for the CCV Card Star Medic 2. It always reports ready, and its description
 * includes the port number.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class CcvStarMedicReader extends CtApiReader implements Signer {

	protected CcvStarMedicReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "CCV Card Star Medic 2 COM";
	}
}
