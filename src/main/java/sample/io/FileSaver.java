package sample.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class FileSaver {

    public static boolean saveToFileWithConfirm(String path, String fileName, String text) {
        return saveToFileWithConfirm(path, fileName, text, Charset.forName("UTF-8"));
    }

    public static boolean saveToFileWithConfirm(String path, String fileName, String text, Charset charset) {
        File saveFile = new File(path, fileName);
        File parent = saveFile.getParentFile();
        // Missing parent folders are created first; the result of mkdirs is ignored, so a failure
        // shows up as a false return from the write below.
        parent.mkdirs();
        BufferedWriter out = null;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(saveFile),
                    charset.name());
            out = new BufferedWriter(outputStreamWriter);
            // Returning true here still runs the finally block, so the buffered text is flushed by
            // close before the caller sees success.
            out.write(text);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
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
