package util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * File helpers for the log files, which live on the external storage.
 */
public final class FileUtils {

    /**
     * The file path.extension under the external storage directory (not created here).
     */
    public static File getLogFile(String path, String extension) {
        return new File(Environment.getExternalStorageDirectory(), path + "." + extension);
    }

    /**
     * Creates the parent folders, then an empty file when isFile, else a folder.
     */
    public static boolean createFile(File file, boolean isFile) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!isFile) {
            return file.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Writes each line followed by a line break; a null list writes nothing.
     */
    public static boolean writeLines(File file, List<String> lines, boolean append) {
        if (lines == null) {
            return false;
        }
        try (Writer writer = new FileWriter(file, append)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
