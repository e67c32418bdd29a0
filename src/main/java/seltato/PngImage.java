/*
 * Wraps a PNG color model and raster as an image of type 3. The constructor takes the width,
 * height and sample model from the raster, so both arguments must be non-null.
 */
package seltato;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class PngImage extends AbstractImage
{
    public PngImage(final ColorModel colorModel, final WritableRaster raster) {
        super(raster.getWidth(), raster.getHeight());
        this.colorModel = colorModel;
        sampleModel = raster.getSampleModel();
        this.raster = raster;
    }
    
    @Override
    public String getDescription() {
        return "welroren.image.png.PNGImage";
    }
    
    @Override
    public int getType() {
        return 3;
    }
}
