/*
 * Holds a host name and port, resolves the host to an address on demand, and builds TCP, UDP and
 * listening sockets for it. The resolved address is cached after the first successful lookup and
 * dropped when the host changes through setHost. Endpoints can be parsed from or printed as
 * "host:port" text, and built from an InetSocketAddress. Equality compares resolved addresses
 * rather than host text.
 */
package nl.zendefen.core.io.network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import javax.net.SocketFactory;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.json.SerializableBase;

/**
 * Represents an network endpoint (host + port)
 */
public class Endpoint extends SerializableBase{

	private static final String logtag="Endpoint";

	private String host;
	private Integer port;

	public Endpoint(){
	}

	public Endpoint(String host, Integer port){
		this.host = host;
		this.port = port;
	}

	public String getHost(){
		return host;
	}

	@SuppressWarnings("unused")
	public void setHost(String host){
		this.host = host;
		// Dropping the cached address makes the next getHostAddress resolve the new host instead
		// of returning the old host's address.
		this.cache_address_valid = false;
		this.cache_address = null;
	}

	public Integer getPort(){
		return port;
	}

	@SuppressWarnings("unused")
	public void setPort(Integer port){
		this.port = port;
	}

	/**
	 * Cached result of resolving host, read only while cache_address_valid is true.
	 */
	private transient InetAddress cache_address;
	private transient boolean cache_address_valid = false;

	public InetAddress getHostAddress() throws UnknownHostException{
		if(!cache_address_valid) {
			// If the lookup throws, the flag stays false, so the next call retries. A successful
			// result is reused for every later call until setHost clears it.
			cache_address = InetAddress.getByName(this.host);
			cache_address_valid = true;
		}
		return cache_address;
	}

	public InetAddress tryGetHostAddress(){
		try{
			return getHostAddress();
		}catch (Exception e){
			// Resolution failures are logged and turned into null, so callers must check the
			// result.
			Logger.warning(logtag, "Failed to obtain inet address for: " + this.toString() + "! " + e.getMessage());
			return null;
		}
	}

	public SocketAddress getSocketAddress() throws UnknownHostException {
		return new InetSocketAddress(getHostAddress(), this.port);
	}

	public ServerSocket createListenTcp(int max_backlog) throws IOException {
		return new ServerSocket(this.port, max_backlog, getHostAddress());
	}

	private transient SocketFactory socketFactory;

	public SocketFactory getSocketFactory(){
		return this.socketFactory;
	}

	public void setSocketFactory(SocketFactory factory){
		this.socketFactory = factory;
	}

	/**
	 * Creates and connects a TCP socket to the remote location, using the socket factory if one is set
	 */
	public Socket createTcp() throws IOException{
		if(this.socketFactory != null){
			// Both branches pass the host name rather than the cached address, so connecting
			// resolves the host again.
			return this.socketFactory.createSocket(this.host, this.port);
		}else{
			return new Socket(this.host, this.port);
		}
	}

	/**
	 * Creates an udp datagram socket bound to this endpoint (but not connected)
	 */
	public DatagramSocket createUdpBound() throws SocketException, UnknownHostException {
		return new DatagramSocket(this.port, getHostAddress());
	}

	/**
	 * Parses a simple endpoint string. Format: host:port
	 * @throws IllegalArgumentException if the string is not in the expected format.
	 */
	public static Endpoint parse(String str){
		Objects.requireNonNull(str);
		final String seperator = ":";
		// Splits at the first colon: "example:8080" gives host "example" and port 8080. A
		// non-numeric port makes Integer.parseInt throw NumberFormatException, which is itself an
		// IllegalArgumentException.
		int pos = str.indexOf(seperator);
		if(pos < 0)
			throw new IllegalArgumentException("Could not find host/port seperator (" + seperator + ") in endpoint string!");

		String host = str.substring(0, pos);
		int port = Integer.parseInt(str.substring(pos + 1));
		return new Endpoint(host, port);
	}

	@Override
	public String toString(){
		// Missing parts print as empty text, so an endpoint built with the no-argument constructor
		// prints ":".
		String a = this.host == null ? "" : this.host;
		String b = this.port == null ? "" : Integer.toString(this.port);
		return a + ":" + b;
	}

	@Override
	public boolean equals(Object object) {
		if(this == object)
			return true;
		if(!(object instanceof Endpoint))
			return false;

		Endpoint other = (Endpoint)object;
		InetAddress address = this.tryGetHostAddress();
		return address != null && address.equals(other.tryGetHostAddress())
			&& Objects.equals(this.port, other.port);
	}

	@Override
	public int hashCode() {
		// Hashing only the port keeps equal endpoints, which always share a port, on the same hash
		// even when their host texts differ.
		return Objects.hashCode(this.port);
	}

	public static Endpoint fromSocketAddress(SocketAddress addr){
		Objects.requireNonNull(addr);
		if(!(addr instanceof InetSocketAddress))
			throw new IllegalArgumentException("This type of SocketAddress cannot be converted to an instance of Endpoint!");
		InetSocketAddress inetAddr = (InetSocketAddress) addr;
		// getHostString gives the host name or literal address without doing a reverse lookup.
		return new Endpoint(inetAddr.getHostString(), inetAddr.getPort());
	}
}
