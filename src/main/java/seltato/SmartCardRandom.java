package seltato;

import java.util.Vector;

/**
 * Implements secure random generator by using random bits from smart card.
 */
public final  class SmartCardRandom extends java.util.Random {
  
  private int bufferPos = -1;
  private byte buffer[];
  private byte seed[];
  private CardApplication card;
  private int seedPos = 0;

  private int bytesRead = 0;
  private boolean seedUsed = false;

  private Vector buffers = new java.util.Vector();

  
  private boolean debug = false;

  private CardSlotHandler progressListener;

  /**
   * Create a new smart card random generator
   * @param seed Seed bytes, alternately used with the smart card random blocks.
   * @param card The smart card
   * @param pl Instance of Progress listener, get called when new buffer is read.
   */
  public SmartCardRandom(byte seed[], CardApplication card, 
                         CardSlotHandler pl) {
    this.card = card;
    this.progressListener = pl;
    this.seed = seed;
    // Force reading smart card first time next is called
    bufferPos = card.getMaxDataLength();
  }
  
  /**
   * See beskrivning of super class.
   */
  @Override
  protected int next(int bits) {
    if (debug)
      System.out.println("smart card random called with " + bits);
    int bytes = (bits + 7) / 8;
    int bufSize = card.getMaxDataLength();
    
    int accu = 0;
    int shiftBy = 0;
    bytesRead += bytes;
    for (; bytes > 0; bytes--) {
      if (bufferPos >= bufSize) {
      try {
        if (seedUsed && seed.length >= seedPos + bufSize) {
          buffer = new byte[bufSize];
          System.arraycopy(seed, seedPos, buffer, 0, bufSize);
          seedPos += bufSize;
          seedUsed = false;
        } else {
          buffer = card.getRandom(bufSize);
          buffers.addElement(buffer);
          if (seed != null)
            seedUsed = true;
        }
        int perc = (int) (100.0 * (1 - Math.exp(-0.0005 * bytesRead)));
        if (progressListener != null) 
          progressListener.recordOperation(perc);            
        if (debug)
          System.out.println("buffer = " + Asn1Dump.dump(buffer));          
      } catch (java.lang.Exception x) {
        Logger.logThrowable(x);
        throw new Error(x.toString());
      }
        bufferPos = 0;
      }
      byte bb = buffer[bufferPos];
      accu |= (bb & 0xFF) << (8 * shiftBy);
      bufferPos++;
      shiftBy++;
    }
    if (debug)
      System.out.println("number of random bytes from smart card = " + bytesRead);
    return bits < 32 ? accu & ((1 << bits) - 1) : accu;
  }
}
