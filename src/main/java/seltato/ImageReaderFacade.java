package seltato;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes image data of the supported formats (TIFF, JPEG, GIF, PNG, BMP, PSD, JBIG2)
 * into {@link AbstractImage} instances.
 */
public class ImageReaderFacade  {

    /**
     * Decodes the given image data.<br>
     * 
     * @param imageData the encoded image data
     */
    public static  AbstractImage readImage(byte imageData[])
    		throws ImageException, IOException {
            return decodeStream(new BitInputStream(imageData));
    }

    private static  AbstractImage decodeStream(BitInputStream iStream) 
    		throws ImageException, IOException {
        AbstractImage result = null;
        // detectFormat puts the stream back at its earlier position, so each decoder starts there.
        // A result of -1, for empty or unreadable data, falls through to default.
        switch (detectFormat(iStream)) {
        	// TIFF
			case 0 : {
				TiffReader iFReader = new TiffReader();
				try{
	        		iFReader.read(iStream);
	        	} catch (Exception e) {
	        		Logger.logThrowable(e);
	        		// Only TIFF failures are logged and wrapped here. Exceptions from the other
	        		// decoders propagate unchanged.
	        		throw new ImageException("error decoding tiff-image: " + e.getMessage(), e);
	        	}
				result = iFReader.getImageData();
				break;
            }
        	// JPEG
            case 1: {
            	JpegDecoder2 decoder = new JpegDecoder2();
            	try {
            		decoder.readImage(iStream);
            	} catch (Exception e) {
            		// Any failure of the first JPEG read leads to a retry over the copied bytes
            		// after a rewind to offset 0. IllegalArgumentException selects 1002 and
            		// anything else selects 1000. Exceptions from the retry propagate.
            		iStream.seek(0);
            		if (e instanceof IllegalArgumentException) {
            			decoder.readJpegData(iStream.copyBytes(), 1002);
            		} else {
            			decoder.readJpegData(iStream.copyBytes(), 1000); 
            		}
            	}
            	result = decoder.createImage();
            	break;
            }
            // GIF 
            case 2: {
            	BufferedImage buff = ImageIO.read(iStream);
            	ImageIoDecoder iioDecoder = new ImageIoDecoder();
            	iioDecoder.setImage(buff);
            	result = iioDecoder;
            	break;
            }      
            // PNG 
			case 3: {
				PngDecoder dec = new PngDecoder();
				dec.readPng(iStream);
				result = dec.toImage();
				break;
			} 
			// BMP
			case 4: {
				BmpDecoder dec = new BmpDecoder();
				dec.readBmp(iStream);
					result = dec.toImage();
				break;
			} 
			// PSD
			case 5: {
				PsdDecoder dec = new PsdDecoder();
				dec.readPsd(iStream);
				result = dec.toImage();
				break;
			} 
			// JBIG2 
			case 6: {
				Jbig2Decoder decoder = new Jbig2Decoder();
				decoder.readJbig2(iStream);
					result = decoder.getImage();
				break;
			} 
			default:
				throw new ImageException("no image data available or graphic format not supported!");
        }
        return result;
    }

    /**
     * Tests whether the byte array is a CMYK jpeg stream.
     * 
     * @param imageData Byte array to be analyzed
     * @return 3 if the data is recognised as a CMYK JPEG stream, otherwise 1
     */
    public static int classifyJpeg(byte imageData[]) {
		// Data that is not JPEG never reaches the CMYK test and also returns 1.
		if (FormatDetector.identify(imageData) == 1
				&& JpegDecoder2.isCmyk(imageData)) {
			return 3;
        }
        return 1;
    }

    public static int detectFormat(BitInputStream input) {
    	try {
    		long pos = input.getPosition();
    		if (input.getLength() == 0) return -1;
    		// The sample taken from offset 0 is one byte longer than the JBIG2 signature, so a
    		// longer signature can never match.
    		int start = SIGNATURE_LENGTH + 1;
			byte[] bytes = new byte[start];
			input.seek(0);
			input.readFully(bytes);
			input.seek(pos);
			return FormatDetector.identify(bytes);
    	} catch (Exception e) {
    		Logger.logThrowable(e);
    	}
    	return -1;
	}

    public  final static int SIGNATURE_LENGTH = ImageSignatures.SIG_JBIG2.length;
    
}
