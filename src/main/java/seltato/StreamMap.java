/*
 * Holds four index arrays for a packed archive.
 */
package seltato;

/**
 * Index tables linking folders, packed streams and files.
 */
class StreamMap {
    int[] folderIndices;
    long[] packedStreamOffsets;
    int[] folderFirstFiles;
    int[] fileFolderIndices;

    @Override
    public String toString() {
        return "StreamMap with indices of " + folderIndices.length +
                " folders, offsets of " + packedStreamOffsets.length +
                " packed streams, first files of " + folderFirstFiles.length +
                " folders and folder indices for " + fileFolderIndices.length +
                " files";
    }
}
