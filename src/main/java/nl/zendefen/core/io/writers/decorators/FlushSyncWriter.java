/*
 * Makes every flush durable by pairing it with a disk sync. The FileOutputStream is wrapped in an
 * OutputStreamWriter inside the FlushWriter chain. Each flush first pushes buffered characters
 * through to the stream, then asks the platform's POSIX API to fsync or fdatasync the stream's
 * file descriptor. FlushWriter calls flush() through dynamic dispatch, so the automatic flushes
 * triggered by write and the flush inside close also perform the sync. The POSIX API is looked up
 * once, at construction, and reused for every sync.
 */
package nl.zendefen.core.io.writers.decorators;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPosixApi;

/**
 * A wrapper that syncs the file descriptor of the backing output stream. The default behaviour
 * of this writer is to sync with fdatasync() after each flush operation. The writer will fail fast
 * if a posix-capable platform api could not be obtained, call sites are advised to verify that a
 * posix api is available beforehand and fall back to a normal writer if posix is unavailable!
 * @see FlushWriter
 */
public class FlushSyncWriter extends FlushWriter {

    /**
     * Enumeration of sync methods
     */
    public enum SyncType {
        /** Sync metadata as well */
        FSync,
        /** Do not sync metadata */
        FDataSync
    }

    /** The underlying fileoutputstream, note we keep it here to grab the file descriptor later on */
    private FileOutputStream fos;

    /** The type of file sync we want to perform */
    private final SyncType syncType;

    /** The platform instance used, typically obtained by calling {@link API#getPlatform()} */
    private final IPlatform platform;

    /** The posix api instance used, typically obtained by calling {@link IPlatform#getPosixApi()} */
    private final IPosixApi api_posix;

    /**
     * Initializes a new flush sync writer
     * @param fos the backing fileoutputstream
     * @param type the kind of sync to perform on flush()
     * @throws Exception if a posix api could not be obtained from the platform api system
     */
    public FlushSyncWriter(FileOutputStream fos, SyncType type) throws Exception {
        // fos is null-checked before the OutputStreamWriter is built, so a null stream fails with
        // NullPointerException before any platform lookup.
        super(new OutputStreamWriter(Objects.requireNonNull(fos)));
        this.fos = fos;
        // A null sync type selects FDataSync.
        this.syncType = type == null ? SyncType.FDataSync : type;
        this.platform = API.getPlatform();
        this.api_posix = this.platform.getPosixApi();

        // If a posix api could not be obtained we fail fast as this indicates that the underlying
        // platform or runtime system is not posix-capable, call-sites must first verify that a posix api
        // is available before trying to use a FlushSyncWriter
        if (this.api_posix == null) {
            // By this point the writer chain already wraps fos; when this throws, fos stays open
            // and still belongs to the caller.
            throw new Exception("The IPosixApi instance required by the FlushSyncWriter could not be obtained from the platform API!");
        }
    }

    /**
     * Flushes all buffered data to the underlying file channel
     * @throws IOException
     */
    @Override
    public void flush() throws IOException {
        // The parent flush has to run first so the encoder's buffered bytes reach the file before
        // its descriptor is synced; syncing first would leave the last characters out of the sync.
        super.flush();

        // Obtain file descriptor so we can sync the file
        try {
            FileDescriptor fd = this.fos.getFD();

            // Sync the file descriptors data and/or metadata to disk
            switch (this.syncType) {
                case FSync:
                    this.api_posix.fsync(fd);
                    break;
                case FDataSync:
                    this.api_posix.fdatasync(fd);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported sync type!");
            }
        } catch (IOException e2) {
            // IOExceptions from getFD or the sync call pass through unchanged, keeping the
            // original cause visible to callers.
            throw e2;
        } catch (Exception e) {
            // Any other failure, including the unsupported-type branch above, is wrapped so flush
            // only ever throws IOException.
            throw new IOException("Failed to sync fd! "  + e, e);
        }
    }

    /**
     * Closes this writer and frees all underlying resources, subsequent calls to write, flush or close
     * will result in undefined behaviour resulting from the way writers operate.
     */
    @Override
    public void close() throws IOException {
        super.close();
        // super.close has already flushed, synced and closed the chain by the time the stream
        // reference is dropped.
        this.fos = null;
    }
}
