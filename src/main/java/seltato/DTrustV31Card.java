package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Class representation for a D-Trust card of version V3.1.
 */
public class DTrustV31Card
	extends DTrustCard
{
	public static DTrustV31Card detectCard(SmartCardApi card) throws StatusWordException, SecException {
		// Read as the plain type first; replaced below for the batch and multi configurations.
		DTrustV31Card result = new DTrustV31Card(card);
		
		String version = result.getTokenInfo();
		Logger.logNotice("tokenInfo " + version);

		byte[] cardNumber = result.getSessionKey();
		Logger.logNotice("Card number " + Hex.toHexString(cardNumber));

		if (null != cardNumber && 6 <= cardNumber.length)
		{
			// Byte 4 and the upper nibble of byte 5 form the configuration code, e.g. bytes 10 6A
			// give 0x1060, a batch card; the low nibble is ignored.
			int sc = ((cardNumber[4] & 0xFF) << 8) | (cardNumber[5] & 0xF0);
			switch (sc)
			{
			case 0x1050:
			case 0x1100:
			case 0x1140:
				break;
			case 0x1060:
				result = new DTrustV31BatchCard(card);
				break;
			case 0x1070:
			case 0x1110:
				result = new DTrustV31MultiCard(card);
				break;
			default:
				throw new SecException(
					"D-Trust card V3.1 or V3.4 type " + version + " not supported.");
			}
		}
		else
		{
			throw new SecException(
				"D-Trust card V3.1 or V3.4 with illegal card number " + Hex.toHexString(cardNumber));
		}
		return result;
	}

	protected DTrustV31Card(SmartCardApi card)
		throws StatusWordException, SecException
	{
		super(card);
	}

	/**
	 * Computes a signature over a block of data.
	 * 
	 * @param m The data.
	 * @throws StatusWordException A PC/SC call created an error.
	 * @throws SecException No certificate on card or no correct data.
	 * @return Signature
	 */
	@Override
	public byte[] sign(byte[] m)
		throws StatusWordException, SecException
	{
		// Fails before any card command when no authentication key reference is set.
		if (null == authenticationKeyReference) {
			throw new SecException(
				"D-Trust V3.4 (seal) does not have an authentication certificate");
		}
		activateAuthenticationKey(); // make sure the authentication key is selected
		return this.signHash(m, 0, false, hashAlgorithm, authenticationKeyReference.byteValue());
	}
	
	@Override
	public String getDisplayName() {
		return "D-Trust card V3.1/V3.4/V3.7";
	}

	@Override
	protected void manageSecurityEnvironment(
		int operation,
			int cryptographicMechanismRef, boolean isPss, HashAlgorithm ha,
			int keyRef)
		throws StatusWordException, SecException
	{
        byte[] apdu;
        // compute the complete MANAGE SECURITY ENVIRONMENT
        // APDU command

        if (operation == 0xB6 /* sign */) {
	        apdu = new byte[4];
	        apdu[0] = 0x00; // CLA
	        apdu[1] = 0x22; // MANAGE SECURITY ENVIRONMENT
	        apdu[2] = (byte)0xF3;
	
	        int sigMech;
	        // Only references 0, 3, 4 and 5 are accepted; anything else throws before any command
	        // is sent.
	        switch (cryptographicMechanismRef) {
	        case 0:
	        	sigMech = 4;
	        	break;
	        case 3:
	        	sigMech = 9;
	        	break;
	        case 4:
	        	sigMech = 10;
	        	break;
	        case 5:
	        	sigMech = 11;
	        	break;
	        default:
	        	throw new SecException("Invalid hash alg ID for PSS with D-Trust V3.1 or V3.4 " + cryptographicMechanismRef);
	        }
	        apdu[3] = (byte)sigMech;
        }
        else {
        	// Every operation other than signing gets the key reference form, with the key sent as
        	// 0x80 + keyRef.
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        baos.write(0x00); // CLA
	        baos.write(0x22); // MANAGE SECURITY ENVIRONMENT
	        baos.write((byte)'A');
	        baos.write(operation);

	        int bytesRemaining = 3; // Decrypt
	
	        // Add the number of remaining bytes
	        baos.write(bytesRemaining);
	        
	        baos.write(0x84); // Tag für privat key oder decrypt ...
	        baos.write(1); // length von TLV
	        baos.write(0x80 + keyRef);
	
	        apdu = baos.toByteArray();
        }

        byte[] sw = this.transmit(apdu);
        if (sw[sw.length - 2] != (byte)0x90 ||
        	sw[sw.length - 1] != (byte)0x00)
        {
            throw new StatusWordException(sw[sw.length - 2],
                sw[sw.length - 1],
                Messages.getMessage(13000025, "" + keyRef));
        }
	}
	
	@Override
	protected int queryPinStatus(byte pinRef) throws SecException {
		// get the status of the PIN with the
		// reference: 0x00, 0x20, 0x00, PinRef
		// and return the status word
		
		byte[] tmp =
		{ (byte)0, (byte)0x20, (byte)0, pinRef };
		byte[] tries = transmit(tmp);

		// SW1 and SW2 are returned as one value, e.g. 63 C3 gives 0x63C3.
		return (((tries[tries.length - 2] & 0xFF) & 255) * 256) + ((tries[tries.length - 1] & 0xFF) & 255);
	}
}
