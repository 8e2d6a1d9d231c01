/*
 * Writes a string to a file as UTF-8 bytes, replacing any existing content, and try-with-resources
 * closes the stream even when the write fails.
 */
package nl.zendefen.core.utils.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class TextFiles {
    private TextFiles() {
    }

    public static void writeUtf8(File file, String content) throws IOException {
        try (FileOutputStream writer = new FileOutputStream(file)) {
            writer.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
