/*
 * Supplies HTTP proxy settings: candidate host names sharing one port, the proxy protocol, and
 * credentials.
 */
package nl.zendefen.mms.core.workerextensions.http;

import nl.zendefen.core.io.network.http.core.connection.HTTPProxyProtocol;

public interface IHttpProxyConfigProvider {
	String[] getHosts();
	int getPort();
	HTTPProxyProtocol getProtocol();
	String getUserName();
	String getPassword();

}
