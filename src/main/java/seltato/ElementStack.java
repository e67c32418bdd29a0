/*
 * An array-backed LIFO stack of XmlElement2 elements that starts with 16 slots; push doubles the
 * array once only one free slot remains (pushing the 16th element grows it to 32). pop and peek do
 * not check for emptiness, so callers test size() first.
 */
package seltato;

import java.util.Arrays;

public class ElementStack {

    XmlElement2[] elements;
    int size = 0;

    public ElementStack() {
        this.elements = new XmlElement2[16];
    }

    public void push(final XmlElement2 e) {
        if(size+1>=this.elements.length) {
            this.elements = Arrays.copyOf(this.elements, this.elements.length*2);
        }
        this.elements[this.size++] = e;
    }

    public XmlElement2 pop() {
        this.size--;
        return this.elements[this.size];
    }

    public XmlElement2 peek() {
        return this.elements[this.size-1];
    }

    public int size() {
        return this.size;
    }

    public void clear() {
        for(int ii=0;ii<this.elements.length;ii++) {
            this.elements[ii] = null;
        }
        this.size = 0;
    }

}
