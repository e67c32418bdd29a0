/*
 * Decodes PDF stream data for the ASCII85, ASCII hex, Flate, run-length and LZW filters, chosen in
 * decodeFilter by full or abbreviated filter name. Each decoder takes the whole encoded array and
 * returns the decoded bytes, and most report bad input as ParseException. ASCII85 decoding pulls
 * one group at a time through readAscii85Group, which takes non-whitespace characters from
 * readAscii85Char and flags the final group. Flate decoding falls back to GZIP, then to a rerun
 * without the last byte, and can afterwards undo a predictor named in the parameter dictionary.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * static functions to implement the PDF flter decoding
 */
public abstract class PdfFilters {

	/** supported filter names */
	private final static String[] FILTER_NAMES = { "ASCII85Decode",
			"ASCIIHexDecode", "FlateDecode", "LZWDecode", "RunLengthDecode",
			"CCITTFaxDecode", "A85", "AHx", "Fl", "LZW", "RL", "CCF" };
	
	/**
	 * decode data with given filter
	 * 
	 * @param data
	 *            encoded stream data
	 * @param filterName
	 *            name of filter
	 * @return decoded stream data
	 * @throws ParseException
	 *             on unsupported filter type
	 */
	public final static byte[] decodeFilter(byte[] data, final String filterName)
			throws ParseException {

		// Full and abbreviated names map to the same decoder. CCITTFaxDecode is recognised but
		// rejected with error offset -2, while an unknown name gets -1, so callers can tell the
		// two apart.
		if (filterName.equals("ASCII85Decode") || filterName.equals("A85"))
			data = decodeAscii85(data);

		else if (filterName.equals("ASCIIHexDecode") || filterName.equals("AHx"))
			data = decodeAsciiHex(data);

		else if (filterName.equals("FlateDecode") || filterName.equals("Fl"))
			data = decodeFlate(data);

		else if (filterName.equals("RunLengthDecode") || filterName.equals("RL"))
			data = decodeRunLength(data);

		else if (filterName.equals("LZWDecode") || filterName.equals("LZW"))
			data = decodeLzw(data);

		else if (filterName.equals("CCITTFaxDecode") || filterName.equals("CCF"))
			throw new ParseException("Filter "
					+ filterName
					+ " is supported, but cant be handled using that method (required parameter are missed)",-2);
					
		else
			throw new ParseException("Filter " + filterName
					+ " is not supported",-1);
		return data;
	}
	
	/**
	 * Each length byte n is either 128 (end of data), above 128 (repeat the next byte 257-n times)
	 * or below 128 (copy the next n+1 bytes literally).
	 */
	public final static byte[] decodeRunLength(final byte[] data) {
		
		// A null input gives null rather than an empty array.
		if (data == null) {
			return null;
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

		int nextByte = -1, length = data.length;
		
		int curVal = nextByte;
		
		for(int i=0;i<length;i++){
			curVal = data[i];
			// Java bytes are signed, so the value is shifted into 0..255 before the code is
			// classified.
			if(curVal<0){
				curVal+=256;
			}
			
			if(curVal==128){
				// Setting i to length leaves the loop, so any bytes after the end marker are
				// ignored.
				i=length;//immediately end
			}else if(curVal>128){
				//next byte source is repeated 257-curVal times
				int repeat = 257-curVal;
				// A repeat code as the last byte has nothing to repeat and simply ends decoding.
				if(i+1>=length){
					break;//no source byte left
				}
				byte val = data[++i];
				
				for(int count=0;count<repeat;count++)
					baos.write(val);
			}else{
				//copy curVal+1 bytes
				curVal++;
				i++;
			
				// A literal run that reaches past the input is cut to the bytes left, so truncated
				// data yields partial output instead of an exception.
				final int available = Math.min(curVal, length - i);
				for(int count=0;count<available;count++)
					baos.write(data[i+count]);
				// Example: for 02 41 42 43, curVal becomes 3 and i becomes 1, three bytes are
				// copied, i is set to 1+3-1 = 3, and the loop increment moves it to 4, the next
				// length byte.
				i=(i+curVal)-1;
			}
			
		}
		

		try {
			baos.close();
		} catch (IOException ex) {
			// ignore
		}

		return baos.toByteArray();
		
	}
	
	public final static byte[] decodeLzw(final byte[] data) throws ParseException {
		// The 00 01 prefix is only logged; decoding still goes ahead on the same data.
		if ((data.length > 1) && (data[ 0 ] == 0) && (data[ 1 ] == 1)) {
			Logger.logInfo("LZW flavour (00 01 ...) is not supported");

		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final LzwDecoder lzwDecoder = new LzwDecoder(0,0,0,0);
		
		// IOException from the decoder is rethrown as ParseException with offset 0.
		try {
			lzwDecoder.decode(data, baos);
		} catch(final IOException e) {
			throw new ParseException("LZW decoding failed: " + e.getMessage(), 0);
		}

		return baos.toByteArray();
	}
	
	/**
	 * 
	 * @param data ASCII hex encoded data
	 * @return the byte[] to read
	 * @throws ParseException 
	 */
	public final static byte[] decodeAsciiHex(final byte[] data) throws ParseException {
		BufferedReader r=null;
		StringBuilder sb=null;
		try {
			//read all lines into one string
			
			sb = new StringBuilder();
			
			// Lines are joined without their terminators, so a hex pair split across two lines
			// still pairs up.
			r=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
			String line = "";
			
			while((line =r.readLine())!=null)
				sb.append(line);
			
			r.close();
			r=null;
		} catch (final Exception e) {
			throw new ParseException(
					"error reading stream data in asci-mode:" + e.getMessage(),-2);
		}
	

		/** decoded bytes are written to this stream */
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
		
		
		
		/** helper to convert two bytes at a time */
		char[] charHelper = new char[2];
		
		
		/** a loop counter since charHelper needs to written from 0 to 1*/
		int count = 0;
		
		int nextWrite = 32;
		
		
		final int len = sb.length();
		for(int i=0;i<len;i++){
			final char curChar = sb.charAt(i);
			
			// Only hex digits of either case are collected; whitespace and other characters are
			// skipped without error.
			if((curChar >= 0x30 & curChar <=0x39) |
					(curChar >= 0x61 & curChar <=0x66) |
					(curChar >= 0x41 & curChar <=0x46)
			)
			{
				charHelper[count++] = curChar;
				// A byte is written only once two digits are held; after one digit the loop
				// continues to the next character.
				if(count==2){
					/* read hex code as convert to int */
					baos.write(Integer.parseInt(new String(charHelper), 16 ));
					
					//recycle the helper byte[]
					count=0;
					
				}else
					continue;
			}
			// The first '>' ends the data, and anything after it is ignored.
			if(curChar == '>')
				break;
		}
		// An odd final digit is padded with '0', so "7>" decodes to the single byte 0x70.
		if(count==1){
			charHelper[1] = '0';
			/* read hex code as convert to int */
			baos.write(Integer.parseInt(new String(charHelper), 16 ));
			
		}

		try{
			baos.close();
		}catch ( final IOException ioe ) {
			//do nothing
		}

		return baos.toByteArray();

	}
	
	public final static byte[] decodeAscii85(final byte[] data) throws ParseException {
		
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		ByteBlock block = null;
		// Blocks are appended until one carries the end flag, which is set for "~>" or a short
		// final group; input ending with neither runs into the premature-end exception.
		do { // for each block

			block = readAscii85Group(bais);
			try{
				baos.write(block.getData());
			}catch(Exception e){
				throw new ParseException("IOException in decodeASCII85Decode on BAOS: "+ e.getMessage(),0);
			}
		} while (!block.isFlagSet());
		
		return baos.toByteArray();
		
	}
		
	private static ByteBlock readAscii85Group( final InputStream inputStream ) 
			throws ParseException {
		final int h1 = readAscii85Char( inputStream );

		// 'z' stands for four zero bytes only as the first character of a group and does not end
		// decoding.
		if ( h1 == 'z' ) { // zeros
			return new ByteBlock( new byte[ 4 ], false );
		}

		final int h2 = readAscii85Char( inputStream );

		if ( h2 == 'z' ) {
			throw new ParseException( "ASCII85 group contains z at pos 1.",0);
		}

		// "~>" at the start of a group ends the data with an empty final block.
		if ( h1 == '~' ) {

			if ( h2 != '>' ) {

				throw new ParseException( "ASCII85 group contains ~ at pos 0 but '" + (char) h2
				        + "' at pos 2.",0);

			} else { // normal termination
				return new ByteBlock( new byte[ 0 ], true );
			}

		} else {
			// missing digits of a shortened last group count as 'u' (84)
			int h3 = 84, h4 = 84, h5 = 84;
			// Digit values are character codes minus '!' (33), giving 0..84.
			final int c1 = h1 - 33, c2 = h2 - 33;
			final int chunkLength;

			if ( h2 == '~' ) {
				throw new ParseException( "ASCII85 group contains ~ at pos 1.",0);
			}

			final int h3b = readAscii85Char( inputStream );

			if ( h3b == 'z' ) {
				throw new ParseException( "ASCII85 group contains z at pos 2.",0);
			}

			final int h4b = readAscii85Char( inputStream );

			if ( h4b == 'z' ) {
				throw new ParseException( "ASCII85 group contains z at pos 3.",0);
			}

			// A shortened last group of k digits followed by "~>" yields k-1 bytes: two digits
			// give one byte, three give two, four give three.
			if ( h3b == '~' ) {

				if ( h4b != '>' ) {
					throw new ParseException( "ASCII85 group contains ~ at pos 3 but '" + (char) h4b
					        + "' at pos 4.",0);
				}

				chunkLength = 1;

			} else {
				h3 = h3b - 33;

				final int h5b = readAscii85Char( inputStream );

				if ( h5b == 'z' ) {
					throw new ParseException( "ASCII85 group contains z at pos 4.",0);
				}

				if ( h4b == '~' ) {

					if ( h5b != '>' ) {
						throw new ParseException( "ASCII85 group contains ~ at pos 4 but '" + (char) h5b
						        + "' at pos 5.",0);
					}

					chunkLength = 2;

				} else {
					h4 = h4b - 33;

					if ( h5b == '~' ) {
						final int h6 = readAscii85Char( inputStream );

						if ( h6 != '>' ) {
							throw new ParseException( "ASCII85 group contains ~ at pos 5 but '" + (char) h6
							        + "' at pos 6.",0);
						}

						chunkLength = 3;

					} else {
						h5 = h5b - 33;
						chunkLength = 4;
					}
				}
			}

			/*
			 * same as ( (h1-'!')*pow85[0] + (h2-'!')*pow85[1] + (h3-'!')*pow85[2] +
			 * (h4-'!')*pow85[3] + (h5-'!')*pow85[4]);
			 */
			final long lGroup = (c1 * 52200625) + (c2 * 614125) + (h3 * 7225)
			        + (h4 * 85) + h5;

			if ( lGroup > 0xFFFFFFFFl ) {
				throw new ParseException( "Value of ASCII85 group is too large: " + lGroup,0);
			}

			// Bytes are taken from the top of the 32-bit value downwards. Example: "!!~>" gives
			// 84*7225 + 84*85 + 84 = 614124, whose top byte 614124 >> 24 is 0, so the result is
			// one zero byte. Padding with 84 keeps the kept bytes from being rounded down.
			final byte[] res = new byte[ chunkLength ];
			for ( int i = 0; i < chunkLength; i++ ) {
				res[ i ] = (byte) ( ( lGroup >> ( 8 * ( 3 - i ) ) ) & 0xFF );
			}

			// Only a full four-byte group leaves the flag clear; any shorter group is final.
			return new ByteBlock( res, chunkLength < 4 );
		}

	}

	/*
	 * reads the next char until a non-whitespace char has been read and returns this
	 * one.
	 */
	private static int readAscii85Char( final InputStream is ) throws ParseException {

		int iChar = 0;

		// NUL, tab, LF, FF, CR and space are skipped; reaching the end of the stream is an error,
		// not a terminator.
		do {
			try{
				iChar = is.read(); // next value
			}catch(Exception e){
				throw new ParseException("IOException in getNextAscii85NonWhitespaceChar:" + e.getMessage(),0);
			}

			if ( 0 > iChar ) {
				throw new ParseException( "Premature ASCII85 input end",0);
			}

		} while ( ( iChar == 0 ) | // null
		        ( iChar == 9 ) | // TAB
		        ( iChar == 10 ) | // LF
		        ( iChar == 12 ) | // FF
		        ( iChar == 13 ) | // CR
		        ( iChar == 32 ) ); // SPACE

		// Accepts '!' through 'u' plus 'z' and '~'. '>' lies inside that range, so the caller
		// checks where it appears.
		if ( ( iChar < '!' ) | ( ( iChar > 'u' ) & ( iChar != 'z' ) & ( iChar != '~' ) ) ) {
			throw new ParseException( "Illegal ASCII 85 character: " + (char) iChar,0);
		}

		return iChar;
	}
	
	public final static byte[] decodeFlate(final byte[] data) throws ParseException {
		// Without parameters the predictor stays 1, so the output is the plain inflated data.
		return decodeFlateWithParams(data, (PdfDictionary)null);
	}

	
	public final static byte[] decodeFlateWithParams(final byte[] data, final PdfDictionary parameters) throws ParseException {

		return inflateWithRetry(data, parameters, true, false);
	}
	
	/**
	 * runFirst allows a single retry; crop drops the last input byte for that retry.
	 */
	private final static byte[] inflateWithRetry(byte[] data, final PdfDictionary parameters, final boolean runFirst, final boolean crop) throws ParseException {
		if (data == null) {
			return null;
		}

		if(crop){ //crop last byte and run rather than breaking
			final byte[] tempData=new byte[data.length-1];
			System.arraycopy(data, 0, tempData, 0, data.length - 1);
			data=tempData;
		}
		
		final Inflater decompresser = new Inflater();
		decompresser.setInput(data);

		int predictor = 1;
		final int size = data.length;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(size);

		// The deflater to use - it will put the data in 'data' and 'size' is set to
		// the length
		final byte[] buf = new byte[Math.min(size, 500 * 1024)];

		int count = -1;

		try {
			while (!decompresser.finished()) {

				// extract bytes and paste them to baos
				count = decompresser.inflate(buf);

				// Output is collected chunk by chunk in a buffer of at most 500 KiB.
				baos.write(buf, 0, count);

				// Decoding stops once all input is consumed even if the deflate stream has not
				// finished, so truncated input keeps its partial output.
				if (decompresser.getRemaining() == 0) {
					break;
				}

			}

		} catch (final DataFormatException e) {
			Logger.logError("Could not deflate stream content due to: " + e.getMessage()+ ". Will try a second run using GZIPInputStream.");
			
			// do a second run with GZIPInputStream
			
			try {
				// The GZIP attempt writes into the same baos, after any bytes the failed inflate
				// already produced.
				StreamUtil.copy(new GZIPInputStream(new ByteArrayInputStream(data)), baos);

			} catch (final IOException e1) {
				Logger.logThrowable(e1);

				if (runFirst) {
					Logger.logError("Could not deflate stream content using GZIPInputStream due to: "+ e1.getMessage()
							+ ". Will try a second run without last byte.");
					// lastly try it again with data losses
					try {
						// Only the first run retries. The cropped rerun's result is returned
						// directly, and if it fails this call ends in ParseException.
						return inflateWithRetry(data, parameters, false, true);

					} catch (final Exception e2) {
						Logger.logError("Second try to deflate stream content failed too: "+ e2.getMessage());
					}
				}

				Logger.logThrowable(e);
				throw new ParseException("Decompress error in "+ (runFirst ? "first" : "second") + " run: " + e,0);
				
			}

		} catch (final Exception e) {

			// ensure we do not loose memory
			decompresser.end();

			// Other failures follow the same plan: one cropped retry on the first run, then
			// ParseException.
			if (runFirst) { // only do this one time
				Logger.logError("Could not deflate stream content due to: "+ e.getMessage()
						+ ". Will try a second run without last byte.");
				// lastly try it again with data losses
				try {
					return inflateWithRetry(data, parameters, false, true);

				} catch (final Exception e1) {
					Logger.logError("Second try to deflate stream content failed too: "+ e1.getMessage());
				}
			}
			Logger.logThrowable(e);
			throw new ParseException("Decompress error in "
					+ (runFirst ? "first" : "second") + " run: " + e,0);
		} finally {
			// The Inflater is ended on every path, including after a retry has returned.
			decompresser.end();
		}

		data = baos.toByteArray();

		if (parameters != null) {
			// The Predictor entry decides whether rows must be reconstructed; a missing entry
			// leaves the default 1.
			final PdfNumber powner = ((PdfNumber) parameters.getEntry("Predictor"));
			if (powner != null) {
				predictor = powner.intValue();
			}
		}
		
		if (predictor != 1) {
			try {

				// Bytes read from the predictor stream overwrite data from index 0, and the array
				// is then trimmed to the count read. If the stream fails, the error is only logged
				// and data is returned untrimmed.
				final PngPredictorInputStream pIs = new PngPredictorInputStream(data, predictor,
				        parameters != null ? parameters.asStringMap() : null);
				int ch = 0;
				int len = 0;
				while (-1 != (ch = pIs.read())) {
					if (data != null) {
						data[ len ] = (byte) ch;
					}
					len++;
				}
				pIs.close();
				if ((null != data) && (len != data.length)) {
					final byte[] nn = new byte[ len ];
					System.arraycopy(data, 0, nn, 0, len);
					data = nn;
				}
			} catch (final Exception e3) {

				Logger.logThrowable(e3, "error while applying predictor");
			}
		}

		return data;
	}
}
