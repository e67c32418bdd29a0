/*
 * Decodes a PNG stream into a color model and raster, then wraps them as a PngImage. The actual
 * decoding is done by ImageIO; the header fields only hold their initial values of -1. Call
 * readPng before toImage, or toImage has no raster.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PngDecoder implements InterlaceTables
{
    private final byte[] pngSignature;
    private WritableRaster raster;
    private DataBuffer dataBuffer;
    private ColorModel colorModel;
    private int width;
    private int height;
    boolean readingHeader;
    private int bitDepth;
    private int colorType;
    private int filterMethod;
    private int interlaceMethod;
    
    public PngDecoder() {
        pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        readingHeader = true;
        width = -1;
        height = -1;
        bitDepth = -1;
        colorType = -1;
        filterMethod = -1;
        interlaceMethod = -1;
    }
    
    /**
     * BitInputStream is passed to ImageIO.read, which pulls the whole image from it and replaces
     * the decoder's raster, data buffer and color model.
     */
    public void readPng(final BitInputStream inputStream) throws IOException, UnsupportedImageException {
        final BufferedImage read = ImageIO.read(inputStream);
        colorModel = read.getColorModel();
        raster = read.getRaster();
        dataBuffer = raster.getDataBuffer();
    }
    
    /**
     * Each call builds a new PngImage that shares the same raster; calling it before readPng fails
     * when the constructor asks the null raster for its size.
     */
    public AbstractImage toImage() {
        return new PngImage(colorModel, raster);
    }
}
