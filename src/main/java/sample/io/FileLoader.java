package sample.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import sample.core.ComPortResolver;

public class FileLoader {

    public static String loadFile(File file) throws IOException {
        // Decodes with the platform default charset, so a file written as UTF-8 by FileSaver reads
        // back correctly only where that default is UTF-8.
        return new String(Files.readAllBytes(file.toPath()));
    }

    public static String loadSettingsFile() throws IOException {
        return loadFile(new File(ComPortResolver.getSettingsFileName()));
    }

}
