/*
 * Extracts every entry of a zip archive into a destination folder, recreating its folder
 * structure. Entries are handled in archive order from one ZipInputStream. Each entry's path is
 * resolved against the destination and canonicalised before anything is written. A path that
 * escapes the destination aborts the whole extraction with an IOException, and entries already
 * extracted stay on disk.
 */
package nl.zendefen.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private ZipExtractor() {}

    public static void extractZip(File file, File destinationPath) throws IOException {
        Objects.requireNonNull(file);
        Objects.requireNonNull(destinationPath);

        String name;
        File output; // The output file/dir to create
        ZipEntry entry;

        try (ZipInputStream is = new ZipInputStream(new FileInputStream(file))){
            String destinationCanonical = destinationPath.getCanonicalPath();

            while ((entry = is.getNextEntry()) != null) {
                name = entry.getName();
                if (name == null || name.isEmpty())
                    continue;

                output = new File(destinationPath, name);

                // Refuse entries that would end up outside the destination directory
                String outputCanonical = output.getCanonicalPath();
                // Matching destination plus separator stops prefix siblings: with destination
                // /out, entry ../x resolves to /x, and /outside shares /out but not /out/, so both
                // are rejected.
                if (!outputCanonical.equals(destinationCanonical)
                        && !outputCanonical.startsWith(destinationCanonical + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + name);
                }

                // Create directories
                if (entry.isDirectory()) {
                    if (!output.exists() && !output.mkdirs()) {
                        throw new IOException("Could not create folder " + output.getPath());
                    }
                    continue;
                }

                // Create target directory
                File target_dir = output.getParentFile();
                if (!target_dir.exists() && !target_dir.mkdirs()) {
                    throw new IOException("Could no create target directory " + target_dir.getPath());
                }

                // Extract file
                try (FileOutputStream fos = new FileOutputStream(output)) {
                    // ZipInputStream reads end at the close of the current entry, so copyStream
                    // writes only this entry's bytes and leaves the stream ready for getNextEntry;
                    // an existing target file is overwritten.
                    Utils.copyStream(is, fos, 4096);
                } catch (IOException ioex) {
                    throw ioex;
                }
            }

            is.closeEntry();
        }
    }
}
