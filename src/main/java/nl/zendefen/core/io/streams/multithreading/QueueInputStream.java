/*
 * Reading end of an in-memory pipe. It drains ByteBuffer pages that the writing end places on the
 * shared QueueStreamHelper queue. A read keeps consuming pages until the request is filled or the
 * pair has been shut down and the queue is empty. Data still queued at shutdown remains readable.
 * Closing only sets the shared shutdown flag.
 */
package nl.zendefen.core.io.streams.multithreading;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.core.Logger;

/**
 * The reading part of the pair
 */
public class QueueInputStream extends InputStream {

	/**
	 * Logtag
	 */
	private static final String logtag = "QueueInputStream";

	/**
	 * The stream helper used for passing around data
	 */
	private QueueStreamHelper helper;

	/**
	 * Constructor. Is package-private.
	 * @param helper The stream helper used for passing around data
	 */
	QueueInputStream(QueueStreamHelper helper) {
		this.helper = helper;
	}

	/**
	 * Reads a single byte from the backing queue (blocking)
	 * @return byte to read
	 * @throws IOException Never thrown
	 */
	@Override
	public int read() throws IOException {
		byte[] dst = new byte[1];
		// The bulk read returns -1 after shutdown with an empty queue (or 0 after an interrupt),
		// both mapped to -1, the end-of-stream value.
		if (this.read(dst, 0, 1) <= 0) return -1;
		return dst[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		Objects.requireNonNull(b);
		if (len > b.length - off) throw new IllegalArgumentException("Offset/Length out of range!");

		int out_done = 0;
		while (out_done < len) { // Loop until we fill the buffer or the stream closes
			int to_do = len - out_done;

			// Wait until data is available or the system has been shut down
			boolean was_shutdown = false;
			// The loop re-checks the shutdown flag under the lock until a page appears or shutdown
			// is seen, so an empty queue blocks the reader without ending the stream.
			while (!was_shutdown && helper.queue.size() == 0) {
				synchronized (helper.lock) {
					was_shutdown = helper.isShutdown;
				}
			}
			ByteBuffer bb = helper.queue.peek();
			// peek yields null only when the wait ended by shutdown with nothing queued. The bytes
			// read so far are then returned, or -1 if there are none.
			if (bb == null) return out_done == 0 ? -1 : out_done; // SHUTDOWN!

			// Read from peeked bytebuffer
			int remaining = bb.remaining();
			// At most the page's remaining bytes are taken. For example, 10 bytes wanted from a
			// 4-byte page takes 4, and the next loop pass moves to the following page.
			if (remaining <= to_do) to_do = remaining;
			if (to_do > 0) {
				bb.get(b, off, to_do);
				out_done += to_do;
				off += to_do;
			}

			// A page leaves the queue only when empty. take does not wait because this reader has
			// just peeked it at the head.
			if (bb.remaining() == 0) {
				try {
					helper.queue.take(); // Fully used, release (non-blocking)
				} catch (InterruptedException e) {
					Logger.warning(logtag, "QueueInputStream read got interrupted by queue.take()");
					break;
				}
			}

		}

		// This can be less than len only after shutdown or an interrupt.
		return out_done;
	}

	@Override
	public void close() {
		synchronized (helper.lock) {
			helper.isShutdown = true;
		}
	}
}
