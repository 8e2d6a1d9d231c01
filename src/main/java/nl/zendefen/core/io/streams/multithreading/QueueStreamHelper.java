/*
 * State shared by both ends of a queue pipe: a bounded blocking queue of ByteBuffer pages and a
 * shutdown flag guarded by a lock object.
 */
package nl.zendefen.core.io.streams.multithreading;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Internal helper class used for passing around data to the read and write streams
 */
class QueueStreamHelper {
	/**
	 * Synchronization lock guarding the shutdown flag.
	 */
	final Object lock;

	/**
	 * Internal flag to check if the QueueSystem is still in use by both sides
	 */
	boolean isShutdown;

	/**
	 * Internal buffer queue. Used for passing around data
	 */
	final ArrayBlockingQueue<ByteBuffer> queue;

	/**
	 * The constructor of the helper
	 * @param max_size The amount of 'pages' (ByteBuffers with reasonable size) used for passing around data
	 */
	QueueStreamHelper(int max_size) {
		// Both ends read and write isShutdown only while holding this lock.
		this.lock = new Object();
		this.isShutdown = false;
		// ArrayBlockingQueue has a fixed capacity, which makes writers wait once max_size pages
		// are queued.
		this.queue = new ArrayBlockingQueue<>(max_size);
	}

}
