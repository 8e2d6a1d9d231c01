/*
 * Extends the auto-flushing stream so that every flush also forces the file's data to storage
 * through the platform's Posix API. It uses fsync or fdatasync on the FileOutputStream's
 * descriptor. Because the inherited write path calls flush, each auto-flush also triggers a sync,
 * and in the default Always mode that is every write.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.zendefen.core.API;
import nl.zendefen.core.platform.IPosixApi;

/**
 * Calls fdatasync or fsync after every flush. Only works when the internal OutputStream is a FileOutputStream.
 */
public class OutputFlushedSyncedStream extends OutputFlushedStream {
  private FileOutputStream mFileStream;
  private final IPosixApi api_posix;
  private final SyncType syncType;

  public enum SyncType {
    Fsync,
    FDataSync
  }

  public OutputFlushedSyncedStream(FileOutputStream fos, SyncType stype) throws Exception {
    super(fos);
    mFileStream = fos;
    api_posix = API.getPlatform().getPosixApi();

    if (api_posix == null)
      throw new Exception("The Posix API required for the OutputFlushedSyncedStream could not be obtained from the platform interface!");

    // A null sync type defaults to fdatasync.
    syncType = (stype == null) ? SyncType.FDataSync : stype;
  }

  @Override
  public void flush() throws IOException {
    // The stream is flushed before syncing, so the sync covers all data written so far.
    super.flush();

    try {
      FileDescriptor fd = mFileStream.getFD();

      switch (syncType) {
        case Fsync:
          api_posix.fsync(fd);
          break;
        case FDataSync:
          api_posix.fdatasync(fd);
          break;
        default:
          throw new IllegalArgumentException("Unsupported SyncType!");
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("fdatasync failed! " + e, e);
    }
  }

  @Override
  public void close() throws IOException {
    if (mFileStream == null)
      return;
    flush();
    super.close();
    mFileStream = null;
  }
}
