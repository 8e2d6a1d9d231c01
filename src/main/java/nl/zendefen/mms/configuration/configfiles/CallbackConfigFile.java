/*
 * Writes raw configuration bytes to one fixed file and brackets each write with a Callback. The
 * order is: beforeWrite, then create the parent folder if needed, then overwrite the file, then
 * afterWrite. An exception from any step stops the sequence, so afterWrite runs only after the
 * bytes were written and the stream was closed without error. The file's name serves as both id
 * and file name.
 */
package nl.zendefen.mms.configuration.configfiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.mms.core.IConfigFile;

/**
 * IConfigFile implementation that writes the underlying file and notifies
 * a callback before and after writing.
 */
public class CallbackConfigFile implements IConfigFile {
    private static final String logtag = "CallbackConfigFile";

    /**
     * Defaults to true. When false, a missing parent folder is not created, and opening the
     * FileOutputStream fails instead.
     */
    private boolean create_folders = true;
    private final File targetFile;
    private final Callback callback;

    /**
     * Both arguments are required, and null throws NullPointerException. The target file stays
     * fixed for the object's lifetime.
     */
    public CallbackConfigFile(File path, Callback callback) {
        targetFile = Objects.requireNonNull(path);
        this.callback = Objects.requireNonNull(callback);
    }

    /**
     * Gets the associated file.
     */
    public File getTargetFile() {
        return targetFile;
    }

    /**
     * Gets the filename of the associated file.
     */
    @Override
    public String getFileName() {
        return targetFile.getName();
    }

    /**
     * Writes the contents of this configfile.
     */
    @Override
    public void writeContents(byte[] contents, int offset, int count) throws Exception {
        Objects.requireNonNull(contents);
        // Written as count > length - offset so that offset + count cannot overflow. Example:
        // length 10, offset 4, count 7 gives 7 > 6 and throws. An offset past the end is also
        // caught: offset 12, count 0 gives 0 > -2.
        if (offset < 0 || count > contents.length - offset) {
            throw new IllegalArgumentException("Offset/Length out of range!");
        }

        // Runs before any disk change, so if the callback throws, the file and folders stay
        // untouched.
        this.callback.beforeWrite(targetFile, contents, offset, count);

        // Make sure the parent folder exists
        File parentFolder = targetFile.getParentFile();
        if (create_folders) {
            // getParentFile is null for a bare name such as "a.json", so no folder is made and the
            // file is resolved against the working directory.
            if (parentFolder != null && !parentFolder.exists()) {
                if(!parentFolder.mkdirs()) {
                    throw new IOException("Configuration file parent folder " +
                            parentFolder + " does not exist and could not be created!");
                }
            }
        }

        // Opening the stream truncates any existing file. Try-with-resources closes the stream
        // before afterWrite is reached.
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            fos.write(contents, offset, count);
        } catch(IOException e) {
            Logger.error(logtag, "Failed to update configuration file " + targetFile + "! " + e);
            // The exception is rethrown after logging, so the caller sees the original IOException
            // and afterWrite is skipped.
            throw e;
        }
        this.callback.afterWrite(targetFile, contents, offset, count);
    }

    /**
     * Gets the id of the configfile (file name).
     */
    @Override
    public String getId() {
        // Only the name is used, so two targets with the same name in different folders get the
        // same id.
        return targetFile.getName();
    }

    /**
     * Gets whether the parent folder should be created automatically if it does not exist.
     */
    public boolean getCreateFolder(){
        return create_folders;
    }

    /**
     * Sets whether the parent folder should be created automatically if it does not exist.
     */
    public void setCreateFolder(boolean create_folders){
        this.create_folders = create_folders;
    }

    /**
     * Represents file operations.
     */
    public interface Callback {
        /**
         * Called before contents are written. If this implementation fails,
         * the configuration cannot be updated.
         */
        void beforeWrite(File targetFile, byte[] contents, int offset, int count);

        /**
         * Called after the configuration is written correctly.
         */
        void afterWrite(File targetFile, byte[] contents, int offset, int count);
    }
}
