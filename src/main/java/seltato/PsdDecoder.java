/*
 * Reads an 8-bit greyscale or RGB Photoshop-format image from a seekable bit stream into a byte
 * raster with a matching colour model, which toImage wraps. readPsd checks the signature and takes
 * the channel count, size, depth and colour mode from the header. It then skips the colour-mode,
 * resource and layer sections and fills the raster from either run-length or raw channel data.
 * Samples are stored pixel-interleaved, so each source channel is scattered into every bands-th
 * byte. toImage is only meaningful after readPsd has succeeded.
 */
package seltato;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class PsdDecoder
{
    private WritableRaster raster;
    private ColorModel colorModel;
    
    public void readPsd(final BitInputStream inputStream) throws IOException, ImageFormatException {
        inputStream.getPosition();
        // Parsing always restarts at offset 0, whatever the stream position was.
        inputStream.seek(0L);
        final byte[] signature = new byte[4];
        inputStream.readFully(signature);
        if (!ArrayUtil.areEqual(signature, ImageSignatures.SIG_PSD)) {
            throw new ImageFormatException("image data has wrong header: " + Hex.toHexString(signature));
        }
        // The version is read and ignored, and 6 reserved bytes follow before the channel count.
        inputStream.readShort();
        inputStream.skip(6L);
        final short channels = inputStream.readShort();
        final int height = inputStream.readInt();
        final int width = inputStream.readInt();
        final short depth = inputStream.readShort();
        // Only 8 bits per channel is accepted, which lets the raster be byte-backed.
        if (depth != 8) {
            throw new ImageFormatException("psd images with depth " + depth + " are not supported");
        }
        final short colorMode = inputStream.readShort();
        // Mode 1 becomes a one-band grey model and mode 3 a three-band sRGB model, both opaque (1)
        // with byte transfer type (0). Every other mode throws.
        switch (colorMode) {
            case 1: {
                colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { 8 }, false, false, 1, 0);
                break;
            }
            case 3: {
                colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false, 1, 0);
                break;
            }
            default: {
                throw new ImageFormatException("psd images with mode " + colorMode + " are ot supported");
            }
        }
        // A byte ComponentColorModel creates a pixel-interleaved raster over a DataBufferByte,
        // which the casts below depend on.
        this.raster = this.colorModel.createCompatibleWritableRaster(width, height);
        final int bands = this.colorModel.getNumComponents();
        inputStream.readInt();
        if (colorMode == 2) {
            inputStream.readFully(new byte[768]);
        }
        // The image-resources section and then the layer-and-mask section are each skipped using
        // their leading length.
        inputStream.skipBytes(inputStream.readInt());
        inputStream.skipBytes(inputStream.readInt());
        if (inputStream.readShort() == 1) {
            // run-length compressed: byte counts of every channel row come first
            final int[] rowLengths = new int[channels * height];
            // Row byte counts are read as shorts, and the largest one sizes the packed buffer.
            int maxRowLength = 0;
            for (int j = 0; j < rowLengths.length; ++j) {
                rowLengths[j] = inputStream.readShort();
                if (rowLengths[j] > maxRowLength) {
                    maxRowLength = rowLengths[j];
                }
            }
            final int rowSize = width * bands;
            final byte[] unpackedRow = new byte[width];
            final byte[] packedRow = new byte[maxRowLength];
            final byte[] data = ((DataBufferByte)this.raster.getDataBuffer()).getData();
            for (int channel = 0; channel < channels; ++channel) {
                // rowOffset selects this channel's block of counts, because counts are stored
                // channel by channel.
                for (int rowOffset = channel * height, row = 0; row < height; ++row) {
                    inputStream.readFully(packedRow, 0, rowLengths[row + rowOffset]);
                    int column = 0;
                    this.unpackBits(packedRow, unpackedRow);
                    // Channels beyond the model's bands, such as an extra alpha channel, are read
                    // to keep the stream in step but are not stored. Channel c of column x goes to
                    // byte row*rowSize + x*bands + c. For example, with RGB and width 2, row 0
                    // channel 1 fills bytes 1 and 4.
                    for (int pos = 0; channel < bands && pos < rowSize; pos += bands, ++column) {
                        data[row * rowSize + pos + channel] = unpackedRow[column];
                    }
                }
            }
        }
        else {
            final int rowSize = width * bands;
            final byte[] rowData = new byte[rowSize];
            final byte[] data = ((DataBufferByte)this.raster.getDataBuffer()).getData();
            int offset = 0;
            if (colorMode == 1) {
                // Grey data is already one byte per pixel, so rows copy straight in. Copying stops
                // when less than a whole row of the buffer remains.
                while (offset <= data.length - rowSize) {
                    inputStream.readFully(rowData);
                    System.arraycopy(rowData, 0, data, offset, rowSize);
                    offset += rowSize;
                }
            }
            else {
                // channels are stored as separate planes
                final int planeSize = width * height;
                final byte[] red = new byte[width];
                final byte[] green = new byte[width];
                final byte[] blue = new byte[width];
                while (offset <= data.length - rowSize) {
                    // For each row, red is read at the current position. The stream then jumps
                    // planeSize - width ahead to the same row of the green plane, and again for
                    // blue, then seeks back to the next red row. For example, with width 4 and
                    // height 3, planeSize is 12: row 0 reads image-data bytes 0-3, 12-15 and
                    // 24-27, then returns to 4.
                    final long rowStart = inputStream.getPosition();
                    inputStream.readFully(red);
                    inputStream.skipBytes(planeSize - width);
                    inputStream.readFully(green);
                    inputStream.skipBytes(planeSize - width);
                    inputStream.readFully(blue);
                    inputStream.seek(rowStart + width);
                    int column = 0;
                    for (int pos = 0; pos < rowSize && column < width; ++column, pos += bands) {
                        rowData[pos] = red[column];
                        rowData[pos + 1] = green[column];
                        rowData[pos + 2] = blue[column];
                    }
                    System.arraycopy(rowData, 0, data, offset, rowSize);
                    offset += rowSize;
                }
            }
        }
    }
    
    // PackBits run-length decoding
    private final void unpackBits(final byte[] packed, final byte[] unpacked) {
        // Decoding stops once unpacked, sized to one row of width bytes, is full. packed must hold
        // enough bytes to produce that row.
        int in = 0;
        int out = 0;
        while (out < unpacked.length) {
            final int header = packed[in++];
            // A header from 0 to 127 copies header + 1 literal bytes. For example, 2 copies the
            // next 3 bytes.
            if (header >= 0) {
                final int count = header + 1;
                System.arraycopy(packed, in, unpacked, out, count);
                in += count;
                out += count;
            }
            else if (header != -128) {
                final byte value = packed[in++];
                for (int end = out - header + 1; out < end; unpacked[out++] = value) {}
            }
        }
    }
    
    /**
     * The image holds nulls if readPsd has not run.
     */
    public AbstractImage toImage() {
        return new PsdImage(colorModel, raster);
    }
}
