package nl.zendefen.core.platform;

import java.io.FileDescriptor;
import java.io.SyncFailedException;

/**
 * API to access POSIX-specific operations.
 */
public interface IPosixApi {

    /**
     * Ensures completion of all I/O operations up to the point of the call to this function that affect the file associated with the specified file descriptor.
     * @param fd handle to the file descriptor
     * @throws Exception Thrown when the method is failed to be invoked.
     */
    void fsync(FileDescriptor fd) throws SyncFailedException, Exception;

    /**
     * Ensures that the state of the stored data is consistent for retrieval purposes, taking into account only the file's metadata needed to retrieve that data.
     * @param fd handle to the file descriptor
     */
    void fdatasync(FileDescriptor fd) throws Exception;
}
