package seltato;

/**
 * Class representation for D-Trust card of generation V4.1.
 */
public class DTrustV41Card
	extends DTrustCard
{
	public static DTrustV41Card detectCard(SmartCardApi card) throws StatusWordException, SecException {
		// Read as the plain type first; replaced below by the base or M100 class depending on the
		// configuration code.
		DTrustV41Card result = new DTrustV41Card(card);

		String tokenInfo = result.getTokenInfo();
		Logger.logNotice("TokenInfo " + tokenInfo);

		byte[] cardNumber = result.getSessionKey();
		Logger.logNotice("Card number " + Hex.toHexString(cardNumber));

		if (null != cardNumber && 6 <= cardNumber.length)
		{
			// Byte 4 and the upper nibble of byte 5 form the code, e.g. bytes 11 8F give 0x1180,
			// an M100 card.
			int sc = ((cardNumber[4] & 0xFF) << 8) | (cardNumber[5] & 0xF0);
			// certificate configurations
			switch (sc)
			{
			case 0x1160:
			case 0x1190:
				break;
			case 0x1170:
			case 0x1200:
				result = new DTrustV4Base(card);
				break;
			case 0x1180:
				result = new DTrustV41M100Card(card);
				break;
			default:
				throw new SecException(
					"D-Trust card V4.1 or V4.4 type " + tokenInfo + " not supported.");
			}
		}
		else
		{
			throw new SecException(
				"D-Trust card V4.1 or V4.4 with illegal card number " + Hex.toHexString(cardNumber));
		}
		return result;
	}

	protected DTrustV41Card(SmartCardApi card)
		throws StatusWordException, SecException
	{
		super(card);
	}

	@Override
	protected void selectFiles()
		throws StatusWordException, SecException {
		// Only the security environment is set; no file is selected for this card.
		setSecurityEnvironment();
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
				"D-Trust V4.4 (seal) does not have an authentication certificate");
		}
		activateAuthenticationKey(); // make sure the authentication key is selected
		return this.signHash(m, 0, false, hashAlgorithm, authenticationKeyReference.byteValue());
	}
	
	@Override
	public String getDisplayName() {
		return "D-Trust card V4.1/V4.4";
	}

	@Override
	protected void manageSecurityEnvironment(
		int operation,
			int cryptographicMechanismRef, boolean isPss, HashAlgorithm ha,
			int keyRef)
		throws StatusWordException, SecException
	{
        // Every command here is four bytes with P1 0xF3 and only P2 changing; keyRef is never sent
        // and appears only in the error message.
        byte[] comb = {
        	0x00, 0x22, (byte)0xF3, 0x00
        };

        if (operation == 0xB6)
        {
        	int sigMech;
        	// The same references 0, 3, 4 and 5 as V3.1 are accepted, but they map to different P2
        	// values.
        	switch (cryptographicMechanismRef) {
        	case 0:
        		sigMech = 37;
        		break;
        	case 3:
        		sigMech = 25;
        		break;
        	case 4:
        		sigMech = 26;
        		break;
        	case 5:
        		sigMech = 27;
        		break;
        	default:
        		throw new SecException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 " + cryptographicMechanismRef);
        	}
        	
			comb[3] = (byte)sigMech;
        }
        else {
        	// All operations other than signing use P2 0x31.
        	comb[3] = (byte)0x31;
        }

        byte[] sw = this.transmit(comb);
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

		// SW1 and SW2 are returned as one value, e.g. 63 C1 gives 0x63C1.
		return (((tries[tries.length - 2] & 0xFF) & 255) * 256) + ((tries[tries.length - 1] & 0xFF) & 255);
	}
 }
