/*
 * Sends every write as one UDP datagram to each endpoint in a list, one packet per endpoint in
 * list order. Endpoints are added, removed, replaced or cleared under one lock, and that lock also
 * guards the socket, so writes, endpoint changes and close() never overlap. The socket is either
 * created here and owned, or passed in with an ownership flag. close() releases the socket only
 * when it is owned, and then drops it, so later writes do nothing. With an empty endpoint list a
 * write sends nothing at all.
 */
package nl.zendefen.core.io.streams.output;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.Endpoint;

/**
 * You can use this output socket to send messages to UDP client(s).
 * You can add clients using addEndpoint() or you can send to a single
 * client using setEndpoint().
 * 
 * You can only setup this socket in the following ways:
 * - as a broadcast sender
 * - as a sender to a specific IP:port combination
 * - as a sender with manually specified clients using addEndpoint()
 * - as a sender bound to a specific port but not sending to anyone
 */
public class DatagramOutputStream extends OutputStream {

	private static final String logtag = "DatagramOutputSocket";
	
	private DatagramSocket sock;
	/**
	 * True for every constructor except the one taking an existing socket, where the caller's flag
	 * decides whether close() may close it.
	 */
	private boolean owns_sock = true;
	/**
	 * Defaults to true, so the first failing endpoint aborts the whole write and the endpoints
	 * after it receive nothing.
	 */
	private boolean rethrow = true;
	/**
	 * Guards both the endpoints list and sock, so a send loop never sees the list change or the
	 * socket vanish mid-way.
	 */
	private final Object lock = new Object();
	private List<Endpoint> endpoints = new ArrayList<>();
	
	public DatagramOutputStream() throws SocketException {
		sock = new DatagramSocket();
	}
	
	public DatagramOutputStream(DatagramSocket sock, boolean ownsSocket) {
		this.sock = Objects.requireNonNull(sock);
		owns_sock = ownsSocket;
	}
	
	
	public DatagramOutputStream(SocketAddress bindingAddress) throws SocketException {
		sock = new DatagramSocket(Objects.requireNonNull(bindingAddress));
	}
	
	/**
	 * If you only care about the bindingPort, just supply null for the bindingAddress
	 * If you only want to add a client, you can just supply 0 for the bindingPort
	 */
	public DatagramOutputStream(InetAddress bindingAddress, int bindingPort) throws SocketException {
		// A null address yields the wildcard address and port 0 lets the system pick a free port,
		// which gives the two shortcuts described above.
		this(new InetSocketAddress(bindingAddress, bindingPort));
	}

	
	/**
	 * Enables/disables broadcasting (this only works if you are not sending to a specific endpoint
	 * or manually added clients i.e. if you've setup this DatagramOutputSocket as a standalone sender;
	 * not: with clients or a specific endpoint
	 */
	public void setBroadcastEnablement(boolean enable) throws SocketException {
		sock.setBroadcast(enable);
	}

	
	
	/**
	 * Searches for an existing endpoint
	 * @return an index >= 0 if found, otherwise -1
	 */
	private int findEndpoint(Endpoint ep) {
		// Called only from inside synchronized (lock) blocks, so the list cannot change during the
		// scan.
		Objects.requireNonNull(ep);

		for (int i =0; i < endpoints.size(); i++) {
			Endpoint cli = endpoints.get(i);
			// Duplicates are decided by Endpoint.equals, so two equal endpoints count as one
			// client.
			if (cli.equals(ep)) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Removes all clients
	 */
	public void clearEndpoints() {
		synchronized (lock) {
			endpoints.clear();
		}
	}	

	
	/**
	 * Sets the client. All other clients are removed. If you only want to add a client, use addEndpoint() instead.
	 * Can be null to remove the client;
	 */
	public void setEndpoint(Endpoint ep) {
		// The list is cleared before the null check, so setEndpoint(null) leaves no endpoints at
		// all.
		clearEndpoints();
		
		if (ep == null)
			return;
		
		synchronized (lock) {
			endpoints.add(ep);
		}
	}
	
	/**
	 * @return true if client was added, false if client was already added
	 */
	public boolean addEndpoint(Endpoint ep) {
		Objects.requireNonNull(ep);
		
		synchronized (lock) {
			// Returns false without adding when an equal endpoint exists, so each client receives
			// each packet once.
			if (findEndpoint(ep) >= 0)
				return false;
			
			endpoints.add(ep);
			return true;
		}
	}
	
	/**
	 * @return true if removed, otherwise false
	 */
	public boolean removeEndpoint(Endpoint ep) {
		Objects.requireNonNull(ep);
	
		synchronized (lock) {
			int idx = findEndpoint(ep);
			if (idx < 0)
				return false;

			// Removes by the index findEndpoint returned, which stays valid because both calls
			// hold the same lock.
			endpoints.remove(idx);
			return true;
		}
	}	
	
	
	/**
	 * Writes a single UInt8/Byte to the socket
	 */
	@Override
	public void write(int value) throws IOException {
		// Only the low eight bits are sent, as OutputStream's contract asks.
		write(new byte[] { (byte)value }, 0, 1);
	}
	
	
	/**
	 * Writes an array to the socket
	 * 
	 * @param array The array to write to the socket
	 * @param offset The offset where to start
	 * @param length The amount of bytes to send
	 */
	@Override
	public void write(byte[] array, int offset, int length) throws IOException {
		Objects.requireNonNull(array);
		
		if (offset < 0 || length < 0)
			throw new IllegalArgumentException("Both offset and length must be non-negative numbers!");
		
		// Written as a subtraction so a huge length cannot overflow, e.g. offset 10 with length
		// Integer.MAX_VALUE is rejected.
		if (length > array.length - offset)
			throw new IllegalArgumentException("Offset/Length out of range!");
		
		
		synchronized (lock) {
			// After close() the socket is null and writes are silently dropped.
			if (sock == null)
				return;

			// One packet is reused, and its address and port are reset before each send, so every
			// endpoint gets the same bytes.
			DatagramPacket packet = new DatagramPacket(array, offset, length);
			
			for (Endpoint cli : endpoints) {
				try {
					packet.setAddress(cli.getHostAddress());
					packet.setPort(cli.getPort());
					
					sock.send(packet);
				}
				catch (Exception ex) {
					Logger.error(logtag, "Got exception while trying to send "+length+" bytes to UDP endpoint: "+cli.toString());
					
					if (rethrow) {
						// Precise rethrow lets this compile under throws IOException, since only
						// IOException or unchecked exceptions can arrive here.
						throw ex;
					}
				}
			}
		}
	}
	
	
	/**
	 * You cannot flush a UDP socket
	 */
	@Override
	public void flush() {		
		
	}
	
	
	/** 
	 * Frees the underlying socket.
	 */
	@Override
	public void close() {
		synchronized (lock) {
			// sock is nulled even when it is not owned, so this stream stops using a socket it was
			// not allowed to close.
			if (sock != null && owns_sock)
				sock.close();
			sock = null;
		}
	}

	
	/**
	 * @return true if all Exceptions are rethrown - othwerwise returns false
	 */
	public boolean getRethrowExceptions() {
		return rethrow;
	}

	
	/**
	 * If rethrow == true, this object will rethrow all exceptions raised while sending to the caller.
	 * Otherwise it only logs them using Logger.error()
	 */
	public void setRethrowExceptions(boolean rethrow) {
		this.rethrow = rethrow;
	}
}
