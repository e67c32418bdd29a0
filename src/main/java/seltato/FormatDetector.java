package seltato;

public class FormatDetector {

    /**
     * Identifies the image format from the leading bytes.
     * Returns 0 for TIFF, 1 for JPEG, 2 for GIF, 3 for PNG, 4 for BMP,
     * 5 for PSD, 6 for JBIG2 and -1 if the format is unknown.
     */
    public static int identify(byte imageData[]) {
    	
    	// Signatures are tested in this order and the first prefix match wins. The codes do not
    	// follow the test order: PNG is tested before GIF but returns 3, while GIF returns 2.
    	if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_TIFF_BE)) {
    		return 0;
    	}
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_TIFF_LE)) {
            return 0;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_JPEG)) {
                return 1;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_PNG)) {
            return 3;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_GIF89A)) {
            return 2;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_GIF87A)) {
        	return 2;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_BMP)) {
        	return 4;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_JBIG2)) {
        	return 6;
        }
        if (ArrayUtil.startsWith(imageData, ImageSignatures.SIG_PSD)) {
        	return 5;
        }
        return -1;
    }
    
}
