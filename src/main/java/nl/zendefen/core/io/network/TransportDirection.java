package nl.zendefen.core.io.network;

public enum TransportDirection {
	/** Connect from this side to a remote server listening */
	Connect,

	/** Bind listener on the local host. */
	Bind
}
