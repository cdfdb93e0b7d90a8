package com.dradania.casiolib.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a UTF-8 text file line by line, from the file system or from the app's assets.
 */
public final class FileReader {

    private final BufferedReader mReader;

    private FileReader(final InputStream stream) {
        mReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * @param file the file
     * @return a reader at the file's first line
     * @throws IOException when the file can't be opened
     */
    public static FileReader createFromFile(final File file) throws IOException {
        return new FileReader(new FileInputStream(file));
    }

    /**
     * @param context a context of the app
     * @param path path of the file under the app's assets
     * @return a reader at the file's first line
     * @throws IOException when the assets hold no such file
     */
    public static FileReader createFromAssets(final Context context, final String path) throws IOException {
        return new FileReader(context.getAssets().open(path));
    }

    /**
     * @return the next line without its line end, or {@code null} at the end of the file
     * @throws IOException when reading fails
     */
    public String readLine() throws IOException {
        return mReader.readLine();
    }

    /**
     * Closes the file. A failure to close is ignored, as nothing more is read.
     */
    public void close() {
        try {
            mReader.close();
        } catch (IOException e) {
            // Nothing is left to read.
        }
    }
}
