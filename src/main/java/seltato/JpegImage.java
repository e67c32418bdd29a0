/*
 * Wraps a JPEG color model and raster as an image of type 1. The constructor takes the width,
 * height and sample model from the raster, so both arguments must be non-null.
 */
package seltato;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class JpegImage extends AbstractImage
{
    public JpegImage(final ColorModel colorModel, final WritableRaster raster) {
        super(raster.getWidth(), raster.getHeight());
        this.colorModel = colorModel;
        sampleModel = raster.getSampleModel();
        this.raster = raster;
    }
    
    @Override
    public String getDescription() {
        return "welroren.image.jpeg.JPEGImage";
    }
    
    @Override
    public int getType() {
        return 1;
    }
}
