package nl.zendefen.mms.core;

import nl.zendefen.core.framework.IIdentifyable;

/**
 * Configfile for MMS configuration updates.
 */
public interface IConfigFile extends IIdentifyable<String> {
    /**
     * Gets the filename of this file.
     */
    String getFileName();

    /**
     * Writes the contents of this configfile.
     */
    void writeContents(byte[] contents, int offset, int count) throws Exception;
}
