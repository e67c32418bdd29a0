package seltato;

import java.io.IOException;

import welroren.smartcard.ctapi.CtApi;

/**
 * One card terminal opened through a CT-API library: exchanges commands with the terminal
 * or with a card in it (CT_data).
 */
public class CardChannel {
	/** CT-API result codes. */
	public static final int OK = 0, ERR_INVALID = -1, ERR_CT = -8, ERR_TRANS = -10, ERR_MEMORY = -11, ERR_HOST = -127, ERR_HTSI = -128;

	private final CtApi ctApi;
	private final int ctn;

	/**
	 * @param ctApi the library the terminal was opened with (CT_init).
	 * @param ctn card terminal number.
	 */
	public CardChannel(CtApi ctApi, int ctn) {
		this.ctApi = ctApi;
		this.ctn = ctn;
	}

	/**
	 * Sends a command (CT_data).
	 * @param dad destination: 0 = card in slot 1, 1 = terminal, 2 = card in slot 2 ...
	 * @param sad source: 2 = host.
	 * @param lenc length of the command.
	 * @param cmd the command APDU.
	 * @param lenr size of the response buffer.
	 * @param rsp the response buffer.
	 * @return the length of the response, or a negative CT-API error code.
	 */
	public int transceive(byte dad, byte sad, int lenc, byte[] cmd, int lenr, byte[] rsp) {
		try {
			return ctApi.data(ctn, dad, sad, lenc, cmd, lenr, rsp);
		} catch (IOException e) {
			Logger.logNotice("CT_data on terminal " + ctn + " failed: " + e.getMessage());
			return ERR_TRANS;
		}
	}

	/**
	 * Checks the result of {@link #transceive}.
	 * @param result the result.
	 * @throws SecException if it is a CT-API error code.
	 */
	public static void checkResult(int result) throws SecException {
		if (result >= 0) {
			return;
		}
		String name;
		switch (result) {
		case ERR_INVALID: name = "ERR_INVALID"; break;
		case ERR_CT: name = "ERR_CT"; break;
		case ERR_TRANS: name = "ERR_TRANS"; break;
		case ERR_MEMORY: name = "ERR_MEMORY"; break;
		case ERR_HOST: name = "ERR_HOST"; break;
		case ERR_HTSI: name = "ERR_HTSI"; break;
		default: name = "unknown error";
		}
		throw new SecException("CT-API error " + result + " (" + name + ")");
	}
}
