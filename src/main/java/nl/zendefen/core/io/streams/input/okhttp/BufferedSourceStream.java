/*
 * Exposes an Okio BufferedSource as a java.io.InputStream. The source is closed on close only when
 * the constructor was told to close it.
 */
package nl.zendefen.core.io.streams.input.okhttp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okio.BufferedSource;

public class BufferedSourceStream extends InputStream {
	private BufferedSource source;
	private boolean ownsSource;

	public BufferedSourceStream(BufferedSource source, boolean closeSource) {
		this.source = Objects.requireNonNull(source);
		this.ownsSource = closeSource;
	}

	@Override
	public int read() throws IOException {
		// The byte is masked to 0..255 so it is not mistaken for the -1 end marker.
		if (this.source.exhausted()) return -1;
		return this.source.readByte() & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		Objects.requireNonNull(b);
		if (len > b.length - off) throw new IllegalArgumentException("Offset/Length out of range!");

		// Okio returns -1 here once the source is exhausted, which matches the InputStream
		// contract.
		return this.source.read(b, off, len);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return this.read(buffer, 0, Objects.requireNonNull(buffer).length);
	}

	@Override
	public void close() throws IOException {
		if (this.source != null && this.ownsSource) {
			this.source.close();
		}
		// Dropping the reference and the ownership flag makes repeated close calls do nothing.
		this.source = null;
		this.ownsSource = false;
	}
}
