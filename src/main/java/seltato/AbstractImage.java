/*
 * Wraps one raster and its color model as a RenderedImage whose only tile is (0,0). Subclasses
 * call setImage to fill the colorModel, sampleModel and raster fields. Most geometry getters then
 * read that raster, so setImage must run first. getData and copyData copy pixels row by row out of
 * it, and properties backs the property lookups.
 */
package seltato;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * A neutral representation of an image, backed by a single raster that forms
 * the only tile (0,0).
 */

public abstract class  AbstractImage implements RenderedImage{
		
	/** Create an image from the given imagedata by using the Toolkit. */
	public static java.awt.Image createImage2(byte[] imgdata) {
		// Returns null when imgdata is null; otherwise the Toolkit turns the bytes into an image,
		// which may load lazily and so may not be complete yet.
		java.awt.Image result = null;
		if (null != imgdata) {
			result = java.awt.Toolkit.getDefaultToolkit().createImage(imgdata);
		}
		return result;
	}
	
	
	protected ColorModel colorModel;
	protected SampleModel sampleModel;
	protected WritableRaster raster;
	protected Properties properties;
	/**
	 * width and height are only stored here; getWidth and getHeight report the raster's size
	 * instead.
	 */
	protected int width = 0;
	protected int height = 0;

	public AbstractImage() {
		this(1,1);
	}

	public AbstractImage(int width, int height) {
		this.width = width;
		this.height = height;
		// properties is non-null from here on, so the null checks in the property getters only
		// matter if a subclass clears it.
		properties = new Properties();
	}
	
	protected AbstractImage setImage(BufferedImage image) {
		// A null image leaves every field unchanged. Otherwise the raster is the image's own, so
		// writes through getRaster also change the BufferedImage.
		if (image == null) return null;
		colorModel  = image.getColorModel();
		raster      = image.getRaster();
		sampleModel = raster.getSampleModel();
		return this;
	}

	public String getDescription() {
		return "abstract welroren.image.Image";
	}

	public int getType() {
		return -1;
	}

	        /**
	         * These getters dereference raster and throw NullPointerException until setImage has
	         * supplied one.
	         */
	        public int getWidth   ()    { return getRaster().getWidth();  }
	        public int getHeight  ()    { return getRaster().getHeight(); }
	
	        public int getMinTileX()    { return 0; }
	        public int getMinTileY()    { return 0; }
	        public int getMinX    ()    { return getRaster().getMinX(); }
	        public int getMinY    ()    { return getRaster().getMinY(); }
	
	        public int getNumXTiles()   { return 1; }
	        public int getNumYTiles()   { return 1; }
	
    public int getTileGridXOffset() { return getRaster().getSampleModelTranslateX(); }
    public int getTileGridYOffset() { return getRaster().getSampleModelTranslateY(); }
	
	        public int getTileHeight()  { return getRaster().getHeight(); }
	        public int getTileWidth ()  { return getRaster().getWidth(); }

	
	        public ColorModel getColorModel() { return colorModel; }
	        public SampleModel getSampleModel() { return sampleModel; }
	
	        public WritableRaster getRaster() { return raster; }


	    public Vector getSources() {return null; }
	
	    public Raster getTile (int x, int y) {
			if ((x == 0) && (y == 0)) return getRaster();
			throw new ArrayIndexOutOfBoundsException("welroren.image.Image only has one tile (0,0)");
		}
	
	
	    public java.awt.image.Raster getData()  {
			Raster aRaster = getRaster();
			Rectangle aRect = null;
			if (aRaster != null) {
				int x = aRaster.getMinX();
				int y = aRaster.getMinY();
				int w = aRaster.getWidth();
				int h = aRaster.getHeight();
				aRect = new Rectangle(x, y, w, h);
				// The rectangle keeps the raster's size but takes its location from the sample
				// model translation; a 4x3 raster with zero translation gives (0,0,4,3).
				aRect.setLocation(aRaster.getSampleModelTranslateX(), aRaster.getSampleModelTranslateY());
			} else {
				aRect = new Rectangle(0, 0, 0, 0);
			}
			return getData(aRect);
		}
	
	    public java.awt.image.Raster getData(Rectangle aRegion) {
			// The copy shares the source sample model, so it takes the sample model's size and
			// starts at the region's corner.
			WritableRaster nRaster = Raster.createWritableRaster(getRaster().getSampleModel() , aRegion.getLocation());
			int x = aRegion.x;
			int y = aRegion.y;
			int w = aRegion.width;
			int h = aRegion.height;
			int type = getRaster().getTransferType();
			// Transfer types 0 to 3 are DataBuffer's byte, unsigned short, short and int, copied
			// as raw data elements; float and double go through int samples.
			if ((type == 0) || (type < 4)) {
				Object data = null;
				// Copies one row per call; passing data back lets the raster reuse the array, so a
				// 4x3 region takes three calls sharing one row buffer.
				for (int yy=y; yy<y+h; yy++) {
					data = getRaster().getDataElements (x, yy, w, 1, data);
					nRaster.setDataElements    (x, yy, w, 1, data);
				}
			} else {
				int[] pixel = null;
				for (int yy=y; yy<y+h; yy++) {
					pixel = getRaster().getPixels  (x, yy, w, 1, pixel);
					nRaster.setPixels      (x, yy, w, 1, pixel);
				}
			}
			return nRaster;
		}
	
	    public WritableRaster copyData (WritableRaster raster) {
			// With no target, a fresh full copy is returned; the cast holds because getData builds
			// a WritableRaster.
			if (raster == null)
				return (WritableRaster) getData();
			// The target's own bounds choose the pixels, so they must lie inside this image's
			// raster.
			int x = raster.getMinX();
			int y = raster.getMinY();
			int w = raster.getWidth();
			int h = raster.getHeight();
			Object data = null;
			for (int yy=y; yy<y+h; yy++) {
				data = getRaster().getDataElements (x, yy, w, 1, data);
				raster.setDataElements    (x, yy, w, 1, data);
			}
			return raster;
		}
	
	
	        public String[] getPropertyNames() {
			if (properties == null) return null;
			Set keys = properties.keySet();
			return (String[]) keys.toArray (new String[keys.size()]);
		}
	
	    public Object getProperty(String name)  {
			if (properties == null) return null;
			return properties.get(name);
		}
	
	    
	       public String toString() {
	    	   return new String(""+getDescription()+ ": type=" + getType() + "   cm=" + colorModel + "   r=" + raster);
	       }

	
	
	
}
