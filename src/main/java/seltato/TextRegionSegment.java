/*
 * Parses a JBIG2 text region segment, then decodes the region and places it into the page through
 * the decoder. readSegment reads the region flags, the optional Huffman table selection and
 * refinement pixel offsets, and the instance count, filling the public flag fields and the private
 * standard-table choices. decodeTextRegion gathers exported symbols from referred symbol
 * dictionaries. It then prepares either Huffman symbol-ID codes or the arithmetic contexts shared
 * through the Jbig2Decoder, and hands everything to a RegionDecoder. The immediate flag given at
 * construction is passed on when the region is placed.
 */
package seltato;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextRegionSegment extends Jbig2Segment
{
    /**
     * Passed unchanged to placeRegion after decoding.
     */
    private boolean immediate;
    /**
     * Several flags keep the masked bits rather than shifted values: sbRefine is 0 or 2,
     * transposed 0 or 0x40, sbDefPixel 0 or 0x200, and sbRTemplate 0 or 0x8000. Code only tests
     * them against zero.
     */
    public int sbHuff;
    public int sbRefine;
    public int logSbStrips;
    public int sbStrips;
    public int refCorner;
    public int transposed;
    public int sbCombOp;
    public int sbDefPixel;
    public int sbDsOffset;
    public int sbRTemplate;
    public int sbNumInstances;
    
    /**
     * Standard Huffman tables chosen from the Huffman flags. Each stays null when its selector
     * names a custom or unlisted table, and all stay null with arithmetic coding.
     */
    private int[][] fsTable;
    private int[][] dsTable;
    private int[][] dtTable;
    private int[][] rdwTable;
    private int[][] rdhTable;
    private int[][] rdxTable;
    private int[][] rdyTable;
    private int[][] rsizeTable;
    
    /**
     * Four refinement adaptive-template offsets. They are read only when refinement is on with
     * template 0, and stay zero otherwise.
     */
    private byte[] refinementAtPixels;
    
    public TextRegionSegment(final boolean immediate) {
        this.immediate = immediate;
        refinementAtPixels = new byte[4];
        for (int i = 0; i < refinementAtPixels.length; ++i) {
            refinementAtPixels[i] = 0;
        }
    }
    
    @Override
    public void readSegment(final DataReader reader, final Jbig2Decoder jbig2Decoder) throws IOException {
        super.readSegment(reader, jbig2Decoder);
        // Bit layout: 0 Huffman, 1 refine, 2-3 log2 of the strip count, 4-5 reference corner, 6
        // transposed, 7-8 combination operator, 9 default pixel, 10-14 signed DS offset, 15
        // refinement template.
        final short regionFlags = reader.readShort();
        sbHuff = (regionFlags & 0x1);
        sbRefine = (regionFlags & 0x2);
        logSbStrips = (regionFlags & 0xC) >> 2;
        // For example, logSbStrips 2 gives 4 strips.
        sbStrips = 1 << logSbStrips;
        refCorner = (regionFlags & 0x30) >> 4;
        transposed = (regionFlags & 0x40);
        sbCombOp = (regionFlags & 0x180) >> 7;
        sbDefPixel = (regionFlags & 0x200);
        sbDsOffset = (regionFlags & 0x7C00) >> 10;
        // the 5-bit offset is signed
        if (sbDsOffset > 15) {
            // For example, raw 31 becomes -1 and raw 16 becomes -16, while 0 to 15 stay positive.
            sbDsOffset -= 32;
        }
        sbRTemplate = (regionFlags & 0x8000);
        // The -1 is only a placeholder. huffmanFlags is read whenever sbHuff is set, and only then
        // are its bits used.
        short huffmanFlags = -1;
        if (sbHuff != 0) {
            huffmanFlags = reader.readShort();
            if ((huffmanFlags & 0x8000) != 0x0) {
                Logger.logInfo("textregions huffman flag bit 15 is reserved but has nonzero-value");
            }
        }
        // Field order follows the stream: Huffman flags, optional AT bytes, then the instance
        // count.
        if (sbRefine != 0 && sbRTemplate == 0) {
            reader.readFully(refinementAtPixels);
        }
        sbNumInstances = reader.readInt();
        if (sbHuff != 0) {
            // Each 2-bit selector picks one of the standard tables. A value of 3 names a custom
            // table, which is only logged here.
            final int fsType = huffmanFlags & 0x3;
            switch (fsType) {
                case 0: {
                    fsTable = HuffmanTables.TABLE_B6;
                    break;
                }
                case 1: {
                    fsTable = HuffmanTables.TABLE_B7;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized FS huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid FS huffman table with type " + fsType);
                    break;
                }
            }
            final int dsType = (huffmanFlags & 0xC) >> 2;
            switch (dsType) {
                case 0: {
                    dsTable = HuffmanTables.TABLE_B8;
                    break;
                }
                case 1: {
                    dsTable = HuffmanTables.TABLE_B9;
                    break;
                }
                case 2: {
                    dsTable = HuffmanTables.TABLE_B10;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized DS huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid DS huffman table with type " + dsType);
                    break;
                }
            }
            final int dtType = (huffmanFlags & 0x30) >> 4;
            switch (dtType) {
                case 0: {
                    dtTable = HuffmanTables.TABLE_B11;
                    break;
                }
                case 1: {
                    dtTable = HuffmanTables.TABLE_B12;
                    break;
                }
                case 2: {
                    dtTable = HuffmanTables.TABLE_B13;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized DT huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid DT huffman table with type " + dtType);
                    break;
                }
            }
            // The refinement selectors RDW, RDH, RDX and RDY share tables B14 and B15. The value 2
            // reaches the invalid branch and leaves the table null.
            final int rdwType = (huffmanFlags & 0xC0) >> 6;
            switch (rdwType) {
                case 0: {
                    rdwTable = HuffmanTables.TABLE_B14;
                    break;
                }
                case 1: {
                    rdwTable = HuffmanTables.TABLE_B15;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized RDW huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid RDW huffman table with type " + rdwType);
                    break;
                }
            }
            final int rdhType = (huffmanFlags & 0x300) >> 8;
            switch (rdhType) {
                case 0: {
                    rdhTable = HuffmanTables.TABLE_B14;
                    break;
                }
                case 1: {
                    rdhTable = HuffmanTables.TABLE_B15;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized RDH huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid RDH huffman table with type " + rdhType);
                    break;
                }
            }
            final int rdxType = (huffmanFlags & 0xC00) >> 10;
            switch (rdxType) {
                case 0: {
                    rdxTable = HuffmanTables.TABLE_B14;
                    break;
                }
                case 1: {
                    rdxTable = HuffmanTables.TABLE_B15;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized RDX huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid RDX huffman table with type " + rdxType);
                    break;
                }
            }
            final int rdyType = (huffmanFlags & 0x3000) >> 12;
            switch (rdyType) {
                case 0: {
                    rdyTable = HuffmanTables.TABLE_B14;
                    break;
                }
                case 1: {
                    rdyTable = HuffmanTables.TABLE_B15;
                    break;
                }
                case 3: {
                    Logger.logInfo("customized RDY huffman table");
                    break;
                }
                default: {
                    Logger.logInfo("invalid RDY huffman table with type " + rdyType);
                    break;
                }
            }
            // The one-bit size selector picks B1 when clear. A set bit is only logged.
            final int rsizeType = (huffmanFlags & 0x4000) >> 14;
            switch (rsizeType) {
                case 0: {
                    rsizeTable = HuffmanTables.TABLE_B1;
                    break;
                }
                default: {
                    Logger.logInfo("customized RDY huffman table");
                    break;
                }
            }
        }
        // Region data follows the header directly, so decoding continues from the current reader
        // position.
        this.decodeTextRegion(reader, jbig2Decoder);
    }
    
    /**
     * Relies on readSegment having filled the flags and tables first.
     */
    private final void decodeTextRegion(final DataReader reader, final Jbig2Decoder jbig2Decoder) throws IOException {
        final List<SymbolDictionary> symbolDictionaries = new ArrayList<SymbolDictionary>();
        final List<Segment> tableSegments = new ArrayList<Segment>();
        int symbolCount = 0;
        final int referredCount = this.getReferredSegmentCount();
        final int[] referredSegments = this.getReferredSegments();
        // Referred segments of type 0 contribute their exported symbols and count, and type 53
        // segments are collected as tables. Unresolved numbers and other types are passed over.
        for (int i = 0; i < referredCount; ++i) {
            final Segment segment = jbig2Decoder.findSegment(referredSegments[i]);
            if (segment != null) {
                switch (segment.getSegmentType()) {
                    case 0: {
                        symbolDictionaries.add((SymbolDictionary)segment);
                        symbolCount += ((SymbolDictionary)segment).exportedSymbolCount;
                        break;
                    }
                    case 53: {
                        tableSegments.add(segment);
                        break;
                    }
                }
            }
        }
        // symbolCodeLength becomes the ceiling of log2(symbolCount). For 5 symbols, n runs 1, 2,
        // 4, giving 3 bits; 0 or 1 symbol gives 0.
        int symbolCodeLength = 0;
        int symbolIndex = 0;
        // number of bits needed to address every symbol
        for (int n = 1; n < symbolCount; n <<= 1) {
            ++symbolCodeLength;
        }
        final RegionDecoder[] symbols = new RegionDecoder[symbolCount];
        // Symbol IDs follow the order in which dictionaries were referred, with each dictionary's
        // exports kept in their own order.
        for (final SymbolDictionary symbolDictionary : symbolDictionaries) {
            if (symbolDictionary.getSegmentType() == 0) {
                final RegionDecoder[] exported = symbolDictionary.getSymbols();
                for (int j = 0; j < exported.length; ++j) {
                    symbols[symbolIndex++] = exported[j];
                }
            }
        }
        final ArithmeticContexts arithmeticContexts = jbig2Decoder.getArithmeticContexts();
        final HuffmanBuilder huffmanBuilder = jbig2Decoder.getHuffmanBuilder();
        final RefinementContexts refinementContexts = jbig2Decoder.getRefinementContexts();
        final boolean huffman = sbHuff != 0;
        // The 35 run-code entries get one more row as a terminator. symbolCodeLengths has one
        // extra row for the same purpose.
        final int[][] runCodeLengths = new int[36][4];
        final int[][] symbolCodeLengths = new int[symbolCount + 1][4];
        int[][] symbolCodeTable = null;
        if (huffman) {
            // The Huffman symbol-ID code lengths start on a byte boundary.
            reader.skipToByteBoundary();
            // Entries 0 to 31 stand for the code lengths themselves, and each gets a 4-bit prefix
            // length from the stream.
            for (int k = 0; k < 32; ++k) {
                runCodeLengths[k] = new int[] { k, reader.readBits(4), 0, 0 };
            }
            // The third field is the count of extra bits: 2, 3 and 7 for the repeat code based at
            // 259 and the zero-run codes based at 515 and 523.
            runCodeLengths[32] = new int[] { 259, reader.readBits(4), 2, 0 };
            runCodeLengths[33] = new int[] { 515, reader.readBits(4), 3, 0 };
            runCodeLengths[34] = new int[] { 523, reader.readBits(4), 7, 0 };
            // A -1 in the third field marks the terminator row, as it does for row symbolCount
            // below.
            runCodeLengths[35] = new int[] { 0, 0, -1 };
            final int[][] runCodeTable = huffmanBuilder.buildTable(runCodeLengths, 35);
            for (int l = 0; l < symbolCount; ++l) {
                symbolCodeLengths[l] = new int[] { l, 0, 0, 0 };
            }
            int index = 0;
            // Each decoded value sets one length, repeats the previous one, or writes zeros, until
            // every symbol has a length.
            while (index < symbolCount) {
                int code = huffmanBuilder.decode(runCodeTable);
                // Values above 512 write code - 512 zero lengths, so 515 gives 3 zeros. The run is
                // cut at symbolCount.
                if (code > 512) {
                    // run of zero lengths
                    for (int count = code - 512; count != 0 && index < symbolCount; --count) {
                        symbolCodeLengths[index++][1] = 0;
                    }
                }
                else if (code > 256) {
                    // repeat the previous length
                    for (int count = code - 256; count != 0 && index < symbolCount; ++index, --count) {
                        // Writes code - 256 copies of the preceding length, so 259 gives 3. This
                        // run is also capped at symbolCount.
                        symbolCodeLengths[index][1] = symbolCodeLengths[index - 1][1];
                    }
                }
                else {
                    // Values up to 256 set this symbol's length directly, and a length of 0 gives
                    // the symbol no code.
                    symbolCodeLengths[index++][1] = code;
                }
            }
            symbolCodeLengths[symbolCount][1] = 0;
            symbolCodeLengths[symbolCount][2] = -1;
            // Codes are built from the lengths. The stream is realigned to a byte after the table.
            symbolCodeTable = huffmanBuilder.buildTable(symbolCodeLengths, symbolCount);
            reader.skipToByteBoundary();
        }
        else {
            // Arithmetic coding instead uses the decoder-wide contexts, which are told the
            // symbol-ID width and reset for this region.
            arithmeticContexts.setSymbolCodeLength(symbolCodeLength);
            arithmeticContexts.resetContexts();
        }
        if (sbRefine != 0) {
            // sbRTemplate is passed as its masked value, 0 or 0x8000.
            arithmeticContexts.resetRefinementContexts(sbRTemplate, null);
        }
        // regionWidth and regionHeight are inherited fields.
        final RegionDecoder region = new RegionDecoder(regionWidth, regionHeight, arithmeticContexts, huffmanBuilder, refinementContexts);
        region.readTextRegion(huffman, sbRefine != 0, sbNumInstances, logSbStrips, symbolCount, symbolCodeTable, symbolCodeLength, symbols, sbDefPixel, sbCombOp, transposed != 0, refCorner, sbDsOffset, fsTable, dsTable, dtTable, rdwTable, rdhTable, rdxTable, rdyTable, rsizeTable, sbRTemplate, refinementAtPixels, reader);
        // The decoded region is placed through the decoder with the immediate flag. The reader is
        // then realigned to a byte boundary for the next segment.
        this.placeRegion(jbig2Decoder, region, immediate);
        reader.skipToByteBoundary();
    }
    
    @Override
    public String toString() {
        // Prints the stored values, so masked flags show as 2, 64, 512 or 32768 rather than 1.
        return "SD_HUFF=" + sbHuff + " SB_REFINE=" + sbRefine + " LOG_SB_STRIPS=" + logSbStrips + " SB_STRIPS=" + sbStrips + " REF_CORNER=" + refCorner + " TRANSPOSED=" + transposed + " SB_COMB_OP=" + sbCombOp + " SB_DEF_PIXEL=" + sbDefPixel + " SB_DS_OFFSET=" + sbDsOffset + " SB_R_TEMPLATE=" + sbRTemplate + " SB_NUM_INSTANCES=" + sbNumInstances;
    }
}
