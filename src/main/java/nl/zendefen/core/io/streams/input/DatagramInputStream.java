/*
 * Adapts a UDP DatagramSocket to the InputStream interface, handing out the bytes of one received
 * datagram at a time. Reads go through needsPacket, which reports when the current datagram's
 * bytes are used up. fetchNextPacket then blocks on the socket, refilling a reused DatagramPacket
 * prepared by allocPacket, resets the read position and notifies packet observers. The read
 * position and the current packet are instance state shared by both read methods, so one stream
 * should be read by one thread at a time. close releases the socket only when the stream owns it,
 * and later fetches fail.
 */
package nl.zendefen.core.io.streams.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.io.network.Endpoint;

/**
 * An InputStream implementation which reads its data from an UDP DatagramSocket.
 * <p>
 * This implementation uses one DatagramPacket to read the incoming data. As consequence, using this stream might result
 * in data being discarded if the received packet is bigger than the configured datagram size.
 * <p>
 * It is possible to observe the received packets by using the observable.
 */
public class DatagramInputStream extends InputStream {

	/**
	 * The maximum payload size for UDP Datagrams (in bytes)
	 */
	private static final int MAX_PAYLOAD_SIZE = 65507;

	/**
	 * Internally used to check if the backing DatagramSocket needs to be closed on disposal
	 */
	private boolean owns_socket = true;

	/**
	 * The UdpSocket we are wrapping
	 */
	private DatagramSocket socket;

	/**
	 * Lock object (currently unused)
	 */
	private final Object lock = new Object();

	/**
	 * As DatagramPackets will be discarded, we remind the last received packet here
	 */
	private DatagramPacket last_packet = null;

	/**
	 * The buffer pointer inside the last received DatagramPacket
	 */
	private int packet_buffer_pointer = 0;

	/**
	 * Internal flag, when enabled: read() methods will do their best to read requested length of data before returning
	 */
	private boolean cfg_read_full_buffers = false;

	/**
	 * Optional configuration: Force a certain datagram size for reception
	 */
	private int cfg_datagram_size = -1;

	/**
	 * The internal observable for received packets. Used to monitor datagrams
	 */
	private final SimpleObservable<DatagramPacket> observable_packet = new SimpleObservable<>();

	/**
	 * Instantiate a new DatagramInputStream from an existing DatagramSocket
	 *
	 * @param socket          The backing DatagramSocket
	 * @param transfer_socket Should the new DatagramInputStream destroy the given DatagramSocket upon disposal?
	 */
	public DatagramInputStream(DatagramSocket socket, boolean transfer_socket) {
		// A null socket fails here with NullPointerException, so the other methods never see a
		// null socket before close.
		this.socket = Objects.requireNonNull(socket);
		// When false, close only detaches from the socket and leaves it open for its other users.
		this.owns_socket = transfer_socket;
	}

	/**
	 * Instantiates a new DatagramInputStream by creating a DatagramSocket bound to the given SocketAddress
	 *
	 * @param bind_to The SocketAddress to bind to
	 * @throws SocketException If any error occurs while trying to create the DatagramSocket
	 */
	public DatagramInputStream(SocketAddress bind_to) throws SocketException {
		// The socket created here is owned, so close will release it.
		this(new DatagramSocket(bind_to), true);
	}

	/**
	 * Instantiates a new DatagramInputStream by creating a DatagramSocket bound to the given UDP port
	 *
	 * @param port The udp port to which we bind
	 * @throws SocketException If any error occurs while trying to create the DatagramSocket
	 */
	public DatagramInputStream(int port) throws SocketException {
		this(new DatagramSocket(port), true);
	}

	/**
	 * Instantiates a new DatagramInputStream by creating a DatagramSocket bound to the given endpoint
	 *
	 * @param bind_to The endpoint to which we attempt to bind
	 * @throws SocketException        If the udp port is not allowed to be bound TO
	 * @throws UnknownHostException   If the endpoint is invalid and its address cannot be resolved
	 * @throws NullPointerException   If bind_to is null
	 */
	public DatagramInputStream(Endpoint bind_to) throws SocketException, UnknownHostException {
		// Endpoint.createUdpBound supplies the bound socket, and this stream takes ownership of
		// it.
		this(Objects.requireNonNull(bind_to).createUdpBound(), true);
	}

	/**
	 * Gets the observable used to monitor received DatagramPackets
	 * <p>
	 * This observable will be notified when a packet has been received and
	 * fully buffered in the internal receiver pipeline.
	 *
	 * @return The observable for packet notifications
	 */
	public IObservable<DatagramPacket> getPacketObservable() {
		// The same observable is returned on every call, so observers registered once see every
		// packet this stream receives.
		return observable_packet;
	}

	/**
	 * Allocate a DatagramPacket having the correct datagram and buffer size
	 *
	 * @return The packet object to use
	 */
	private DatagramPacket allocPacket() {
		// A configured size of zero or less falls back to MAX_PAYLOAD_SIZE, so the default buffer
		// fits any UDP payload.
		int dgs = this.cfg_datagram_size;
		if (dgs <= 0) dgs = MAX_PAYLOAD_SIZE;

		// A cached buffer smaller than the wanted size is discarded, for example 512 bytes when
		// the size is raised to 1024. A larger one is kept and only its length is narrowed.
		if (last_packet != null && last_packet.getData().length < dgs) last_packet = null;
		if (last_packet == null) last_packet = new DatagramPacket(new byte[dgs], dgs);

		// receive shrinks the packet length to the size of the datagram it got, so the length is
		// reset before every reuse. Otherwise a 20-byte datagram would cap all later receptions at
		// 20 bytes.
		last_packet.setLength(dgs);
		return last_packet;
	}

	/**
	 * Do we need to fetch the next packet?
	 *
	 * @return Next packet required yet?
	 */
	private boolean needsPacket() {
		DatagramPacket p = this.last_packet;
		// The packet is used up once the position reaches the received length. For example, with a
		// 100-byte datagram and the position at 100, the next read fetches a new packet.
		return p == null || packet_buffer_pointer >= p.getLength();
	}

	/**
	 * Fetches the next available DatagramPacket from the socket. This method will be blocking!
	 *
	 * @throws IOException      To be propagated from backing DatagramSocket
	 * @throws IllegalStateException If the stream has been closed
	 * @throws UnsupportedOperationException If the current DatagramPacket has not been fully consumed prior to fetching a new one
	 */
	private void fetchNextPacket(final int amount) throws IOException {
		// The guard means a new packet never overwrites unread bytes of the shared buffer.
		if (!needsPacket()) throw new UnsupportedOperationException("Whole packet needs to be consumed prior to fetching the next one!");
		// A null socket marks a closed stream, so reads after close fail here instead of blocking.
		if (socket == null) throw new IllegalStateException("Cannot read from DatagramInputStream after it has been disposed!");

		// Receive new Datagram. This call is blocking.
		DatagramPacket packet = this.last_packet = allocPacket();
		// This waits until a datagram arrives. Bytes beyond the packet length are discarded by the
		// socket.
		socket.receive(packet);
		packet_buffer_pointer = 0;
		// Observers receive the shared packet instance, which the next fetch refills.
		observable_packet.notifyObservers(this.last_packet);
	}

	@Override
	public int read() throws IOException {
		if (needsPacket()) fetchNextPacket(1);
		// Masking with 0xFF maps the signed byte to 0..255, and the position then advances by one.
		return last_packet.getData()[packet_buffer_pointer++] & 0xFF;
	}

	@Override
	public int read(byte[] out_buffer, int out_offset, int out_length) throws IOException {
		/* Parameter verification */
		if (out_length > Objects.requireNonNull(out_buffer).length - out_offset)
			throw new IllegalArgumentException("Offset/Length out of range!");
		// A zero-length request returns at once without blocking on the socket.
		if (out_length == 0) return 0;

		int out_done = 0;
		do {
			int to_copy = out_length - out_done;
			// A fetch happens only when the current packet is exhausted, so leftover bytes are
			// served before the socket is read again.
			if (needsPacket()) fetchNextPacket(to_copy);
			int rem = last_packet.getLength() - packet_buffer_pointer;
			// The copy is capped at what remains in the current packet. For example, 50 bytes
			// requested with 30 remaining copies 30.
			if (to_copy >= rem) to_copy = rem;
			// Bytes are written after those already placed in this call, starting at out_offset +
			// out_done.
			System.arraycopy(last_packet.getData(), packet_buffer_pointer, out_buffer, out_offset + out_done, to_copy);
			packet_buffer_pointer += to_copy;
			out_done += to_copy;
		} while (this.cfg_read_full_buffers && out_done < out_length);
		// With the full-buffer flag off, the loop runs once, so a call returns at most the bytes
		// left in the current datagram.
		return out_done;
	}

	/**
	 * Closes the DatagramInputStream. Optionally, will also destroy the underlying DatagramSocket
	 */
	@Override
	public void close() {
		// The socket is closed only when owned, and nulling the field makes a second close do
		// nothing.
		if (this.socket != null && this.owns_socket) this.socket.close();
		this.socket = null;
	}

	/**
	 * Gets the current value of the flag indicating if read() will try to fill buffers completely
	 * (within the boundaries of the backing datagram packet itself)
	 *
	 * @return Read buffers fully?
	 */
	public boolean getReadFullBuffers() {
		return this.cfg_read_full_buffers;
	}

	/**
	 * Enable or disable the flag indicating if read() will try to fill buffers completely
	 * (within the boundaries of the backing datagram packet itself)
	 *
	 * @param set Read buffers fully? (default: false)
	 */
	public void setReadFullBuffers(boolean set) {
		this.cfg_read_full_buffers = set;
	}

	/**
	 * Gets the forced datagram size that is being used for the DatagramPacket reception
	 * (see {@link #setDatagramSize(int)} for more information)
	 *
	 * @return Datagram size for packet reception or negative value if default (max value) is used
	 */
	public int getDatagramSize() {
		return this.cfg_datagram_size;
	}

	/**
	 * Enable the forced usage of a certain datagram size for DatagramPacket receptions.
	 * A forced datagram size of 0 or less has the same effect as MAX_PAYLOAD_SIZE (= 65507).
	 *
	 * @param set Force datagram size for reception
	 */
	public void setDatagramSize(int set) {
		// The value takes effect at the next packet allocation, not for a datagram already
		// buffered.
		this.cfg_datagram_size = set;
	}
}
