package seltato;

/**
 * helper functions for PDF image objects
 */
public class PdfImageUtil
{
	/**
	 * read the width and height of image data
	 */
	public static ObjectId getImageInfo(byte[] data)
	{
		int imageType = FormatDetector.identify(data);
		// Only detected types 1 and 3 are measured; any other type is logged and yields null.
		switch (imageType)
		{
		case 1:
		case 3:
			
			break;
		default:
			Logger.logError("PDF annotations image is neither a jpeg image nor a png image. Other types cant be embedded");
			return null;
		}
		// A null image and any exception while reading both give a null result; exceptions are
		// logged first.
		try
		{
			AbstractImage image = ImageReaderFacade.readImage(data);
			if (image == null) {
				return null;
			}
			return new ObjectId(image.getWidth(), image.getHeight());
		} catch (Exception ex)
		{
			Logger.logError("Cannot parse PDF imagedata: " + ex);
			Logger.logThrowable(ex);
			return null;
		}
	}

	/**
	 * convert image data of detected type 3 using the decode array
	 */
	public static byte[] convertCmyk(byte[] data, float[] decode)
	{
		int imageType = FormatDetector.identify(data);
		// Data of any other type comes back as the same array, unconverted.
		if (imageType == 3)
		{
			data = ImageUtil.toJpeg(data, decode);
		}
		return data;
	}
	
	/**
	 * choose colorspace according to image constraints
	 * @param data image data
	 * @return the PDF colorspace name
	 */
	public static String getColorSpace(byte[] data)
	{
		String defaultCs = "DeviceGray"; // starting point
		int type = ImageReaderFacade.classifyJpeg(data);
		// Classification types other than 1 and 3 keep the gray default; the name is returned with
		// a leading slash, e.g. "/DeviceRGB".
		if (type == 1)
		{
			defaultCs = "DeviceRGB";
		}
		else if (type == 3)
		{
			defaultCs = "DeviceCMYK";
		}
		return "/"+defaultCs;
	}
}
