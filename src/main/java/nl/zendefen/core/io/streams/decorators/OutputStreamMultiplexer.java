/*
 * Sends each write to every registered output stream in turn, under a lock shared with adding and
 * removing outputs. It optionally counts the bytes in a LongWindow. The count is registered once
 * per write, before the fan-out, whatever the number of outputs, including none.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.statistics.window.LongWindow;

/**
 * Multiplexes sent data to multiple streams
 */
public class OutputStreamMultiplexer extends OutputStream {
  private ArrayList<OutputStream> outputs = new ArrayList<OutputStream>();
  private final Object lock = new Object();
  private LongWindow statistics;

  public OutputStreamMultiplexer() {
  }

  public OutputStreamMultiplexer(LongWindow statistics) {
    this.statistics = statistics;
  }

  public LongWindow getStatistics() {
    return statistics;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (Objects.requireNonNull(b).length - off < len) {
      throw new IllegalArgumentException("Length/Offset out of range!");
    }
    if (statistics != null)
      statistics.registerMeasurement((long)len);
    synchronized (lock) {
      // If an output throws, the exception stops the loop and later outputs miss this write.
      for (OutputStream o : outputs)
        o.write(b, off, len);
    }
  }

  @Override
  public void write(byte[] b) throws IOException {
    Objects.requireNonNull(b);
    write(b, 0, b.length);
  }
  
  @Override
  public void close() throws IOException {
    synchronized (lock) {
      for (OutputStream o : outputs)
        o.close();
    }
  }

  @Override
  public void write(int b) throws IOException {
    if (statistics != null)
      statistics.registerMeasurement(1L);
    synchronized (lock) {
      for (OutputStream o : outputs) {
        o.write(b);
      }
    }
  }

  /**
   * Adds an output stream that receives data written to this one.
   */
  public void addOutput(OutputStream o)
  {
    Objects.requireNonNull(o);

    synchronized(lock) {
      // There is no duplicate check, so a stream added twice receives every write twice.
      outputs.add(o);
    }
  }

  /**
   * Removes an output stream that received data written to this one.
   * If the output stream cannot be found in the list of receivers, nothing will happen.
   */
  public void removeOutput(OutputStream o) {
    if(o == null)
      return;

    synchronized(lock) {
      // ArrayList.remove drops only the first occurrence, so a stream added twice keeps receiving
      // data once.
      outputs.remove(o);
    }
  }
}
