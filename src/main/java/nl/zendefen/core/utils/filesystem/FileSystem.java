/*
 * Exposes static, natively implemented file-system queries: timestamps, volume space, path
 * conversion and file-type checks. The static block calls API.initialize() when the class is first
 * loaded, before any of its methods can run. An IOException there is wrapped in a
 * RuntimeException, so class initialization fails and later uses of the class fail too.
 * resolveFinal is the only pure-Java helper; it resolves a File to its canonical form.
 */
package nl.zendefen.core.utils.filesystem;

import java.io.File;
import java.io.IOException;

import nl.zendefen.core.API;

public class FileSystem {

    static {
        try {
            API.initialize();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static native long getCreationTime(String path);
    public static native long getLastModifiedTime(String path);
    public static native long getLastReadTime(String path);
    public static native SpaceInfo getVolumeSpace(String path);

    public static native String makeAbsolutePath(String path);
    public static native String makeCanonicalPath(String path);
    public static native String makeRelativePath(String newBasePath, String path);
    public static native boolean isAbsolutePath(String path);
    public static native boolean isRelativePath(String path);

    public static native String readSymbolicLink(String path);

    public static native boolean isDirectory(String path);
    public static native boolean isRegularFile(String path);
    public static native boolean isSymbolicLink(String path);

    /**
     * Null input is rejected with IllegalArgumentException, while getCanonicalFile itself may
     * throw IOException for a path it cannot resolve.
     */
    public static File resolveFinal(File file) throws IOException {
        if (file == null)
            throw new IllegalArgumentException("Cannot resolve null file path!");
        return file.getCanonicalFile();
    }

    // Make the class non-instantiable
    private FileSystem() {
    }
}
