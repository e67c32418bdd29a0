/*
 * Package-private holder of two long arrays and a BitSet, all initially null.
 */
package seltato;

import java.util.BitSet;

class NodeBuffer {

    long[] longs;
    
    BitSet bits;
    
    long[] hashes;
    
}
