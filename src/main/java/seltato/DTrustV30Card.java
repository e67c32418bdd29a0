package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Class representation for D-Trust cards of generation V3.0.
 */
public class DTrustV30Card
	extends DTrustCard
{
	/**
	 * Constructs the class represenation of a D-Trust card of generation V3.0
	 * @param card Smartcard connection.
	 * @return D-Trust card V.30.
	 * @throws StatusWordException A PC/SC call produced an error.
	 * @throws SecException If the card is no D-Trust V3.x card or card type is not supported.
	 */
	public static DTrustV30Card detectCard(SmartCardApi card)
		throws StatusWordException, SecException
	{
		// Created first as the plain type to read token info and card number; replaced below by a
		// subclass for type nibbles 3 and 4.
		DTrustV30Card result = new DTrustV30Card(card);

		String version = result.getTokenInfo();
		Logger.logNotice("tokenInfo " + version);

		byte[] cardNumber = result.getSessionKey();
		Logger.logNotice("Card number " + Hex.toHexString(cardNumber));

		// Byte 5 must exist; a null or short card number throws instead of falling back to this
		// type.
		if (null != cardNumber && cardNumber.length > 5)
		{
			// the upper nibble of byte 5 of the card number is the type
			switch ((cardNumber[5] & 0xF0) >> 4)
			{
			// For example byte 5 = 0x4A gives (0x40 >> 4) = 4, a batch card; types 1 and 2 keep
			// the plain instance created above.
			case 1:
			case 2:
				break;
			case 3:
				result = new DTrustV30MultiCard(card);
				break;
			case 4:
				result = new DTrustV30BatchCard(card);
				break;
			default:
				throw new SecException("D-Trust card V3.0 type " + version + " not supported.");
			}
		}
		else
		{
			throw new SecException(
				"D-Trust card V3.0 with illegal card number " + Hex.toHexString(cardNumber));
		}
		return result;
	}

	protected DTrustV30Card(SmartCardApi card)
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
	 * @see #decrypt(byte[])
	 */
	@Override
	public byte[] sign(byte[] m)
		throws StatusWordException, SecException
	{
		activateAuthenticationKey(); // make sure the authentication key is selected
		return this.computeSignature(m, hashAlgorithm, authenticationKeyReference.byteValue());
	}
	
	protected byte[] computeSignature(byte[] m,
		HashAlgorithm ha, int signingKeyRef)
		throws StatusWordException, SecException
	{
		// Data over 249 bytes is rejected before the modulus lookup or any card command.
		if (m.length > 249)
		{
			throw new SecException(
				"Hash is to long (" + m.length + ").");
		}

		// getCardId is called here only to have modulusLength set; the second check throws 6A 00
		// if it still is not.
		if (0 == this.modulusLength)
		{
			this.getCardId();
		}

		if (0 == this.modulusLength)
		{
			throw new StatusWordException(0x6A, 0x00,
				"Cannot compute signature with decrypt function, because the length of the modulus is unknown");
		}
		// Padded to the full modulus length with block type 0x01, so deciphering the block acts as
		// the signature.
		byte[] block = Pkcs1.padBlock(m, this.modulusLength, (byte)0x01);

		try
		{
			return this.decipherBlock(block, ha, signingKeyRef);
		}
		catch (StatusWordException sex)
		{
			// The status word is kept and split back into SW1 and SW2, e.g. 0x6982 becomes 0x69
			// and 0x82; only the message changes.
			throw new StatusWordException((sex.getStatusWord() >> 8),
				(sex.getStatusWord() & 0xFF),
				"Cannot compute signature with decrypt function.");
		}
	}
	
	@Override
	protected byte[] signBlock(
		byte[] block, HashAlgorithm ha, int keyRef)
		throws StatusWordException, SecException
	{
		byte[] sig = super.signBlock(block, ha, keyRef);
		// reset the authentication state on batch-limited cards
		if (this.isBatchLimited())
		{
			authenticated = false;
		}
		return sig;
	}
	
	/**
	 * Performs the private key operation with the given key.
	 * @param encryptedBlock Data block.
	 * @param ha Hash algorithm.
	 * @param keyRef Reference to key to use.
	 * @throws StatusWordException A PC/SC call created an error.
	 * @throws SecException Illegal parameters.
	 * @return Result of the private key operation.
	 */
	@Override
	protected byte[] decipherBlock(byte[] encryptedBlock,
		HashAlgorithm ha, int keyRef)
		throws StatusWordException, SecException
	{
		byte[] signature;
		try
		{
			signature = super.decipherBlock(encryptedBlock, ha, keyRef);
		}
		catch (StatusWordException sex)
		{
			// 0x6982: security status not satisfied
			if (0x6982 == sex.getStatusWord())
			{
				// Only the authenticated flag is cleared; the exception is rethrown in every case.
				authenticated = false;
			}
			throw sex;
		}
			
		// reset the authentication state on batch-limited cards
		if (this.isBatchLimited())
		{
			authenticated = false;
		}
		
		return signature;
	}
	
	@Override
	public String getDisplayName() {
		return "D-Trust card V3.0";
	}
	
	private boolean isBatchLimited() {
		return false;
	}
	
	@Override
	protected boolean usesV30Commands() {
		return true;
	}
	
	@Override
    protected void manageSecurityEnvironment(
    	int operation, int cryptographicMechanismRef, boolean isPss,
    	HashAlgorithm ha,
		int keyRef)
		throws StatusWordException, SecException
	{
        // compute the complete MANAGE SECURITY ENVIRONMENT
        // APDU command

        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(0x00); // CLA
        apdu.write(0x22); // MANAGE SECURITY ENVIRONMENT
        // P1 is 'A', i.e. 0x41, followed by the operation in P2.
        apdu.write((byte)'A');
        apdu.write(operation);

        // Lc must equal the bytes that follow: the key TLV is 3, the signing TLV under 0x89 adds
        // 4, or 5 with PSS, giving 3, 7 or 8.
        int bytesRemaining = 0;
        // Compute the length of the rest unknown in bytes
        switch (operation)
        {
        case 0xB6: // sign
        	bytesRemaining = isPss ? 8 : 7;
        	break;
        case 0xB8: // decrypt
        // Any operation other than 0xB6 is sent like decrypt, with only the key reference TLV.
        default:
        	bytesRemaining = 3;
        	break;
        }
        // Add the number of remaining bytes
        apdu.write(bytesRemaining);
        
        apdu.write(0x84); // Tag für privat key oder decrypt ...
        apdu.write(1); // length von TLV
        // The key reference is sent with 0x80 added, e.g. keyRef 2 becomes 0x82.
        apdu.write(0x80 + keyRef);

        // Add the cryptographic mechanism reference for sign, i.e. 89
        if (operation == 0xB6)
        {
        	apdu.write(0x89);
        	if (isPss) {
            	int id;
            	// Only references 1 to 6 are mapped to a PSS identifier; anything else throws
            	// before the command is sent.
            	switch (cryptographicMechanismRef) {
            	case 1:
            		id = 0x10;
            		break;
            	case 2:
            		id = 0x60;
            		break;
            	case 3:
            		id = 0x30;
            		break;
            	case 4:
            		id = 0x40;
            		break;
            	case 5:
            		id = 0x50;
            		break;
            	case 6:
            		id = 0x20;
            		break;
            	default:
            		throw new SecException("Invalid hash alg ID for PSS with D-Trust V3.0 " + cryptographicMechanismRef);
            	}
            	apdu.write(3); // length
        		apdu.write(0x13);
        		apdu.write(0x33);
        		apdu.write(id);
        	}
        	else {
	        	apdu.write(2); // length
	        	apdu.write(0x13);
	        	apdu.write(0x23);
        	}
        }
        byte[] tmp = apdu.toByteArray();

        byte[] sw = this.transmit(tmp);
        // Only 90 00 counts as success; any other status word goes into the exception.
        if (sw[sw.length - 2] != (byte)0x90 || sw[sw.length - 1] != (byte)0x00)
        {
            throw new StatusWordException(sw[sw.length - 2],
                sw[sw.length - 1],
                Messages.getMessage(13000025, "" + keyRef));
        }
	}

	@Override
	protected int queryPinStatus(byte pinRef) throws SecException {
		// get the status of the PIN with the
		// reference: 0x80, 0x20, 0x00, PinRef
		// and return the status word

		byte[] tmp =
		{ (byte)0x80, (byte)0x20, (byte)0x00, pinRef };
		// The command carries no PIN data, so it only queries the PIN status; it uses CLA 0x80
		// where the V3.1 and V4.1 cards use 0x00.
		byte[] tries = transmit(tmp);

		// SW1 and SW2 are returned as one number, e.g. 63 C2 gives 0x63C2 = 25538.
		return (((tries[tries.length - 2] & 0xFF) & 255) * 256) + ((tries[tries.length - 1] & 0xFF) & 255);
	}
}
