/*
 * Writing end of the queue pipe. Each write copies the given bytes into a new ByteBuffer page and
 * puts it on the shared queue, waiting while the queue is full. Writes are refused with
 * IOException once either end has been closed. close sets the shared shutdown flag without
 * clearing the queue.
 */
package nl.zendefen.core.io.streams.multithreading;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The writing part of the pair
 */
public class QueueOutputStream extends OutputStream {

	/**
	 * The stream helper used for passing around data
	 */
	private QueueStreamHelper helper;

	/**
	 * Constructor. Is package-private.
	 * @param helper The stream helper used for passing around data
	 */
	QueueOutputStream(QueueStreamHelper helper) {
		this.helper = helper;
	}

	/**
	 * Constructs a byte from the given integer and writes it into the queue
	 * @param b The byte of data written as int (0 - 255)
	 * @throws IOException If the queuestream is shut down
	 * @throws IllegalArgumentException If the byte is out of range (thus not fitting an actual byte)
	 */
	@Override
	public void write(int b) throws IOException {
		// Only the low eight bits are written, as OutputStream's contract asks.
		this.write(new byte[] { (byte)b }, 0, 1);
	}

	/**
	 * Writes a given amount of bytes from the specified buffer starting at a specified offset into the queue.
	 * Since this allocates a bytearray every time, use sparingly.
	 * @param b The buffer to use for source data
	 * @param off The offset within the source buffer
	 * @param len The amount of data to write into the queue
	 * @throws IOException If the QueueStream is shut down
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		Objects.requireNonNull(b);
		if (len > b.length - off) throw new IllegalArgumentException("Offset/Length out of range!");

		// Copy the data, the caller may reuse its buffer before the reader consumes it
		ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + len));
		try {
			// Waits while the queue already holds max_pages pages. Each page is one write call,
			// whatever its size. The lock is held only for the shutdown check, never while waiting,
			// so a close on either end is not kept waiting and ends a wait within 10 ms.
			do {
				synchronized (helper.lock) {
					if (helper.isShutdown) throw new IOException("The QueueOutputStream system has been shutdown!");
				}
			} while (!helper.queue.offer(bb, 10, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked because write may only declare IOException.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Closes the QueueStream system without actually closing the queue. Thus, the read part can still consume the data stored in it
	 * @throws IOException Never thrown
	 */
	@Override
	public void close() throws IOException {
		// Setting the flag lets the reader drain the queued pages and then see end of stream.
		synchronized (helper.lock) {
			helper.isShutdown = true;
		}
	}

}
