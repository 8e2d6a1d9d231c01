/*
 * Static helpers for file and stream I/O: recursive file listing with a depth limit, relative path
 * computation, chunked stream copying, exact-length reads, reading whole text, and forwarding text
 * lines to the Logger. Public overloads check arguments with requireNonNull and hand off to one
 * core method per task. Each overload adds something: a default buffer size, a Reader or
 * InputStream wrapper, or a choice about closing the source. Readers built over an InputStream
 * decode with the platform default charset. The class has a private constructor and holds no
 * state.
 */
package nl.zendefen.core.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class Utils {
    private Utils() {}

    /**
     * Adds every non-directory under folder to results, depth first; directories are never added
     * themselves, only descended into with level increased by one.
     */
    private static void enumFilesRecursive(List<File> results, File folder, int level, int max_level) {
        // End reached?
        if (max_level >= 0 && level >= max_level) return;

        // Recurse into directories
        File[] collection = folder.listFiles();
        if (collection == null) return;
        for (File f : collection) {
            if (!f.isDirectory())
                results.add(f);
            else
                enumFilesRecursive(results, f, level + 1, max_level);
        }
    }

    /**
     * Recursively walk through a directory structure. A level < 0 as max_depth will
     * disable the level restriction (infinite recursion).
     * @param rootFolder The directory to start enumeration at
     * @param max_depth -1 or lower for unlimited recursion, 1 for current folder only, 2 for 1
     *                  subfolder level, and so on...
     * @return A list containing all resulting files.
     */
    public static List<File> enumFilesRecursive(File rootFolder, int max_depth) {
        Objects.requireNonNull(rootFolder);
        List<File> results = new ArrayList<>();
        // The root starts at level 0, which is what makes max_depth count folder levels as the
        // javadoc describes.
        enumFilesRecursive(results, rootFolder, 0, max_depth);
        return results;
    }

    /**
     * Recursively walk through a directory structure. A level < 0 as max_depth will
     * disable the level restriction (infinite recursion).
     * @param rootFolder The directory to start enumeration at
     * @param max_depth -1 or lower for unlimited recursion, 1 for current folder only, 2 for 1
     *                  subfolder level, and so on...
     * @return A list containing all resulting files.
     */
    public static List<File> enumFilesRecursive(String rootFolder, int max_depth) {
        return enumFilesRecursive(new File(Objects.requireNonNull(rootFolder)), max_depth);
    }

    /**
     * Transforms an absolute file path into a path relative to a given base path.
     *
     * @param absolutePath The file input path. *MUST* be a file.
     * @param basePath The base directory path.
     * @return A string containing the relative path.
     */
    public static String getRelativePath(File absolutePath, File basePath) {
        Objects.requireNonNull(absolutePath);
        Objects.requireNonNull(basePath);

        absolutePath = absolutePath.getAbsoluteFile();
        basePath = basePath.getAbsoluteFile();
        String basePathString = basePath.getPath();

        // Assumes the file path begins with the base path; the extra one skips the separator
        // unless the base already ends with one, so base /data and file /data/logs/a.txt give
        // logs/a.txt.
        int skip = basePathString.endsWith(File.separator) ? 0 : 1;
        return absolutePath.getPath().substring(basePathString.length() + skip);
    }

    /**
     * Transfers data from an input stream to an output stream.
     * @param in The input stream
     * @param out The output stream
     * @param bufferSize The number of bytes to read and write at once. Less than or equal to 0 for default size.
     * @return Returns the number of bytes transferred.
     */
    public static long copyStream(InputStream in, OutputStream out, int bufferSize, boolean flushWhile) throws IOException {
        Objects.requireNonNull(in);
        Objects.requireNonNull(out);

        // Any non-positive size falls back to 8 kiB, the same size the two-argument overload
        // passes.
        if (bufferSize <= 0)
            bufferSize = 8192;

        long bytes_total = 0;
        byte[] buffer = new byte[bufferSize];
        int length;

        // read returns -1 only at end of stream and may return fewer bytes than the buffer holds,
        // so only length bytes are written each round.
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
            // Flushing after each chunk pushes data onward as it arrives, at the cost of one flush
            // per read.
            if (flushWhile) {
                out.flush();
            }

            // The total is a long, so counts past 2 GiB do not overflow; 20000 bytes through an
            // 8192-byte buffer typically arrive as 8192, 8192 and 3616.
            bytes_total += length;
        }
        return bytes_total;
    }

    /**
     * Transfers data from an input stream to an output stream.
     * @param in The input stream
     * @param out The output stream
     * @param bufferSize The number of bytes to read and write at once. Less than or equal to 0 for default size.
     * @return Returns the number of bytes transferred.
     */
    public static long copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        return copyStream(in, out, bufferSize, false);
    }

    /**
     * Transfers data from an input stream to an output stream.
     * This one uses a fixed buffer of 8 kiB.
     * @param in The input stream
     * @param out The output stream
     * @return Returns the number of bytes transferred.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, 8192);
    }

    /**
     * Reads the amount of bytes specified from the input stream, either until they all arrive,
     * or an error or the end of stream occurs.
     * @param in The input stream
     * @param out The buffer to transfer data into
     * @param offset The destination offset in the buffer
     * @param length The amount of bytes to read
     * @throws IOException
     */
    public static void readFull(InputStream in, byte[] out, int offset, int length) throws IOException {
        Objects.requireNonNull(out);
        Objects.requireNonNull(in);

        // Checks that the requested span fits after offset; a 16-byte buffer with offset 10 and
        // length 8 leaves only 6 bytes and is rejected.
        if (out.length - offset < length)
            throw new IllegalArgumentException("Offset/Length out of range!");

        int totalRead = 0;
        int readNow;

        do {
            // Each call asks only for the bytes still missing, placed just after those already
            // read.
            readNow = in.read(out, offset + totalRead, length - totalRead);
            // A read of -1 at end of stream, or of 0, ends the loop with totalRead short of
            // length.
            if (readNow > 0)
                totalRead += readNow;
        } while (totalRead < length && readNow > 0);

        // Asking for 10 bytes from a stream that delivers 6 and then ends throws "Could only read
        // 6 out of 10"; the 6 bytes stay in the buffer.
        if (totalRead < length) {
            throw new IOException("Could only read " + totalRead + " out of " + length + " before an EOF was encountered!");
        }
    }

    /**
     * Reads the amount of bytes specified from the input stream, either until they all arrive,
     * or an error or the end of stream occurs.
     * @param in The input stream
     * @param out The buffer to transfer data into
     * @throws IOException
     */
    public static void readFull(InputStream in, byte[] out) throws IOException {
        readFull(in, out, 0, out.length);
    }

    /**
     * Writes all retrieved data from the reader line by line to the log.
     * @throws IOException If reading from the input stream fails.
     */
    public static void logAllText(BufferedReader reader, String logtag, Logger.LogLevel level, boolean closeReaderInTheEnd) throws IOException {
        Objects.requireNonNull(reader);
        Objects.requireNonNull(logtag);

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                // Empty lines are skipped, unlike the three-argument logAllText overload, which
                // logs every line.
                if (line.isEmpty())
                    continue;

                Logger.writeLog(level, logtag, line);
            }
        } catch (IOException ioex) {
            throw ioex;
        } finally {
            // The reader is closed after either a normal end or a failed read, but only when the
            // flag asks for it.
            if (closeReaderInTheEnd)
                reader.close();
        }
    }

    /**
     * Writes all retrieved data from the reader line by line to the log.
     * @throws IOException If reading from the input stream fails.
     */
    public static void logAllText(Reader reader, String logtag, Logger.LogLevel level, boolean closeReaderInTheEnd) throws IOException {
        Objects.requireNonNull(reader);
        // Closing the BufferedReader wrapper also closes the wrapped reader, so the close flag
        // still governs the caller's reader.
        Utils.logAllText(new BufferedReader(reader), logtag, level, closeReaderInTheEnd);
    }
    /**
     * Writes all retrieved data from the reader line by line to the log.
     * @throws IOException If reading from the input stream fails.
     */
    public static void logAllText(InputStream stream, String logtag, Logger.LogLevel level, boolean closeStreamInTheEnd) throws IOException {
        Objects.requireNonNull(stream);
        // The stream is decoded with the platform default charset.
        Utils.logAllText(new InputStreamReader(stream), logtag, level, closeStreamInTheEnd);
    }

    /**
     * Reads all text from the input.
     * @param reader The reader to read from
     * @param bufferChars The amount of characters the internal read buffer should have
     * @param closeOnFinish If true, the reader will be closed once reading the stream has finished.
     * @return A string containing all data read from the input stream.
     * @throws IOException
     */
    public static String readAllText(Reader reader, int bufferChars, boolean closeOnFinish) throws IOException {
        Objects.requireNonNull(reader);
        if (bufferChars <= 0) throw new IllegalArgumentException("Buffer size must be equal to or greater than zero!");

        StringBuilder sb = new StringBuilder();
        char[] charBuffer = new char[bufferChars];
        int readChars;

        // Reading stops at the first read that returns -1 or 0; input that is empty from the start
        // goes straight to the close step and yields an empty string.
        try {
            if ((readChars = reader.read(charBuffer)) > 0) {
                do {
                    sb.append(charBuffer, 0, readChars);
                } while ((readChars = reader.read(charBuffer)) > 0);
            }
        } catch (Throwable ex) {
            if (closeOnFinish)
                reader.close();
            throw ex;
        }

        if (closeOnFinish) reader.close();
        return sb.toString();
    }

    /**
     * Reads text from a file and returns its contents.
     * @param file The input file
     * @return A string containing all data read from the input stream.
     * @throws IOException
     */
    public static String readAllText(File file, int bufferChars) throws IOException {
        Objects.requireNonNull(file);
        // try-with-resources closes the reader and the file, so the core method is told not to
        // close it itself.
        try (Reader reader = new InputStreamReader(new FileInputStream(file))) {
            return readAllText(reader, bufferChars, false);
        }
    }

    /**
     * Reads all text from the input.
     * @param stream The stream to read from
     * @param bufferChars The amount of characters the internal read buffer should have
     * @param closeOnFinish If true, the stream will be closed once reading the stream has finished.
     * @return A string containing all data read from the input stream.
     * @throws IOException
     */
    public static String readAllText(InputStream stream, int bufferChars, boolean closeOnFinish) throws IOException {
        Objects.requireNonNull(stream);

        try {
            // false keeps the new reader wrapper open; when closing is requested, the finally
            // block closes the underlying stream after success or failure.
            return readAllText(new InputStreamReader(stream), bufferChars, false);
        } catch (IOException ioex) {
            throw ioex;
        } finally {
            if (closeOnFinish)
                stream.close();
        }
    }

    /**
     * Reads text from a stream and writes its contents to the log.
     * @param stream The input stream
     * @param logLevel The severity the outputted logs should have
     * @param messagePrefix The tag each line is logged with.
     * @throws IOException
     */
    public static void logAllText(InputStream stream, Logger.LogLevel logLevel, String messagePrefix) throws IOException {
        Objects.requireNonNull(stream);
        String line;

        // try-with-resources always closes the BufferedReader, and with it the given stream,
        // whatever the caller wants; no line is skipped here.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            while ((line = reader.readLine()) != null) {
                Logger.writeLog(logLevel, messagePrefix, line);
            }
        }
    }
}
