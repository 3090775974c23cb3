/*
 * Writes a String to a file, creating missing parent folders first, and reports success as a
 * boolean instead of throwing.
 */
package sample.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class FileSaver {

    public static boolean saveToFileWithConfirm(String path, String fileName, String text) {
        // Defaults to UTF-8, the charset FileLoader decodes with.
        return saveToFileWithConfirm(path, fileName, text, Charset.forName("UTF-8"));
    }

    public static boolean saveToFileWithConfirm(String path, String fileName, String text, Charset charset) {
        File saveFile = new File(path, fileName);
        File parent = saveFile.getParentFile();
        // If the folder cannot be made, opening the stream below fails and false is returned.
        parent.mkdirs();
        BufferedWriter out = null;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(saveFile),
                    charset.name());
            out = new BufferedWriter(outputStreamWriter);
            // The buffered text is flushed before success is returned, so a failed write (a full
            // disk) returns false.
            out.write(text);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A failure while closing is only printed and does not change the result already
            // returned.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
