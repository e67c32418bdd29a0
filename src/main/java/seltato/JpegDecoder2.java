/*
 * Decodes JPEG data into a colour model and a writable raster held in instance fields, which
 * createImage then wraps in a JpegImage. readImage lets ImageIO fully decode and colour-convert
 * the stream. readJpegData instead goes through decodeRaster to get the raw raster without colour
 * conversion and pairs it with a caller-chosen colour space. decodeRaster can first feed a
 * separate tables stream to the reader, and isCmyk inspects the frame header without decoding. One
 * of the two read methods has to run before createImage.
 */
package seltato;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JpegDecoder2 implements ImageDecoder
{
    private WritableRaster raster;
    private ColorModel colorModel;
    private static final byte[] zigzagOrder = { 0,  1,  5,  6, 14, 15, 27, 28,
            2,  4,  7, 13, 16, 26, 29, 42,
            3,  8, 12, 17, 25, 30, 41, 43,
            9, 11, 18, 24, 31, 40, 44, 53,
            10, 19, 23, 32, 39, 45, 52, 54,
            20, 22, 33, 38, 46, 51, 55, 60,
            21, 34, 37, 47, 50, 56, 59, 61,
            35, 36, 48, 49, 57, 58, 62, 63
    };
    private static final byte[] iccHeader = {73, 67, 67, 95, 80, 82, 79, 70, 73, 76, 69};
    
    /**
     * Keeps the colour model and raster of the fully decoded image for createImage. ImageIO
     * returns null when no reader recognises the stream, and that becomes an IOException.
     */
    public BufferedImage readImage(final InputStream inputStream) throws IOException {
        final BufferedImage read = ImageIO.read(inputStream);
        if (read == null) {
            throw new IOException("couldnt read jpg-image from stream using ImageIO");
        }
        this.colorModel = read.getColorModel();
        this.raster = read.getRaster();
        return read;
    }
    
    public void readJpegData(final byte[] jpegData, final int colorSpaceType) throws IOException {
        final Raster decodeRaster = this.decodeRaster(jpegData, null, false);
        if (decodeRaster == null) {
            throw new IOException("couldnt read jpg-image from data using sun-classes");
        }
        decodeRaster.getNumDataElements();
        final int numBands = decodeRaster.getNumBands();
        final int transferType = decodeRaster.getTransferType();
        int transparency;
        // Four bands are modelled as three colour components plus alpha, giving TRANSLUCENT (3).
        // Any other band count is OPAQUE (1).
        if (numBands == 4) {
            transparency = 3;
        }
        else {
            transparency = 1;
        }
        final boolean hasAlpha = numBands == 4;
        // Every band is described as 8 bits, whatever the raster's transfer type.
        final int[] bits = new int[numBands];
        for (int i = 0; i < bits.length; ++i) {
            bits[i] = 8;
        }
        // colorSpaceType is a ColorSpace constant such as CS_sRGB. If bits has fewer entries than
        // the space's components plus alpha, the ComponentColorModel constructor throws
        // IllegalArgumentException. For example, a one-band raster with CS_sRGB fails.
        final ColorSpace instance = ColorSpace.getInstance(colorSpaceType);
        this.colorModel = new ComponentColorModel(instance, bits, hasAlpha, false, transparency, transferType);
        // The raster from readRaster is kept as is when it is already writable. Otherwise a new
        // writable raster of the same size and layout is created.
        if (decodeRaster instanceof WritableRaster) {
            this.raster = (WritableRaster)decodeRaster;
        }
        else {
            this.raster = decodeRaster.createCompatibleWritableRaster();
        }
    }
    
    /**
     * Any failure is caught, logged and returned as null rather than thrown.
     */
    public Raster decodeRaster(final byte[] jpegData, final byte[] tablesData, final boolean readFullImage) {
        try {
            ImageReader reader = ImageIO.getImageReadersBySuffix("jpg").next();
            if (reader == null) {
                // The fallback scans readers registered under the format name and stops at the
                // first that can return a raw Raster. If none can, the last one tried is kept.
                final Iterator<ImageReader> imageReadersByFormatName = ImageIO.getImageReadersByFormatName("jpeg");
                while (imageReadersByFormatName.hasNext()) {
                    reader = imageReadersByFormatName.next();
                    if (reader.canReadRaster()) {
                        break;
                    }
                }
            }
            if (reader == null) {
                return null;
            }
            // A separate tables-only stream is parsed first through getStreamMetadata. The
            // standard JPEG reader keeps tables read this way, so the abbreviated image stream set
            // next can be decoded with them.
            if (tablesData != null) {
                final ByteArrayInputStream tablesStream = new ByteArrayInputStream(tablesData);
                reader.setInput(ImageIO.createImageInputStream(tablesStream));
                reader.getStreamMetadata();
                tablesStream.close();
            }
            final ByteArrayInputStream dataStream = new ByteArrayInputStream(jpegData);
            final ImageInputStream imageInputStream = ImageIO.createImageInputStream(dataStream);
            reader.setInput(imageInputStream);
            Raster raster;
            // read(0) gives a colour-converted BufferedImage. readRaster returns the decoded
            // samples without colour conversion, so four-channel data stays four bands.
            if (readFullImage) {
                raster = reader.read(0).getRaster();
            }
            else {
                raster = reader.readRaster(0, null);
            }
            imageInputStream.close();
            dataStream.close();
            return raster;
        }
        catch (Exception thrown) {
            Logger.logThrowable(thrown);
            return null;
        }
    }
    
    /**
     * Tells whether the JPEG stream holds CMYK data: its frame header (SOFn) has four components.
     */
    public static boolean isCmyk(final byte[] data) {
        // Scanning starts past the two-byte start-of-image marker. Each segment is 0xFF, a marker
        // byte and a big-endian length that counts its own two bytes, so the next marker sits 2 +
        // length further on; FF E0 00 10, for example, jumps 18 bytes. The loop returns false when
        // the byte at the cursor is not 0xFF or fewer than ten bytes remain.
        int pos = 2;
        while (pos + 9 < data.length && data[pos] == (byte) 0xFF) {
            final int marker = data[pos + 1] & 0xFF;
            // C0 to CF are frame markers except C4, C8 and CC, which are other segment types. In a
            // frame header, offset 9 from the marker holds the component count, after the length,
            // precision, height and width.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return data[pos + 9] == 4;
            }
            pos += 2 + ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF);
        }
        return false;
    }
    
    /**
     * Both fields are null if neither read method has run.
     */
    public AbstractImage createImage() {
        return new JpegImage(this.colorModel, this.raster);
    }
}
