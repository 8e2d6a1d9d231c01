/*
 * Coalesces many small writes into fewer, larger writes of at most maxOutBuffSize bytes on the
 * wrapped stream. Each write copies its bytes into a queue. Once the queued total reaches the
 * maximum, whole packets are taken from the head of the queue and written as one combined buffer,
 * repeating while the total stays at or above the maximum. Packets are never split, so a combined
 * write can be shorter than the maximum. flush sends whatever is left, and all queue access and
 * output writes happen under queueLock.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;

import nl.zendefen.core.Logger;

public class OutputAggregatorStream extends OutputStream {
  private static final String logtag = "OutputAggregatorStream";

  private LinkedList<ByteBuffer> queue;
  private int maxOutBuffSize = 4096;
  private OutputStream output;
  private final Object queueLock = new Object();
  private boolean dropOversizedBuffers = false;

  public OutputAggregatorStream(OutputStream out, int maxOutputBufferSize) {
    queue = new LinkedList<>();
    output = Objects.requireNonNull(out);
    
    if (maxOutputBufferSize <= 0)
      throw new IllegalArgumentException("Maximum output buffer size must be one or greater!");
    
    maxOutBuffSize = maxOutputBufferSize;
  }

  /**
   * Gets the total queue size in bytes
   */
  private int getTotalQueueSize() {
    int l = 0;

    for (ByteBuffer b : queue)
      l += b.remaining();

    return l;
  }
  
  /**
   * Gets the number of packets that would fit within a single output buffer
   */
  private int getNumFittingPackets() {
    int totalBytes = 0, packetCount = 0;
    
    for (ByteBuffer b : queue) {
      totalBytes += b.remaining();
      
      if (totalBytes > maxOutBuffSize)
        break;
      
      packetCount++;
    }
    
    return packetCount;
  }
  
  /**
   * Gets the total size of all queued packets that would fit within a single output buffer
   */
  private int getTotalFittingPacketSize() {
    int len = 0;

    for (ByteBuffer b : queue) {
      int clen = b.remaining() + len;

      if(clen > maxOutBuffSize)
        break;

      len = clen;
    }
    
    return len;
  }

  /**
   * Attempts to write a single output buffer. Only the first packets that fit within a single output buffer are aggregated
   */
  private int writeSingleOutputBuffer() throws IOException {
    if(queue.isEmpty())
      return 0;
    
    // The length is the exact sum of the leading packets that fit, so the loop below stops right
    // after the last of them. For example, with a maximum of 4096 and queued packets of 3000, 1000
    // and 1000 bytes, len is 4000 and the third packet stays queued.
    int len = getTotalFittingPacketSize();
    ByteBuffer dst = ByteBuffer.allocate(len);

    while (dst.remaining() > 0) {
      dst.put(queue.remove());
    }

    output.write(dst.array(), 0, len);
    return len;
  }

  /**
   * Flushes all full buffers in queue 
   */
  private int writePossibleOutputBuffers() throws IOException {
    int nbuf = 0;
    
    // Stops once less than one full buffer remains, so small data waits for more writes or a
    // flush.
    while (!queue.isEmpty() && getTotalQueueSize() >= maxOutBuffSize) {
      writeSingleOutputBuffer();
      nbuf++;
    }
    
    return nbuf;
  }
  
  /**
   * Flushes this aggregator. Data left in the queue that does not fill a whole buffer will be sent, regardless of the current buffer size
   */
  public void flush() throws IOException {
    // The lock is held for the whole flush, so no write can add packets between draining the full
    // buffers and writing the remainder. After the first step that remainder is below
    // maxOutBuffSize, so it fits in one write.
    synchronized(queueLock) {
      // Flush all buffers that fit
      writePossibleOutputBuffers();

      // Flush the queue, if we have any items left (that never fitted within the previous write)
      writeSingleOutputBuffer();

      output.flush();
    }
  }

  @Override
  public void close() throws IOException {
    if(output == null)
      return;

    flush();

    if(output != null)
      output.close();

    output = null;
  }

  @Override
  public void write(int b) throws IOException {
    // Only the low eight bits are written, as OutputStream's contract asks.
    write(new byte[]{(byte)b}, 0, 1);
  }

  @Override
  public void write(byte b[], int off, int len) throws IOException {
    Objects.requireNonNull(b);

    if (off < 0 || len < 0)
      throw new IllegalArgumentException("Both offset and length must be non-negative numbers!");

    if(len > b.length - off)
      throw new IllegalArgumentException("Offset/Length out of range!");

    // Oversized input is handled before queueing because a packet larger than the maximum could
    // never fit in one output buffer. Depending on dropOversizedBuffers, it is either logged and
    // dropped or refused with an exception.
    if(len > maxOutBuffSize) {
      if (dropOversizedBuffers) {
        Logger.debug(logtag, "Dropped oversized input buffer of size " + len + " while our maximum size is " + maxOutBuffSize);
        return;
      }
      else {
        throw new IllegalArgumentException("Input buffer is too large to be aggregated (overflows maximum output buffer size)!");
      }
    }

    synchronized(queueLock) {
      // Copy the data, the caller may reuse its buffer after this call returns
      ByteBuffer buff = ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + len));
      queue.add(buff);
      
      writePossibleOutputBuffers();
    }
  }

  /**
   * Returns whether to drop attempted writes of buffers that are larger than the total buffer size (maxOutBuffSize) or throw an IllegalArgumentException
   */
  public boolean getDropOversizedBuffers() {
    return dropOversizedBuffers;
  }

  /**
   * Sets whether to drop attempted writes of buffers that are larger than the total buffer size (maxOutBuffSize) or throw an IllegalArgumentException
   */
  public void setDropOversizedBuffers(boolean val) {
    dropOversizedBuffers = val;
  }
}
