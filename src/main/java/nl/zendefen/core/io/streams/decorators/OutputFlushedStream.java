/*
 * Wraps an output stream and calls its flush automatically after writes, according to an
 * AutoFlushMode: after every write, once a number of bytes has been written since the last flush,
 * or once a time has passed since the last flush. Every write adds its bytes to a count, then
 * needsFlush compares against lastFlush, which flush sets to the current byte count or time.
 * lastFlush and flushThreshold share units with the mode, so setFlushMode sets a matching default
 * threshold and setFlushThreshold resets lastFlush to zero. Call setFlushThreshold after
 * setFlushMode, since changing the mode overwrites the threshold.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import nl.zendefen.core.io.enums.AutoFlushMode;

/**
 * Automatically flushes the underlying stream
 */
public class OutputFlushedStream extends OutputStream {
  private OutputStream innerStream;
  private AutoFlushMode flushMode = AutoFlushMode.Always;
  private long flushThreshold = 0;
  private long lastFlush = 0;
  private long bytesWritten = 0;

  /**
   * Default flush threshold for count based flushing = 4 kb
   */
  private static final long DEFAULT_THRESHOLD_COUNT = 4096;
  
  /**
   * Max. time between flushes = 5 minutes
   */
  private static final long DEFAULT_THRESHOLD_TIME = 5*60*1000;

  public OutputFlushedStream(OutputStream inner) {
    innerStream = Objects.requireNonNull(inner);
    // The field already starts as Always, so this call returns at once and the threshold stays 0.
    setFlushMode(AutoFlushMode.Always);
  }

  /**
   * When the given output stream is not of type OutputFlushedStream, it wraps around the stream and returns the wrapper
   * @return The wrapped stream
   */
  public static OutputStream wrapIfNotFlushed(OutputStream inner) {
    Objects.requireNonNull(inner);

    if (inner instanceof OutputFlushedStream)
      return inner;

    return new OutputFlushedStream(inner);
  }

  /**
   * Returns whether a flush is required, depending on the current parameters
   */
  private boolean needsFlush() {
    switch (flushMode) {
      case Always:
        return true;
      case CountBased:
        // For example, with a 4096 byte threshold and 1000 byte writes after a reset, the fifth
        // write brings the count to 5000 and flushes, and the next flush comes once 9096 bytes are
        // reached.
        return bytesWritten >= lastFlush + flushThreshold;
      case TimeBased:
        // Because lastFlush starts at 0, the first write in time mode flushes at once.
        return System.currentTimeMillis() >= lastFlush + flushThreshold;
    }

    throw new IllegalArgumentException("Unsupported flush mode");
  }

  @Override
  public void write(byte b[], int off, int len) throws IOException {
    if (len > Objects.requireNonNull(b).length - off)
      throw new IllegalArgumentException("Offset/Count out of range!");

    innerStream.write(b, off, len);
    bytesWritten += len;

    if (needsFlush())
      flush();
  }

  @Override
  public void write(int b) throws IOException {
    innerStream.write(b);
    bytesWritten ++;
    
    if (needsFlush())
      flush();
  }

  @Override
  public void close() throws IOException {
    if (innerStream != null) {
      flush();
      innerStream.close();
    }

    innerStream = null;
  }

  @Override
  public void flush() throws IOException {
    innerStream.flush();

    switch (flushMode) {
      case TimeBased:
        lastFlush = System.currentTimeMillis();
        break;
      case CountBased:
        lastFlush = bytesWritten;
        break;
    }
  }

  /**
   * Get the current flush mode
   */
  public AutoFlushMode getFlushMode() {
    return flushMode;
  }

  /**
   * Set the flush mode to always, bytes written or time based flushing
   */
  public void setFlushMode(AutoFlushMode mode) {
    if (flushMode.equals(mode))
      return;

    // A null mode fails here, since equals on the current mode returned false.
    flushMode = Objects.requireNonNull(mode);

    switch (mode) {
      case Always:
        break;
      case TimeBased:
        setFlushThreshold(DEFAULT_THRESHOLD_TIME);
        break;
      case CountBased:
        setFlushThreshold(DEFAULT_THRESHOLD_COUNT);
        break;
      default:
        throw new IllegalArgumentException("Illegal flush mode!");
    }
  }

  /**
   * When in time based flush mode, returns the flush threshold in milliseconds, otherwise the number of bytes written before a flush is triggered
   */
  public long getFlushThreshold() {
    return flushThreshold;
  }

  /**
   * When in time based flush mode, sets the flush threshold in milliseconds, otherwise the number of bytes written before a flush is triggered
   */
  public void setFlushThreshold(long val) {
    flushThreshold = val;
    lastFlush = 0;
  }
}
