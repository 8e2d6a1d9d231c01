/*
 * Wraps a SerializableBase that was loaded from disk and lets incoming bytes overwrite that same
 * file. The path is not stored here. It is read from getLoadedFilePath on every call, so
 * getTargetFile, getId and getFileName all follow what the serializable currently reports.
 * writeContents only replaces the bytes on disk and does nothing to the in-memory serializable.
 */
package nl.zendefen.mms.configuration.configfiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;
import nl.zendefen.mms.core.IConfigFile;

/**
 * IConfigFile implementation that takes a SerializableBase
 * and writes to the file it was loaded from.
 */
public class SerializableMMSConfigFile implements IConfigFile {
    private static final String logtag = "SerializableMMSConfigFile";
    private final SerializableBase serializable;

    public SerializableMMSConfigFile(SerializableBase target) {
        Objects.requireNonNull(target);
        // getTargetFile depends on getLoadedFilePath, so a target that was not loaded from a file
        // is rejected at construction rather than failing later.
        if(!target.isLoadedFromFile()) {
            throw new IllegalArgumentException("Target serializable must have been loaded from disk!");
        }
        this.serializable = target;
    }

    /**
     * Returns the underlying serializable being managed.
     */
    public SerializableBase getTarget() {
        return serializable;
    }

    /**
     * Gets the associated file.
     */
    public File getTargetFile() {
        // Builds a new File from the loaded path on each call.
        return new File(serializable.getLoadedFilePath());
    }

    /**
     * Gets the id of this config file, which is the same as its filename for this implementation.
     */
    @Override
    public String getId() {
        return getTargetFile().getName();
    }

    /**
     * Returns the filename of the underlying settings file.
     */
    @Override
    public String getFileName() {
        return getTargetFile().getName();
    }

    /**
     * Overwrites the underlying settings file.
     */
    @Override
    public void writeContents(byte[] contents, int offset, int count) throws IOException {
        Objects.requireNonNull(contents);
        // Example: length 8, offset 2, count 7 gives 7 > 6, so IllegalArgumentException is thrown
        // before the file is opened.
        if (count > contents.length - offset) {
            throw new IllegalArgumentException("Offset/Length out of range!");
        }
        File target = getTargetFile();

        Logger.debug(logtag, "Attempting to overwrite config file contents at: " +
                target.toString());

        try (FileOutputStream fos = new FileOutputStream(target)) {
            fos.write(contents, offset, count);
            // Success is logged only after write returns without an exception.
            Logger.info(logtag, "Successfully wrote " + count + " bytes to config file at: "
                    + target.toString());
        } catch (Exception e) {
            Logger.error(logtag, "Got exception while updating disk contents of config file received over MMS! " +
                    e.getMessage());
            // Java's precise rethrow lets this catch of Exception be rethrown under a throws
            // IOException clause, because the try block can only throw IOException or unchecked
            // exceptions.
            throw e;
        }
    }
}
