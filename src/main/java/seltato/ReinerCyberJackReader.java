/*
 * CT-API reader driver for the Reiner SCT cyberJack. During construction it reads a batch string
 * from the terminal's manufacturer info, warns when that string decodes to an old firmware
 * version, and sends a probe command to see whether the reader is a batch signer. The result goes
 * into the text that getDescription appends.
 */
package seltato;

import java.util.StringTokenizer;

import welroren.smartcard.ctapi.CtApi;

/**
 * Reiner cyberJack reader driver.
 * 
 */
public class ReinerCyberJackReader extends CtApiReader implements Signer {
	private String batchInfo = "";
	private boolean batchSigner;

	protected ReinerCyberJackReader(CardApduTransport t, CtApi ctApi, int portNum) throws SecException {
		super(t, ctApi, portNum);

		String mi = null;
		try {
			mi = getTerminal().getManufacturerInfo();
			// The marker only counts at an index above 0, and it must be followed by a ';'. The
			// text between them, minus the three marker characters, becomes batchInfo.
			int idx = mi.indexOf("XXV");
			if (idx > 0) {
				int idx2 = mi.indexOf(';', idx);
				if (idx2 > 0) {
					batchInfo = mi.substring(idx + 3, idx2);
					StringTokenizer st = new StringTokenizer(batchInfo, ".");
					if (st.hasMoreTokens()) {
						int major = Integer.parseInt(st.nextToken().trim());
						if (st.hasMoreTokens()) {
							int minor = Integer.parseInt(st.nextToken().trim());
							if (st.hasMoreTokens()) {
								int update = Integer.parseInt(st.nextToken().trim());
								// Packs major.minor.update into one comparable number, e.g.
								// "2.0.21" gives 2*1000000 + 0*1000 + 21 = 2000021, which is below
								// 2000022 and triggers the warning. Versions with fewer than three
								// parts are not checked.
								int version = major * 1000000 + minor * 1000 + update;
								if (version < 2000022) {
									Logger.logInfo("!!! Please update card reader's firmware !!!");
								}
							}
						}
					}
				}
			}
			// The probe runs even when no batch string was found, so a reader without the marker
			// can still be marked as a batch signer.
			batchSigner = checkBatchSigner(t);
			if (batchSigner) {
				batchInfo += " batch signer";
			}
		} catch (Exception e) {
			// Any failure, such as null manufacturer info, a non-numeric version part or a failing
			// probe, is only logged. Construction continues with whatever batchInfo held, and
			// batchSigner stays false if the probe never finished.
			Logger.logThrowable(e);
			Logger.logInfo("mi=" + mi);
		}
	}

	// sends a probe command; status word 9000 marks a batch signer
	private final boolean checkBatchSigner(CardApduTransport t) throws SecException {
		// Five-byte command 80 61 82 00 00.
		byte[] hashAlgo = new byte[5];
		hashAlgo[0] = (byte) 0x80;
		hashAlgo[1] = (byte) 0x61;
		hashAlgo[2] = (byte) 0x82;
		hashAlgo[3] = 0;
		hashAlgo[4] = 0;
		byte[] ret = t.transform(hashAlgo, (byte) 1);
		int length = ret.length;
		// The last two bytes of the response are read as the status word. A response shorter than
		// two bytes throws, and the constructor catches that.
		byte sw1 = ret[length - 2];
		byte sw2 = ret[length - 1];
		if (sw1 == (byte) 0x90 && sw2 == 0x00) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	protected String getInfo() {
		return batchInfo;
	}

	@Override
	public String getDescription() {
		return "CT-API Port" + getPortNumber() + " " + "Reiner SCT cyberJack" + " " + getInfo();
	}
}
