/*
 * A TlsException subtype that carries an input stream and an output stream, each set through its
 * own setter.
 */
package seltato;

import java.io.InputStream;
import java.io.OutputStream;

public class TlsStreamHolder extends TlsException {
    private InputStream input;
    private OutputStream output;

    public void setInput(InputStream stInput) {
        this.input = stInput;
    }

    public void setOutput(OutputStream stOutput) {
        this.output = stOutput;
    }
}
