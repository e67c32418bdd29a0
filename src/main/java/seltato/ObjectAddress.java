package seltato;

/**
 * When accessing objects within a PDF document previous locations are stored here.
 */
public class ObjectAddress {

  /** Either of the address fields depending on whether the object has been compressed. */
  private int address, streamNumber;
  
  /** The object index within a compresses object stream. */
  private int index;
  
  /** The generation number. */
  private int generation;
  
  /** True if compressed. */
  private boolean compressed;

  /** True if object stream. */
  private boolean objectStream;

  /**
   * Creates an instance for a uncompressed object.
   * @param address the address
   * @param generation the generation number of the object
   */
  public ObjectAddress(int address, int generation) {
    // Leaves objectStream false and streamNumber and index unset, so getStreamNumber and getIndex
    // throw for this instance.
    this.address = address;
    this.generation = generation;
    this.compressed = false;
  }

  /**
   * Creates an instance for a uncompressed object.
   * @param address the address
   * @param generation the generation number of the object
   * @param isObjectStream true if the object is a PDF object stream container
   */
  public ObjectAddress(int address, int generation, boolean isObjectStream) {
    this.address = address;
    this.generation = generation;
    this.objectStream = isObjectStream;
    this.compressed = false;
  }

  /**
   * Creates an instance for a compressed object.
   * @param streamNumber the object number of the containing object stream
   * @param index the object's position within the object stream
   * @param generation the generation number of the object
   */
  public ObjectAddress(int streamNumber, int index, int generation) {
    // Only this constructor sets compressed, so only it makes getStreamNumber and getIndex usable;
    // address stays at its default of 0.
    this.streamNumber = streamNumber;
    this.index = index;
    this.generation = generation;
    this.compressed = true;
  }

  /**
   * Returns whether the object is compressed.
   * @return true in case of a compressed object
   */
  public boolean isCompressed() {
    return compressed;
  }

  /**
   * Returns whether the object is an object stream.
   * @return true in case of an object stream
   */
  public boolean isObjectStream() {
    return objectStream;
  }

  /**
   * Returns the address (offset to start in file).
   * @return the stored address offset
   */
  public int getOffset() {
    // A compressed object has no file offset of its own and must be located through its containing
    // stream.
    if (compressed) {
      throw new IllegalStateException("This is a compressed object's address!");
    }
    return address;
  }

  /**
   * Returns the stream number of a compressed object.
   * @return the object number of the object stream that contains the uncompressed object
   */
  public int getStreamNumber() {
    // streamNumber and index are assigned only for compressed objects, so reading them otherwise
    // is refused.
    if (!compressed) {
      throw new IllegalStateException("This is a uncompressed object's address!");
    }
    return streamNumber;
  }

  /**
   * Returns the index of a compressed object.
   * @return the objects index within the decoded object stream as stored in the xref
   */
  public int getIndex() {
    if (!compressed) {
      throw new IllegalStateException("This is a uncompressed object's address!");
    }
    return index;
  }

  /**
   * Returns the generation.
   * @return the generation number
   */
  public int getGeneration() {
    return generation;
  }

  @Override
  public String toString() {
    // Prints the address field only, which is 0 for compressed objects.
    return String.valueOf(address);
  }
  
} // End class ObjectAddress

// ---------------------------------------------------------------------
