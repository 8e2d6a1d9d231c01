/*
 * Pairs a receiver port with the network endpoint that supplies its RTK corrections.
 */
package nl.zendefen.core.gps.novatel.configuration;

import java.util.Objects;

import nl.zendefen.core.gps.novatel.enums.PortIdentifier;
import nl.zendefen.core.io.network.Endpoint;

public class NovAtelRTKChannelOptions {
	private PortIdentifier port;
	private Endpoint endpoint;

	/**
	 * Every constructor that takes a port rejects null with NullPointerException; only the no-arg
	 * constructor leaves port null.
	 */
	public NovAtelRTKChannelOptions(final PortIdentifier port) {
		this.port = Objects.requireNonNull(port);
	}
	
	public NovAtelRTKChannelOptions() { }
	
	public NovAtelRTKChannelOptions(final PortIdentifier port, final Endpoint endpoint){
		this(port);
		this.endpoint = endpoint;
	}

	/**
	 * Builds the Endpoint from host and port number, then chains through the port null check.
	 */
	public NovAtelRTKChannelOptions(final PortIdentifier port, final String host, final int portNum){
		this(port, new Endpoint(host, portNum));
	}
	
	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	public PortIdentifier getPortIdentifier() {
		return port;
	}

	/**
	 * Same null check as the constructors, whereas endpoint may be set to null.
	 */
	public void setPortIdentifier(PortIdentifier port) {
		this.port = Objects.requireNonNull(port);
	}
}
