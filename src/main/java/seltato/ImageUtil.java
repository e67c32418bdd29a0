/*
 * Converts image data between forms. Raster samples are flattened into byte arrays, either read
 * from a byte buffer or split out of packed int pixels by packInts. Encoded images are re-encoded
 * as JPEG over a solid background. ICC profile bytes are checked by building a colour space from
 * them.
 */
package seltato;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ImageUtil
{
    private static final double[] LUMINANCE_WEIGHTS;
    private static final double[] FLOYD_STEINBERG_WEIGHTS;
    private static final double[] ATKINSON_WEIGHTS;
    
    /**
     * Splits each int pixel into bands consecutive bytes, band b taken from the 8 bits at
     * shifts[b]; missing or too-short shifts fall back to RGBA order. For 0x80112233 with four
     * bands the bytes are 0x11, 0x22, 0x33, 0x80; with dropAlpha only the first three are kept.
     */
    public static byte[] packInts(final int[] pixels, int bands, int[] shifts, final boolean dropAlpha) {
        // Only the band at index 3 is dropped, so with custom shifts it is whichever band
        // shifts[3] selects.
        if (dropAlpha && bands == 4) {
            --bands;
        }
        if (shifts == null || shifts.length < bands) {
            shifts = new int[] { 16, 8, 0, 24 };
        }
        final byte[] bytes = new byte[pixels.length * bands];
        int pos = 0;
        for (int i = 0; i < pixels.length; ++i) {
            for (int band = 0; band < bands; ++band) {
                bytes[pos++] = (byte)(pixels[i] >>> shifts[band] & 0xFF);
            }
        }
        return bytes;
    }
    
    public static byte[] toBytes(final Raster raster, final SampleModel sampleModel) throws ImageException {
        return rasterToBytes(raster, sampleModel, false);
    }
    
    public static byte[] rasterToBytes(final Raster raster, final SampleModel sampleModel, final boolean dropAlpha) throws ImageException {
        if (sampleModel == null || raster == null) {
            return null;
        }
        // Type 0 is DataBuffer.TYPE_BYTE; dropAlpha has no effect on byte rasters.
        if (sampleModel.getDataType() == 0) {
            if (sampleModel instanceof ComponentSampleModel) {
                final int[] bandOffsets = ((ComponentSampleModel)sampleModel).getBandOffsets();
                // Offsets 0 and 2 in the first and third bands mean red-first order, so the
                // raster's own region is copied out, undoing its translation; any other layout
                // falls through to the buffer's whole array as it stands.
                if (bandOffsets != null && bandOffsets.length >= 3 && bandOffsets[0] == 0 && bandOffsets[2] == 2) {
                    return (byte[])sampleModel.getDataElements(0 - raster.getSampleModelTranslateX(), 0 - raster.getSampleModelTranslateY(), raster.getWidth(), raster.getHeight(), null, raster.getDataBuffer());
                }
            }
            return ((DataBufferByte)raster.getDataBuffer()).getData();
        }
        // Type 3 is DataBuffer.TYPE_INT, whose pixels are split into bytes by their bit offsets.
        if (sampleModel.getDataType() == 3) {
            final int[] data = ((DataBufferInt)raster.getDataBuffer()).getData();
            int[] bitOffsets = null;
            if (sampleModel instanceof SinglePixelPackedSampleModel) {
                bitOffsets = ((SinglePixelPackedSampleModel)sampleModel).getBitOffsets();
            }
            return packInts(data, sampleModel.getNumBands(), bitOffsets, dropAlpha);
        }
        // Any other sample type, such as short or float, is rejected.
        throw new ImageException("unknown type of imagedata: " + sampleModel.getDataType());
    }
    
    public static byte[] toJpeg(final byte[] imageData, final float[] background) {
        try {
            final BufferedImage read = ImageIO.read(new ByteArrayInputStream(imageData));
            // Type 1 is TYPE_INT_RGB, which has no alpha, as JPEG cannot store it.
            final BufferedImage bufferedImage = new BufferedImage(read.getWidth(), read.getHeight(), 1);
            final Graphics2D graphics = bufferedImage.createGraphics();
            final float[] rgb = background;
            Color color;
            if (rgb != null) {
                // Each component must lie between 0.0 and 1.0, or Color throws
                // IllegalArgumentException, which is not caught here.
                color = new Color(rgb[0], rgb[1], rgb[2]);
            }
            else {
                color = Color.WHITE;
            }
            // The colour is painted behind transparent pixels as they are flattened onto the
            // opaque image.
            graphics.drawImage(read, 0, 0, color, null);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "JPEG", byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException thrown) {
            Logger.logThrowable(thrown);
            return null;
        }
    }
    
    public static boolean isValidIcc(final byte[] iccData) {
        try {
            // Malformed profile bytes make getInstance or the colour space constructor throw
            // IllegalArgumentException, which becomes false.
            final ICC_Profile instance = ICC_Profile.getInstance(iccData);
            final ICC_ColorSpace colorSpace = new ICC_ColorSpace(instance);
            return colorSpace.getProfile() != null;
        }
        catch (IllegalArgumentException thrown) {
            return false;
        }
    }
    
    static {
        LUMINANCE_WEIGHTS = new double[] { 0.3, 0.59, 0.11 };
        FLOYD_STEINBERG_WEIGHTS = new double[] { 0.4375, 0.1875, 0.3125, 0.0625 };
        ATKINSON_WEIGHTS = new double[] { 0.125, 0.125, 0.125, 0.125, 0.125, 0.0, 0.0, 0.125, 0.0, 0.0 };
    }
}
