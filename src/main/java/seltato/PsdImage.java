/*
 * Wraps a PSD color model and raster as an image of type 3. The constructor takes the width,
 * height and sample model from the raster, so the raster must be non-null.
 */
package seltato;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class PsdImage extends AbstractImage
{
    public PsdImage(final ColorModel colorModel, final WritableRaster raster) {
        super(raster.getWidth(), raster.getHeight());
        this.colorModel = colorModel;
        sampleModel = raster.getSampleModel();
        this.raster = raster;
    }
    
    @Override
    public String getDescription() {
        return "welroren.image.psd.PSDImage";
    }
    
    @Override
    public int getType() {
        return 3;
    }
}
