package seltato;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.MemoryLimitException;
import org.apache.commons.compress.utils.ByteUtils;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAInputStream;

/** Coder for LZMA compression/decompression. */
class LzmaCoder extends StreamFilter
{
	LzmaCoder()
	{
		super(LZMA2Options.class, Number.class);
	}

	/** Opens an LZMA decoding stream. */
	@Override
	final InputStream openStream(String name, InputStream inner, long fileLen,
		CoderInfo methodData, byte[] password, int maxMemoryUsageKb)
		throws IOException
	{
		if(methodData.properties==null)
			throw new IOException("Missing LZMA properties");

		if(methodData.properties.length<1)
			throw new IOException("LZMA properties too short");

		byte pbLcLp=methodData.properties[0];
		int dictionarySize=getDictionarySize(methodData);

		if(dictionarySize>0x7FFFFFF0) // slightly smaller than 2GB
			throw new IOException("Dictionary larger than 4GiB maximum "+
				"size used in "+name);

		int memory=LZMAInputStream.getMemoryUsage(dictionarySize, pbLcLp);
		if(memory>maxMemoryUsageKb)
			throw new MemoryLimitException(memory, maxMemoryUsageKb);

		return new LZMAInputStream(inner, fileLen, pbLcLp, dictionarySize);
	}

	/** Reads the decoder options from the coder properties. */
	@Override
	final Object decodeFrom(CoderInfo encoderProperties,
		InputStream encoderInput) throws IOException
	{
		if(encoderProperties.properties==null)
			throw new IOException("Missing LZMA properties");

		if(encoderProperties.properties.length<1)
			throw new IOException("LZMA properties too short");

		int propByte=encoderProperties.properties[0]&0xFF;

		// Get pb - constant describing the number of states in the branch logic
		int temp=propByte/(9*5);
		int pb=temp; temp*=(9*5);

		// Get lp - number of high bits of previous byte to add to current
		int lp=(propByte-temp)/9;
		int lc=propByte-(temp+=lp*9);

		LZMA2Options ret=new LZMA2Options();
		ret.setPb(pb);
		ret.setLcLp(lc,lp);
		ret.setDictSize(getDictionarySize(encoderProperties));
		return ret;
	}

	/** @param info Data
	 * @return Dictionary size as number of bytes */
	private final int getDictionarySize(CoderInfo info)
		throws IllegalArgumentException
	{
		// LZMA limits dictionary size to fit within 32 bits
		return (int)ByteUtils.fromLittleEndian(
			info.properties,1,4);
	}
}
