/*
 * Forwards reads to the InputStream of a java.net.Socket, which is obtained once at construction.
 * The stream's close decides whether the socket itself is closed as well, depending on the
 * ownership flag given to the constructor.
 */
package nl.zendefen.core.io.streams.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Objects;

/**
 * A wrapper around the InputStream of a socket.
 * This wrapper delegates its calls to the underlying InputStream, that's all.
 */
public class SocketInputStream extends InputStream {

	/**
	 * The socket we're wrapping.
	 * Can optionally be closed when the wrapper is closed
	 */
	private Socket sock;

	/**
	 * Does the IS own the socket? If the socket is owned by the IS, the IS closes
	 * the socket when the IS.close() method is called.
	 */
	private boolean owns_socket;

	/**
	 * The InputStream we are internally wrapping
	 */
	private InputStream internal;


	/**
	 * Creates a new SocketInputStream from its base class, a Socket
	 * @param sock The underlying base
	 * @param own_sock Do we have ownership?
	 * @throws IOException Thrown when the socket does not enable us to retrieve an InputStream
	 */
	public SocketInputStream(Socket sock, boolean own_sock) throws IOException {
		this.sock = Objects.requireNonNull(sock);
		this.owns_socket = own_sock;
		// The stream is fetched once, so getInputStream errors surface from the constructor rather
		// than from the first read.
		this.internal = sock.getInputStream();
	}

	/**
	 * Pass to inner IS and return all data
	 *
	 * @return Single byte of data
	 * @throws IOException If the inner is raises an exception
	 */
	@Override
	public int read() throws IOException {
		// Results, including -1 at end of stream and blocking behaviour, come unchanged from the
		// socket's stream.
		return internal.read();
	}

	/**
	 * Pass to inner IS and return all data
	 *
	 * @param b   the buffer into which the data is read.
	 * @param off the start offset in array <code>b</code>
	 *            at which the data is written.
	 * @param len the maximum number of bytes to read.
	 * @return Read bytes
	 * @throws IOException If the inner is raises an exception
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Bounds checking of b, off and len is left to the socket's stream.
		return internal.read(b, off, len);
	}

	/**
	 * Cleanup.
	 * If we own the socket as well, the socket will be closed
	 * @throws IOException Thrown on error
	 */
	@Override
	public void close() throws IOException {
		// The inner stream is closed before the socket, and its field is nulled so a second close
		// skips it.
		if (this.internal != null) this.internal.close();
		this.internal = null;

		// The socket is closed only when this wrapper was given ownership. The field is nulled
		// either way.
		if (owns_socket && this.sock != null) this.sock.close();
		this.sock = null;
	}
}
