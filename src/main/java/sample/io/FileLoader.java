/*
 * Reads a whole file into a String, decoding it as UTF-8; loadSettingsFile does the same for the
 * settings file named by ComPortResolver.
 */
package sample.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sample.core.ComPortResolver;

public class FileLoader {

    public static String loadFile(File file) throws IOException {
        // Decodes as UTF-8, the charset FileSaver writes with.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String loadSettingsFile() throws IOException {
        return loadFile(new File(ComPortResolver.getSettingsFileName()));
    }

}
