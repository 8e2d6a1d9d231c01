/*
 * Declares the file copy and move operations that each platform implements. copyFile also takes a
 * CopyFileOptions holder whose settings are interpreted by the implementation.
 */
package nl.zendefen.core.platform;

import java.io.File;
import java.io.IOException;

/**
 * API to perform platform-specific file system operations.
 */
public interface IFileSystemApi {

    /**
     * A mutable options holder passed to copyFile. bufferSize starts at 4096, and each
     * implementation decides how to use it.
     */
    static class CopyFileOptions {
        public int bufferSize = 4096;
    }

    /**
     * Copies the source file to the destination.
     * @param sourceFile The original source file.
     * @param destFile The destination file
     */
    void copyFile(File sourceFile, File destFile, CopyFileOptions options) throws IOException;

    /**
     * Moves the specified file to the new destination.
     * @param sourceFile The original source file.
     * @param destFile The destination file.
     */
    void moveFile(File sourceFile, File destFile) throws IOException;
}
