package seltato;

/** Transports raw bytes to a smart card and back, checking the result code of the card. */
public class CardApduTransport implements ByteTransformer
{
	private CardChannel card;
	
	public void setCard(CardChannel card)
	{
		this.card = card;
	}
	
	@Override
	public byte[] transform(byte[] in, byte classByte) throws SecException
	{
		final int bufferSize = 5000;
		byte[] buffer = new byte[bufferSize];
		final int result = card.transceive(classByte, (byte)0x02, in.length, in, bufferSize, buffer);
		CardChannel.checkResult(result);
		if (result > bufferSize)
			throw new SecException("The card returned " + result + " bytes, but the buffer only has " + bufferSize + " bytes");
		byte[] out = new byte[result];
		System.arraycopy(buffer, 0, out, 0, result);
		return out;
	}
}
