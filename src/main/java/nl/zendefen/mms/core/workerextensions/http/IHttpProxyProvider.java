/*
 * Performs one HTTP request through a proxy, given the method as a command string, target URI,
 * headers and body content, and returns the response; any failure surfaces as a checked Exception.
 */
package nl.zendefen.mms.core.workerextensions.http;

import java.net.URI;

import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;

public interface IHttpProxyProvider {
	IHttpResponse obtainHttpResponse(
			String command,
			URI uri, HttpHeaderCollection requestHeaders, IRequestContent content) throws Exception;
}
