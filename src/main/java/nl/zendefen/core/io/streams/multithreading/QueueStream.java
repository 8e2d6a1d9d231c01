/*
 * Builds a connected pipe: a QueueOutputStream and a QueueInputStream sharing one
 * QueueStreamHelper. Bytes written to one end come out of the other, in order. Normally each end
 * is used from its own thread, since a writer blocks when the queue is full.
 */
package nl.zendefen.core.io.streams.multithreading;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An in-memory pipeline stream pair, linked to each other by a blocking queue
 */
public class QueueStream {
	/**
	 * The inner (exposed by getter method) input stream
	 */
	private QueueInputStream is;

	/**
	 * The inner (exposed by getter method) output stream
	 */
	private QueueOutputStream os;

	/**
	 * Actual constructor, private
	 * @param is The target inputstream
	 * @param os The target outputstream
	 */
	private QueueStream(QueueInputStream is, QueueOutputStream os) {
		this.is = is;
		this.os = os;
	}

	/**
	 * Creates a new QueueStream.
	 * @param max_pages The length of the backing queue (page = ByteBuffer with reasonable size)
	 * @return A new instance of the QueueStream with internals set up
	 */
	public static QueueStream create(int max_pages) {
		// max_pages bounds the queue by number of pages, not bytes, and is passed to
		// ArrayBlockingQueue, which rejects values below 1.
		QueueStreamHelper helper = new QueueStreamHelper(max_pages);
		return new QueueStream(new QueueInputStream(helper), new QueueOutputStream(helper));
	}

	/**
	 * Gets the internal input stream
	 *
	 * @return The internal input stream
	 */
	public InputStream getInputStream() {
		// The same instances are returned on every call. Closing either end shuts down the shared
		// state for both.
		return this.is;
	}

	/**
	 * Gets the internal output stream
	 *
	 * @return The internal output stream
	 */
	public OutputStream getOutputStream() {
		return this.os;
	}
}
