/*
 * Produces an endless stream of pseudorandom bytes from a java.util.Random. Every read fills
 * exactly the requested amount and never reports end of stream. Seeding the generator makes the
 * byte sequence reproducible.
 */
package nl.zendefen.core.io.streams.input;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Random;

/**
 * An InputStream implementation that returns pseudorandom data from a PRNG
 */
public class RandomInputStream extends InputStream {

	/**
	 * The PRNG to read from
	 */
	private final Random rnd;

	/**
	 * Creates a new endless random data stream from a specific PRNG
	 * @param rnd The PRNG to read from
	 */
	public RandomInputStream(Random rnd) {
		// The generator is shared with the caller, so other uses of it change the bytes this
		// stream returns.
		this.rnd = Objects.requireNonNull(rnd);
	}

	/**
	 * Creates a new endless random data stream from a seed
	 * @param seed The initial seed value
	 */
	public RandomInputStream(long seed) {
		this(new Random(seed));
	}

	/**
	 * Creates a new endless random data stream from an implicitly seeded PRNG
	 */
	public RandomInputStream() {
		this(new Random());
	}

	/**
	 * Attempts to fill the provided buffer with randomly generated data
	 * @param buffer The buffer to fill
	 * @param offset The offset within the buffer
	 * @param len The amount of data to fill
	 * @return The amount of added data, always len
	 */
	@Override
	public int read(byte[] buffer, int offset, int len) {
		Objects.requireNonNull(buffer);
		if (buffer.length - offset < len) throw new IllegalArgumentException("Length/Offset out of range!");

		byte[] internal;
		// Random.nextBytes fills a whole array, so a whole-buffer request is filled in place. A
		// partial request fills a temporary array of len bytes and copies it in. For example,
		// offset 4 and len 8 produce an 8-byte temporary that is copied to indices 4 to 11.
		if (offset == 0 && len == buffer.length) {
			internal = buffer;
		} else {
			internal = new byte[len];
		}

		rnd.nextBytes(internal);
		if (internal != buffer) System.arraycopy(internal, 0, buffer, offset, len);
		return len;
	}

	/**
	 * Returns a byte of random data from the internal PRNG
	 * @return A random byte
	 * @throws IOException Never thrown
	 */
	@Override
	public int read() throws IOException {
		// Only the low eight bits of nextInt are kept, giving 0..255, so the single-byte read
		// never returns -1.
		return rnd.nextInt() & 0xFF;
	}

	/**
	 * Attempts to read as much data as possible into the provided buffer, similar to {@link #read(byte[], int, int)}
	 *
	 * @param buffer The buffer to read into
	 * @return The amount of read data, always the length of the buffer
	 */
	@Override
	public int read(byte[] buffer) {
		return this.read(buffer, 0, buffer.length);
	}
}
