/*
 * Reads from a source stream and copies every chunk it returns to each registered output stream,
 * while counting the bytes read in an optional LongWindow. The copying happens on the reading
 * thread inside read. It runs under the same lock that guards adding and removing outputs, so a
 * change to the output list never interleaves with a partial fan-out. Outputs receive data only as
 * the caller reads; nothing is forwarded on its own.
 */
package nl.zendefen.core.io.streams.decorators;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import nl.zendefen.core.statistics.window.LongWindow;

/**
 * Multiplexes received data to multiple output streams
 */
public class InputStreamMultiplexer extends InputStream {

  private ArrayList<OutputStream> out_streams = new ArrayList<OutputStream>();
  private final Object lock = new Object();
  private InputStream src_stream;
  private LongWindow statistics;

  public InputStreamMultiplexer(InputStream src, LongWindow statistics) {
    this.src_stream = Objects.requireNonNull(src);
    this.statistics = statistics;
  }

  public LongWindow getStatistics() {
    return statistics;
  }

  public int read(byte buf[], int offset, int length) throws IOException {
    if (Objects.requireNonNull(buf).length - offset < length) {
      throw new IllegalArgumentException("Length/Offset out of range!");
    }
    
    int l = src_stream.read(buf, offset, length);
    // A return of 0 or -1 at end of stream forwards and counts nothing. If an output throws, the
    // exception leaves read and later outputs miss this chunk.
    if (l > 0) {
      if (statistics != null)
        statistics.registerMeasurement((long)l);
      
      synchronized(lock) {
        for(OutputStream o : out_streams) {
          o.write(buf, offset, l);
        }
      }
    }
    return l;
  }
  
  public int read(byte buf[]) throws IOException {
    return read(Objects.requireNonNull(buf), 0, buf.length);
  }
  
  public int read () throws IOException {
    int b = src_stream.read();
    
    if (b >= 0) {
      if (statistics != null)
        statistics.registerMeasurement(1L);

      synchronized(lock) {
        for(OutputStream o : out_streams) {
          o.write(b);
        }
      }
    }
    return b;
  }

  public void addOutput(OutputStream o) {
    Objects.requireNonNull(o);
    synchronized(lock) {
      // Adding the same stream twice is ignored, so no output receives the same data twice.
      if(out_streams.contains(o))
        return;
      
      out_streams.add(o);
    }
  }

  public void removeOutput(OutputStream o) {
    Objects.requireNonNull(o);
    
    synchronized(lock) {
      if (!out_streams.contains(o))
        throw new IllegalArgumentException("This InputStreamMultiplexer does not contain that output stream!");
      
      out_streams.remove(o);
    }
  }

  @Override
  public void close() throws IOException {
    src_stream.close();
    synchronized(lock) {
      for (OutputStream o : out_streams)
        o.close();
    }
  }
}
