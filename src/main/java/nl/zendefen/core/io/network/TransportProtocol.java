/*
 * Names the two transport protocols a connection can use.
 */
package nl.zendefen.core.io.network;

public enum TransportProtocol {
	Tcp,
	Udp
}
