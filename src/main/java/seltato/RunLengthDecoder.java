/*
 * Expands run-length coded bytes into a caller-sized array: each header byte copies the next
 * length+1 bytes, or repeats one byte 1-length times; -128 is skipped.
 */
package seltato;

/**
 * run-length decoder
 */
public class RunLengthDecoder extends TiffReader
{
	public RunLengthDecoder()
	{
	}
	
	public void decode(byte[] in, byte[] out)
	{
		int sourceP = 0;
		int targetP = 0;
		byte next;
		int length;
		int i;
		while (targetP < out.length && sourceP < in.length - 1)
		{
			length = in[sourceP++];
			if (length >= 0 && length <= 127)
			{
				for (i = 0; i < length + 1; i++)
				{
					next = in[sourceP++];
					out[targetP++] = next;
				}
			}
			else if (length <= -1 && length >= -127)
			{
				next = in[sourceP++];
				// For example, header -3 writes the next byte four times.
				for (i = 0; i < -length + 1; i++)
				{
					out[targetP++] = next;
				}
			}
			else if (length == -128)
			{
				// no operation: the next byte is a header
			}
		}
	}
}
