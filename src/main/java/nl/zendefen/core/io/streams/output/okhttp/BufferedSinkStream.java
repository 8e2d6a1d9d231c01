package nl.zendefen.core.io.streams.output.okhttp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import okio.BufferedSink;

/**
 * Adapts an okio BufferedSink to OutputStream by passing writes into the sink. close() closes the
 * sink only when it is owned, then drops the reference and clears ownership, so repeated close()
 * calls are harmless. flush is not overridden and does nothing, so buffered bytes stay in the sink
 * until the sink itself is flushed or closed.
 */
public class BufferedSinkStream extends OutputStream {

	private BufferedSink sink;
	private boolean ownsSink;
	
	
	public BufferedSinkStream(BufferedSink sink, boolean ownsSink) {
		this.sink = Objects.requireNonNull(sink);
		this.ownsSink = ownsSink;
	}
	
	
	@Override
	public void write(int value) throws IOException {
		// The sink is given a one-element array holding the value's low eight bits, as
		// OutputStream's contract asks.
		byte[] data = new byte[1];
		data[0] = (byte)value;
		
		this.sink.write(data);
	}

	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {		
		Objects.requireNonNull(buffer);
		
		// Subtraction form avoids overflow when count is huge.
		if(count > buffer.length - offset) {
			throw new IllegalArgumentException("Offset/Length out of range!");
		}
		
		this.sink.write(buffer, offset, count);
	}	

	
	@Override
	public void write(byte[] buffer) throws IOException {
		this.write(buffer, 0, Objects.requireNonNull(buffer).length);
	}


	@Override
	public void close() throws IOException {
		if (this.sink != null && this.ownsSink) {
			this.sink.close();
		}
		
		this.sink = null;
		// Cleared along with sink so a later close() can never close a sink it has let go.
		this.ownsSink = false;
	}
}
