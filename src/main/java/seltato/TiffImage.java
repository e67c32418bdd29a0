/*
 * Exposes one TIFF image directory as a tiled raster image, with the tile geometry taken from the
 * directory and each tile's bytes taken either from byte arrays held in memory or from strip
 * offsets read back through the owning document. The color model, sample model and a tile-sized
 * raster are built lazily by initSampleModels from the photometric value and bits per sample, and
 * the getters and read methods build them on first use. getTile picks the block for a tile in
 * row-major order, decodes it with the decoder chosen by the compression code into a fresh byte
 * buffer, and wraps that buffer as a raster placed at the tile's pixel origin. getData stitches
 * tiles together for regions that span more than one tile. releaseBuffers drops the cached models
 * so they are rebuilt on the next access, and a hard release also forgets the data sources and the
 * document.
 */
package seltato;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

public class TiffImage extends AbstractImage implements TiledImage {
   /**
    * Source for strip reads in readBlock; releaseBuffers(true) clears it together with both block
    * lists.
    */
   private TiffDocument document;
   private ImageDirectory directory;
   /**
    * Block byte arrays already in memory, indexed by block number; readBlock prefers these over
    * stripLocations for the same index.
    */
   private Vector streamData;
   /**
    * Offset and length pairs of blocks to be read from the document, indexed by block number in
    * the order they were added.
    */
   private Vector stripLocations;
   /**
    * Raw color map values from directory entry 320, filled only on the photometric 4 and 5 path of
    * initSampleModels and kept between rebuilds.
    */
   private int[] colorMap;
   /**
    * When true, the whole image is one tile: the tile size becomes the image size, getBlockCount
    * reports 1, getTile reads from the cached raster instead of a block, and releaseBuffers keeps
    * the cached models.
    */
   private boolean singleTile;

   public TiffImage(TiffDocument aDocument, ImageDirectory aDir) {
      this(aDocument, aDir, null);
   }

   /**
    * Both document and directory are required; someData, when not null, becomes block 0 of the
    * in-memory block list.
    */
   public TiffImage(TiffDocument aDocument, ImageDirectory aDir, byte[] someData) {
      if (aDir == null) {
         throw new IllegalArgumentException("the image file directory shall be not null");
      }
      if (aDocument == null) {
         throw new IllegalArgumentException("the embracing document shall be not null");
      }
      document = aDocument;
      streamData = new Vector<>();
      stripLocations = new Vector<>();
      singleTile = false;
      setDirectory(aDir);
      addStreamData(someData);
   }

   /**
    * Also publishes the directory in the inherited properties map under "tiff_directory".
    */
   private final void setDirectory(ImageDirectory aDir) {
      directory = aDir;
      properties.put("tiff_directory", directory);
   }

   public ImageDirectory getDirectory() {
      return directory;
   }

   /**
    * @return the TIFF file the page belongs to
    */
   public TiffDocument getDocument() {
      return document;
   }

   /**
    * Locations are appended, so the order of calls defines the block numbers used by readBlock and
    * getTile.
    */
   public void addStripLocation(long anOffset, long aLength) {
      stripLocations.add(new StripLocation(anOffset, aLength));
   }

   /**
    * Null is ignored, so the three-argument constructor can be called without initial data.
    */
   public void addStreamData(byte[] someData) {
      if (someData != null) {
         streamData.add(someData);
      }
   }

   @Override
   public String getDescription() {
      return "welroren.image.tiff.TIFFImage";
   }

   @Override
   public int getType() {
      return 0;
   }

   @Override
   public String toString() {
      return directory.toString();
   }

   @Override
   public int getMinTileX() {
      return 0;
   }

   @Override
   public int getMinTileY() {
      return 0;
   }

   @Override
   public int getMinX() {
      return 0;
   }

   @Override
   public int getMinY() {
      return 0;
   }

   @Override
   public int getNumXTiles() {
      return directory.getTilesAcross();
   }

   @Override
   public int getNumYTiles() {
      return directory.getTilesDown();
   }

   @Override
   public int getTileGridXOffset() {
      return 0;
   }

   @Override
   public int getTileGridYOffset() {
      return 0;
   }

   @Override
   public int getTileHeight() {
      if (singleTile) {
         return directory.getImageHeight();
      } else {
         return directory.getTileHeight();
      }
   }

   @Override
   public int getTileWidth() {
      if (singleTile) {
         return directory.getImageWidth();
      } else {
         return directory.getTileWidth();
      }
   }

   @Override
   public int getHeight() {
      return directory.getImageHeight();
   }

   @Override
   public int getWidth() {
      return directory.getImageWidth();
   }

   /**
    * The bounds start at 0,0 because getMinX and getMinY are fixed at zero.
    */
   public Rectangle getImageBounds() {
      return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
   }

   /**
    * Builds all three cached objects on first use; getSampleModel and getRaster follow the same
    * pattern.
    */
   @Override
   public ColorModel getColorModel() {
      if (colorModel == null) {
         initSampleModels();
      }
      return colorModel;
   }

   @Override
   public SampleModel getSampleModel() {
      if (sampleModel == null) {
         initSampleModels();
      }
      return sampleModel;
   }

   @Override
   public WritableRaster getRaster() {

      if (raster == null) {
         initSampleModels();
      }
      return raster;
   }

   /**
    * Both lists are indexed by block number, so the count is the length of the longer list; for
    * example 2 buffered arrays and 5 strip locations give 5 blocks.
    */
   public int getBlockCount() {
      if (singleTile) {
         return 1;
      } else {
         return Math.max(streamData.size(), stripLocations.size());
      }
   }

   /**
    * Looks in the in-memory list first and falls back to reading the stored offset and length
    * through the document; returns null when the index is beyond both lists.
    */
   public byte[] readBlock(int anIdx) {
      byte[] result = null;

      if (anIdx < streamData.size()) {
         result = (byte[]) streamData.get(anIdx);
      }
      if (result == null) {
         // no buffered data for this block, read it from the document
         if (anIdx < stripLocations.size()) {
            StripLocation location = (StripLocation) stripLocations.get(anIdx);
            result = document.readStrip(location.getOffset(), location.getLength());
         }
      }

      return result;
   }

   /**
    * initSampleModels calls this before it probes block 0.
    */
   public boolean hasStripData() {
      return ((streamData.size() > 0) || (stripLocations.size() > 0));
   }

   /**
    * Errors while reading are logged and turned into a null result instead of being thrown;
    * getData(Rectangle) does the same.
    */
   @Override
   public Raster getData() {
      try {
         return readFullRaster();
      } catch (Exception e) {
         Logger.logThrowable(e);
         return null;
      }
   }

   /**
    * Takes the region from the cached raster's origin and size, and replaces a non-positive width
    * or height with the image's own.
    */
   private final Raster readFullRaster() {

      if (raster == null) {
         initSampleModels();
      }
      int x = raster.getMinX();
      int y = raster.getMinY();
      int w = raster.getWidth();
      int h = raster.getHeight();

      if (w <= 0) {
         w = getWidth();
      }
      if (h <= 0) {
         h = getHeight();
      }
      return readRaster(new Rectangle(x, y, w, h));
   }

   @Override
   public Raster getData(Rectangle aRegion) {
      try {
         return readRaster(aRegion);
      } catch (Exception e) {
         Logger.logThrowable(e);
         return null;
      }
   }

   /**
    * A region inside one tile is returned as a child view of that tile; otherwise each covered
    * tile is copied into a new raster that has the region's size and origin.
    */
   private final Raster readRaster(Rectangle aRegion) {

      if ((sampleModel == null) || (raster == null)) {
         initSampleModels();
      }
      int startTileX = pixelToTileX(aRegion.x);
      int startTileY = pixelToTileY(aRegion.y);
      // The last covered pixel is x + width - 1; with 256-pixel tiles, a region starting at x 200
      // with width 100 ends at pixel 299, so tiles 0 to 1 are visited.
      int endTileX = pixelToTileX(aRegion.x + aRegion.width - 1);
      int endTileY = pixelToTileY(aRegion.y + aRegion.height - 1);

      // if the region is entirely within a single tile,
      // just return that tile

      if (startTileX == endTileX && startTileY == endTileY) {
         Raster result = getTile(startTileX, startTileY);
         // The child keeps the region's own coordinates, so callers see the pixels at the
         // positions they asked for.
         return result.createChild(aRegion.x, aRegion.y, aRegion.width, aRegion.height, aRegion.x, aRegion.y, null);
      }

      // Otherwise we must allocate a WriteableRaster of the appropriate
      // size and copy all relevant bits to it
      Rectangle bounds = getImageBounds();
      // Parts of the region outside the image would map to tile indices that getTile rejects, so
      // the tile range is recomputed from the part inside the image bounds; the output raster
      // still spans the full requested region.
      if (!bounds.contains(aRegion)) {
         Rectangle res = aRegion.intersection(bounds);
         startTileX = pixelToTileX(res.x);
         startTileY = pixelToTileY(res.y);
         endTileX = pixelToTileX(res.x + res.width - 1);
         endTileY = pixelToTileY(res.y + res.height - 1);
      }

      WritableRaster writRaster =
      				Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(aRegion.width,
      						aRegion.height), aRegion.getLocation());

      for (int ty = startTileY; ty <= endTileY; ty++) {
         for (int tx = startTileX; tx <= endTileX; tx++) {
            Raster tile = getTile(tx, ty);
            // Only the overlap between the region and this tile is copied, at the same
            // coordinates, into the output raster.
            Rectangle commonRegion = aRegion.intersection(tile.getBounds());

            writRaster.setRect(tile.createChild(commonRegion.x, commonRegion.y, commonRegion.width, commonRegion.height,
               commonRegion.x, commonRegion.y, null));
         }
      }
      return writRaster;
   }

   /**
    * Rounds toward negative infinity instead of toward zero: with width 256, pixel 300 gives tile
    * 1, while pixel -1 becomes -256 before dividing and gives tile -1 instead of 0.
    */
   private final int pixelToTileX(int pixelX) {
      int tileWidth = getTileWidth();
      int tmpX = pixelX - getTileGridXOffset();
      if (tmpX < 0) {
         tmpX += 1 - tileWidth;
      }
      return tmpX / tileWidth;
   }

   /**
    * Same floor division as pixelToTileX, using the tile height.
    */
   private final int pixelToTileY(int pixelY) {
      int tileHeight = getTileHeight();
      int tmpY = pixelY - getTileGridYOffset();
      if (tmpY < 0) {
         tmpY += 1 - tileHeight;
      }
      return tmpY / tileHeight;
   }

   /**
    * Start pixel of a tile column, e.g. tile 2 with width 256 starts at pixel 512.
    */
   private final int tileXToPixel(int x) {
      return x * getTileWidth() + getTileGridXOffset();
   }

   private final int tileYToPixel(int y) {
      return y * getTileHeight() + getTileGridYOffset();
   }

   /**
    * Decodes one tile into a new raster positioned at the tile's pixel origin; indices outside the
    * tile grid throw IllegalArgumentException.
    */
   @Override
   public Raster getTile(int tileX, int tileY) {
      if ((tileX < 0) || (tileX >= getNumXTiles()) || (tileY < 0) || (tileY >= getNumYTiles())) {
         throw new IllegalArgumentException(tileX + "  " + tileY + " : " + getNumXTiles() + "  " + getNumYTiles());
      }
      if (sampleModel == null) {
         initSampleModels();
      }
      // Blocks are numbered row by row: with 3 tiles across, tile (1, 2) is block 7.
      int blockNr = (tileY * getNumXTiles()) + tileX;
      Rectangle tileRect = new Rectangle(tileXToPixel(tileX), tileYToPixel(tileY), directory.getTileWidth(),
         directory.getTileHeight());

      // Strips are clipped to the image, so in a 1000-row image with 256-row strips the last strip
      // starts at row 768 and has height 232; this height is what the CCITT and deflate decoders
      // receive, while tiles keep their full size.
      Rectangle tileBounds = (directory.isTiled()) ? tileRect : tileRect.intersection(getImageBounds());

      byte[] sourceData = null;

      if (!singleTile) {
         sourceData = readBlock(blockNr);
      } else {
         try {
            // In single-tile mode the bytes come from the cached raster instead of from a stored
            // block.
            sourceData = ImageUtil.toBytes(raster, sampleModel);
         } catch (ImageException e) {
            Logger.logThrowable(e);
         }
      }

      // decodedData is the backing array of this buffer, and writRaster wraps the same buffer, so
      // decoders that write into decodedData fill the returned raster directly.
      DataBuffer buffer = sampleModel.createDataBuffer();
      byte[] decodedData = null;
      if (sampleModel.getDataType() == DataBuffer.TYPE_BYTE) {
         decodedData = ((DataBufferByte) buffer).getData();
      }

      // Only byte buffers are decoded; other sample data types end with a logged message and a
      // null tile.
      if (decodedData == null) {
         Logger.logInfo("unsupported type of data buffer: " + sampleModel.getDataType());
         return null;
      }

      int xDst = tileXToPixel(tileX);
      int yDst = tileYToPixel(tileY);
      Point dstUL = new Point(xDst, yDst);
      WritableRaster writRaster = Raster.createWritableRaster(sampleModel, buffer, dstUL);

      // The T4 and T6 options stay 0 unless the CCITT cases read them, and alternateOrder starts
      // from the directory's YCbCr flag.
      int compression = directory.getCompression();
      int t4Options = 0;
      int t6Options = 0;
      boolean alternateOrder = directory.isYCbCr();

      Raster decodedRaster;

      switch (compression) {

      case 1: {
         // Uncompressed data is copied as it is, cut to the shorter of the two arrays; bytes it
         // does not cover stay zero.
         System.arraycopy(sourceData, 0, decodedData, 0, Math.min(sourceData.length, decodedData.length));
         break;
      }

      case 2:
      case 3: {
         // Codes 2 and 3 read the T4 options and then fall through, so the T6 options are read as
         // well.
         t4Options = directory.getT4Options();
      }
      // falls through
      case 4: {
         t6Options = directory.getT6Options();

         try {
            // Decoding failures are logged, and the tile is still returned with whatever the
            // buffer holds.
            CcittDecoder ccittDecoder =
               new CcittDecoder(directory.getTileWidth(), tileBounds.height, directory.getFillOrder(), compression,
                  t4Options, t6Options);

            ccittDecoder.decode(sourceData, decodedData);
         } catch (Exception e) {
            Logger.logThrowable(e);
         }

         break;
      }

      case 5: {
         // LZW decoding uses the directory's predictor, samples per pixel and bits per sample,
         // with the row width taken from the tile width.
         LzwDecoder2 lwrDecoder = new LzwDecoder2(directory.getPredictor(), directory.getSamplesPerPixel(),
            directory.getBitsPerSample(), directory.getTileWidth());
         lwrDecoder.decode(sourceData, decodedData);
         break;
      }

      case 6: {
         // Code 6 decodes with the alternate band order set and then shares the code 7 path.
         alternateOrder = true;
      }
      // falls through
      case 7: {
         JpegDecoder jpgDecoder = new JpegDecoder();

         // When entry 530 is present, its first two values are passed to setSampling before
         // decoding.
         DirectoryEntry samplingEntry = directory.getEntry(530);
         if (samplingEntry != null) {
            jpgDecoder.setSampling(samplingEntry.getIntValue(0), samplingEntry.getIntValue(1));
         }

         // Without entry 512 the data is decoded with the directory's JPEG tables; with it, entry
         // 515 sets the restart interval, and the decode call depends on which entries exist: 513,
         // 514 and 36010 together come first, then 519, 520 and 521 together, otherwise the
         // directory's JPEG tables again.
         if (directory.getEntry(512) == null) {
            decodedRaster = jpgDecoder.decode(sourceData, directory.getJpegTables(), alternateOrder);
         } else {
            DirectoryEntry qTablesOffset = directory.getEntry(519);
            DirectoryEntry dcTablesOffset = directory.getEntry(520);
            DirectoryEntry acTablesOffset = directory.getEntry(521);
            DirectoryEntry interchangeFormatOffset = directory.getEntry(513);
            DirectoryEntry interchangeLengthOffset = directory.getEntry(514);
            DirectoryEntry jpegTables = directory.getEntry(36010);
            DirectoryEntry restartInt_v = directory.getEntry(515);

            if (restartInt_v != null) {
               jpgDecoder.setRestartInterval((int) restartInt_v.getLong());
            }

            if ((interchangeFormatOffset != null) && (interchangeLengthOffset != null) && (jpegTables != null)) {
               decodedRaster =
                  jpgDecoder.decode(sourceData, directory.getTileWidth(), directory.getTileHeight(),
                     directory.getSamplesPerPixel(), (int) interchangeFormatOffset.getLong(),
                     (int) interchangeLengthOffset.getLong(), jpegTables.getBytes(), true);
            } else if ((qTablesOffset != null) && (dcTablesOffset != null) && (acTablesOffset != null)) {
               decodedRaster =
                  jpgDecoder.decode(sourceData, directory.getTileWidth(), directory.getTileHeight(),
                     directory.getSamplesPerPixel(), qTablesOffset.getInt(), dcTablesOffset.getInt(), acTablesOffset
                     .getInt(), alternateOrder);
            } else {
               decodedRaster = jpgDecoder.decode(sourceData, directory.getJpegTables(), alternateOrder);
            }
         }

         // The JPEG decoder returns its own raster, which is moved to the tile origin and copied
         // in; a null result leaves the tile's samples at zero.
         if (decodedRaster != null) {
            writRaster.setRect(decodedRaster.createTranslatedChild(writRaster.getMinX(), writRaster.getMinY()));
         }
         break;
      }

      case 8:
      case 32946: {
         DeflateDecoder dfDecoder = new DeflateDecoder();

         // a predictor entry is present
         if (directory.getEntry(317) != null) {
            // With that entry the decoder gets the tile width, the clipped tile height, the
            // predictor and the samples per pixel; otherwise the no-argument decoder is used.
            dfDecoder = new DeflateDecoder(directory.getTileWidth(), tileBounds.height, directory.getPredictor(),
               directory.getSamplesPerPixel());
         }
         dfDecoder.decompress(sourceData, decodedData);
         break;
      }

      case 32773: {
         // PackBits data, as named by compressionName, is decoded straight into the tile buffer.
         RunLengthDecoder rlDecoder = new RunLengthDecoder();
         rlDecoder.decode(sourceData, decodedData);
         break;
      }

      case 34715: {
         try {
            Jbig2Decoder jbig2Decoder = new Jbig2Decoder();
            jbig2Decoder.decode(sourceData);

            Jbig2Document jbig2Doc = jbig2Decoder.getDocument();
            // Only the first page of the decoded document is used, and only when its raster stores
            // bytes.
            Jbig2Page jbig2Page = (Jbig2Page) jbig2Doc.getPage(0);
            Raster dstRaster = jbig2Page.getImage().getRaster();
            byte[] sampleData = null;

            if (dstRaster.getTransferType() == DataBuffer.TYPE_BYTE) {
               sampleData = ((DataBufferByte) dstRaster.getDataBuffer()).getData();
            } else {
               Logger.logWarning("unsupported datatype of jbig2 compressed tiff data"
                  + ". datatype=" + dstRaster.getTransferType());
            }

            // Release happens before the copy below, which reads from the sampleData reference
            // obtained above.
            jbig2Doc.release();
            jbig2Decoder.close();

            if (sampleData != null) {
               System.arraycopy(sampleData, 0, decodedData, 0, Math.min(sampleData.length, decodedData.length));
            }
         } catch (Exception e) {
            Logger.logThrowable(e, "error decoding jbig2 data");
         }
         break;
      }

      // Unknown codes are logged, and the tile is returned with all samples zero.
      default: {
         Logger.logInfo("couldnt find a decoder for that type of data"
            + "compression: " + compressionName(compression));
         break;
      }

      }
      buffer = null;
      decodedData = null;
      sourceData = null;
      return writRaster;
   }

   @Override
   public WritableRaster copyData(WritableRaster aRaster) {
      return aRaster;
   }

   /**
    * Drops the cached models but keeps the block sources and the document, so the next access
    * rebuilds them.
    */
   public void reset() {
      releaseBuffers(false);
   }

   /**
    * The models are kept in single-tile mode because getTile then reads from the cached raster; a
    * hard release also empties both block lists and drops the document, after which readBlock
    * returns null for every index.
    */
   public void releaseBuffers(boolean doHardRelease) {
      if (!singleTile) {
         sampleModel = null;
         colorModel = null;
         raster = null;
      }
      if (doHardRelease) {
         streamData.clear();
         stripLocations.clear();
         document = null;
      }
   }

   /**
    * Builds colorModel, sampleModel and a tile-sized raster from the photometric value; unknown
    * values are only logged and leave the three fields as they were.
    */
   protected void initSampleModels() {
      int photometric = directory.getPhotometric();
      int samples = directory.getSamplesPerPixel();
      boolean allbitsinbyte = false;

      switch (photometric) {
      // Photometric 0 sets allbitsinbyte and then falls through into the shared case 8 code.
      case 0:
         allbitsinbyte = true;
      case 8: {
         boolean inverted = directory.isInverted();
         ColorMapValues colorMap = directory.getColorMap();
         // With a color map, its red, green and blue arrays form a 1-bit palette of 2 entries;
         // without one, the inverted flag picks which of two fixed arrays is used for all three
         // channels.
         if (colorMap != null) {
            colorMap.setActive(true);
            byte[] r = colorMap.getReds();
            byte[] g = colorMap.getGreens();
            byte[] b = colorMap.getBlues();
            colorModel = new IndexColorModel(1, 2, r, g, b);
         } else {
            byte[] trToZ = inverted ? ImageSignatures.MARK_FF00 : ImageSignatures.MARK_00FF;

            colorModel = new IndexColorModel(1, 2, trToZ, trToZ, trToZ);
         }

         // One byte per pixel for the tile, e.g. 100 by 50 gives 5000.
         int tilesize = directory.getTileWidth() * directory.getTileHeight();

         int segmentsize = 0;

         // Only a single block is probed, through readBlock; if its length equals tilesize the
         // data holds one byte per pixel and an interleaved byte raster is used, and otherwise, or
         // for photometric 0, the samples are treated as packed bits.
         if (hasStripData() && getBlockCount() == 1) {
            segmentsize = readBlock(0).length;
         }

         if ((segmentsize == tilesize) && !allbitsinbyte) {
            raster =
               Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, directory.getTileWidth(), directory.getTileHeight(),
                  1, null);
            sampleModel =
               new PixelInterleavedSampleModel(directory.getSampleFormat(), directory.getTileWidth(), directory
               .getTileHeight(), samples, samples * directory.getTileWidth(), new int[] { 0 });
         } else {
            raster =
               Raster.createPackedRaster(DataBuffer.TYPE_BYTE, directory.getTileWidth(), directory.getTileHeight(), 1,
                  1, null);
            sampleModel =
               new MultiPixelPackedSampleModel(directory.getSampleFormat(), directory.getTileWidth(), directory
               .getTileHeight(), directory.getPixelBitStride());
         }

         return;
      }
      case 2:

      case 3:

      case 6: {
         int sampleFormat = directory.getSampleFormat();
         // Band offsets give the position of band i within a pixel.
         int[] bandOffsets = new int[directory.getSamplesPerPixel()];

         // compression 7 stores the bands in reverse order
         if (directory.getCompression() == 7) {
            // With 3 samples the offsets become 2, 1, 0.
            for (int i = 0; i < bandOffsets.length; i++) {
               bandOffsets[i] = directory.getSamplesPerPixel() - 1 - i;
            }
         } else {
            for (int i = 0; i < bandOffsets.length; i++) {
               bandOffsets[i] = i;
            }
         }

         // Sample formats 0 and 1 get 8-bit component models chosen by sample count, with an alpha
         // channel for 2 and 4 samples; any other format falls back to a packed 24-bit RGB model
         // whose raster supplies the sample model.
         switch (sampleFormat) {
         case 0:
         case 1: {
            sampleModel =
               new PixelInterleavedSampleModel(sampleFormat, directory.getTileWidth(), directory.getTileHeight(), samples,
                  samples * directory.getTileWidth(), bandOffsets);

            if (samples == 4) {
               colorModel =
                  new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8, 8 }, true, false,
                     Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
            } else if (samples == 3) {
               colorModel =
                  new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false,
                     Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            } else if (samples == 2) {
               colorModel =
                  new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { 8, 8 }, true, false,
                     Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
            } else if (samples == 1) {
               colorModel =
                  new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { 8 }, false, false,
                     Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
            raster = colorModel.createCompatibleWritableRaster(directory.getTileWidth(), directory.getTileHeight());
            break;
         }
         default: {
            colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF, 0x0);

            raster = colorModel.createCompatibleWritableRaster(directory.getTileWidth(), directory.getTileHeight());
            sampleModel = raster.getSampleModel();
            break;
         }
         }
         break;
      }
      case 4:

      case 5: {
         final boolean interleavedRgb = false;
         int datatype = DataBuffer.TYPE_BYTE;
         int[] bandOffsets = new int[directory.getSamplesPerPixel()];

         // compression 7 stores the bands in reverse order
         if (directory.getCompression() == 7) {
            for (int i = 0; i < bandOffsets.length; i++) {
               bandOffsets[i] = directory.getSamplesPerPixel() - 1 - i;
            }
         } else {
            for (int i = 0; i < bandOffsets.length; i++) {
               bandOffsets[i] = i;
            }
         }

         if (interleavedRgb) {
            int b = 3;
            raster = Raster.createInterleavedRaster(DataBuffer.TYPE_USHORT, directory.getTileWidth(),
               directory.getTileHeight(), b, null);
            sampleModel =
               new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, directory.getTileWidth(), directory.getTileHeight(),
                  b, b * directory.getTileWidth(), bandOffsets);
         } else {
            int b = 1;
            int bp = directory.getBitsPerSample();

            // 4 bits per sample uses packed pixels, 8 uses one byte per sample, and 16 uses
            // unsigned shorts.
            if (bp == 4) {
               sampleModel = new MultiPixelPackedSampleModel(datatype, directory.getTileWidth(), directory.getTileHeight(), bp);
            } else if (bp == 8) {
               sampleModel =
                  new PixelInterleavedSampleModel(datatype, directory.getTileWidth(), directory.getTileHeight(), b, b
                  * directory.getTileWidth(), bandOffsets);
            } else if (bp == 16) {
               datatype = DataBuffer.TYPE_USHORT;
               sampleModel =
                  new PixelInterleavedSampleModel(datatype, directory.getTileWidth(), directory.getTileHeight(), b, b
                  * directory.getTileWidth(), bandOffsets);
            }

            DataBuffer buffer = sampleModel.createDataBuffer();
            raster = Raster.createWritableRaster(sampleModel, buffer, null);

            DirectoryEntry colorMapEntry = directory.getEntry(320);
            if (colorMapEntry != null) {
               colorMap = colorMapEntry.getIntArray();
            }

            // The color map holds three equal runs of red, green and blue; e.g. 768 values give
            // clen 256, with green starting at 256 and blue at 512.
            if (colorMap != null) {
               int clen = colorMap.length / 3;
               // 16 bits per sample available
               byte[] r = new byte[clen];
               byte[] g = new byte[clen];
               byte[] bl = new byte[clen];

               int clen2 = clen;
               int clen3 = clen << 1;
               int shortval;
               if (datatype == DataBuffer.TYPE_SHORT) {
                  for (int ir = 0; ir < clen; ir++) {
                     // scale from 16bits to 8bits
                     shortval = (short) colorMap[ir];
                     shortval += 32768;
                     r[ir] = (byte) (shortval >> 8);

                     shortval = (short) colorMap[ir + clen2];
                     shortval += 32768;
                     g[ir] = (byte) (shortval >> 8);

                     shortval = (short) colorMap[ir + clen3];
                     shortval += 32768;
                     bl[ir] = (byte) (shortval >> 8);
                  }
               } else {
                  // Each 16-bit entry keeps its high byte, so 65535 becomes 255 and 32768 becomes
                  // 128.
                  for (int ir = 0; ir < clen; ir++) {
                     r[ir] = (byte) (((colorMap[ir] & 0xFFFF) >> 8) & 0xFFFF);
                     g[ir] = (byte) (((colorMap[ir + clen2] & 0xFFFF) >> 8) & 0xFFFF);
                     bl[ir] = (byte) (((colorMap[ir + clen3] & 0xFFFF) >> 8) & 0xFFFF);
                  }
               }

               directory.getColorMap();
               // The palette has clen entries, and its index width is the bits per sample.
               colorModel = new IndexColorModel(bp, clen, r, g, bl);
            } else {
               // Without a color map the data gets an sRGB model with 8 bits per band.
               colorModel =
                  new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false,
                     Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
         }
         break;
      }
      case 9:

      case 10: {
         // Photometric 9 and 10 use the per-band bit counts from the directory and an sRGB model
         // with alpha.
         int sampleFormat = directory.getSampleFormat();
         int[] bandOffsets = new int[directory.getSamplesPerPixel()];
         for (int i = 0; i < bandOffsets.length; i++) {
            bandOffsets[i] = i;
         }
         sampleModel =
            new PixelInterleavedSampleModel(sampleFormat, directory.getTileWidth(), directory.getTileHeight(), samples,
               samples * directory.getTileWidth(), bandOffsets);
         int[] bps = directory.getBitsPerSampleArray();
         colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), bps, true, false,
            Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
         raster = colorModel.createCompatibleWritableRaster(directory.getTileWidth(), directory.getTileHeight());
         break;
      }
      case 13:

      case 14: {
         // Photometric 13 and 14 use plain band order and an opaque sRGB model with 8 bits per
         // band.
         int[] bandOffsets = new int[samples];
         for (int i = 0; i < samples; i++) {
            bandOffsets[i] = i;
         }
         sampleModel =
            new PixelInterleavedSampleModel(directory.getSampleFormat(), directory.getTileWidth(), directory
            .getTileHeight(), samples, samples * directory.getTileWidth(), bandOffsets);
         DataBuffer buffer = sampleModel.createDataBuffer();
         raster = Raster.createWritableRaster(sampleModel, buffer, null);
         colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false,
            false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
         break;
      }
      default: {
         Logger.logInfo("unknown type of tiff-image: " + photometric);
         break;
      }
      }
   }

   /**
    * Maps a compression code to a label for log messages; codes not listed produce a text
    * containing the number.
    */
   public static String compressionName(int compressionCode) {
      if (compressionCode == 8) {
         return "COMPRESSION_DEFLATE";
      } else if (compressionCode == 32773) {
         return "COMPRESSION_PACKBITS";
      } else if (compressionCode == 1) {
         return "COMPRESSION_NONE";
      } else if (compressionCode == 2) {
         return "COMPRESSION_CCITT_GROUP3_1D_MODIFIED_HUFFMAN";
      } else if (compressionCode == 3) {
         return "COMPRESSION_CCITT T4";
      } else if (compressionCode == 4) {
         return "COMPRESSION_CCITT T6";
      } else if (compressionCode == 5) {
         return "COMPRESSION_LZW";
      } else if (compressionCode == 6) {
         return "COMPRESSION_JPEG 6.0";
      } else if (compressionCode == 7) {
         return "COMPRESSION_JPEG_POST_6_0 6.0";
      } else if (compressionCode == 8) {
         return "COMPRESSION_DEFLATED_OFFICIAL";
      } else if (compressionCode == 32766) {
         return "COMPRESSION_NEXT";
      } else if (compressionCode == 32771) {
         return "COMPRESSION_NONE_WORD_ALIGNED";
      } else if (compressionCode == 32773) {
         return "COMPRESSION_PACKBITS";
      } else if (compressionCode == 32809) {
         return "COMPRESSION_THUNDERSCAN";
      } else if (compressionCode == 32946) {
         return "COMPRESSION_DEFLATED_INOFFICIAL";
      } else if (compressionCode == 34661) {
         return "COMPRESSION_JBIG";
      } else if (compressionCode == 34676) {
         return "COMPRESSION_SGI_LOG_RLE";
      } else if (compressionCode == 34677) {
         return "COMPRESSION_SGI_LOG_24_PACKED";
      } else if (compressionCode == 34715) {
         return "COMPRESSION_JBIG2";
      } else {
         return "not supported compression (" + compressionCode + ")";
      }
   }
}
