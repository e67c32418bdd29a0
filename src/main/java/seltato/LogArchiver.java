/*
 * Compresses one file on its own thread into a sibling file named by appending ".gz" to the
 * source's absolute path, then deletes the source. LogManager starts one after a daily rollover to
 * archive the file it just closed. The source is copied through a GZIP stream, and both streams
 * are closed in finally even when the copy fails. The source is deleted only if the copy succeeded
 * and the compressed stream closed cleanly.
 */
package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class LogArchiver extends Thread {
    private File file;

    public LogArchiver(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        InputStream istream = null;
        OutputStream ostream = null;
        // Closing the GZIP stream writes its trailer, so a failed close may leave an incomplete
        // archive and must keep the source file.
        boolean zipClosed = true;
        try {
            Logger.logDetail("Zipping yesterday's log file "
                    + file.getAbsolutePath());
            istream = new FileInputStream(file);
            ostream =
                    new GZIPOutputStream(new FileOutputStream(file.getAbsolutePath()
                            + ".gz"));
            StreamUtil.copy(istream, ostream);
        } catch (Exception ex) {
            Logger.logError("Could not zip yesterday's log file "
                    + file.getAbsolutePath() + ": " + ex.getMessage());
            // The finally block still runs before this return, closing whatever streams were
            // opened, and the source is kept.
            return;
        } finally {
            if (null != istream) {
                try {
                    istream.close();
                } catch (IOException ex) {
                    Logger.logError("Could not close yesterday's log file "
                            + file.getAbsolutePath() + " after zipping it: " + ex.getMessage());
                }
            } // end of if ()
            if (null != ostream) {
                try {
                    ostream.close();
                } catch (IOException ex) {
                    zipClosed = false;
                    Logger.logError("Could not close the zipped yesterday's log file "
                            + file.getAbsolutePath() + ".gz: " + ex.getMessage());
                }
            } // end of if ()
        } // end of finally
        if (!zipClosed) {
            return;
        }
        Logger.logDetail("Deleting yesterday's log file "
                + file.getAbsolutePath() + " since the zipping has finished.");
        // A failure closing only the input stream does not block this deletion.
        file.delete();
    } // end of run()
}
