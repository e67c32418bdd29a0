/*
 * CT-API reader driver for an Orga device that is addressed by port and slot. It always reports
 * ready, and its description names both, e.g. "CT-API Port1 Slot2 Orga".
 */
package seltato;

import welroren.smartcard.ctapi.CtApi;

public final class OrgaSlotReader extends CtApiReader implements Signer {
	/**
	 * Keeps the slot for getDescription; the constructor always overwrites the initial 1 with its
	 * argument.
	 */
	private byte slotNumber = 1;

	protected OrgaSlotReader(CardApduTransport t, CtApi ctApi, int portNum, byte slotNumber) throws SecException {
		super(t, ctApi, portNum, slotNumber);
		this.slotNumber = slotNumber;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " Slot" + this.slotNumber + " " + "Orga";
	}
}
