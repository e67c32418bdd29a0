/*
 * CT-API reader driver for the SCM Chipdrive desktop pro. It only supplies a description and does
 * not implement Signer.
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class ScmDesktopProReader extends CtApiReader {

	public ScmDesktopProReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "SCM Chipdrive desktop pro";
	}
}
