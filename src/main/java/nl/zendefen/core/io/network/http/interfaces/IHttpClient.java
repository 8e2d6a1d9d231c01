/*
 * Single-method contract that sends a request given method name, URI, headers and content,
 * returning an IHttpResponse and reporting I/O failures as IOException.
 */
package nl.zendefen.core.io.network.http.interfaces;

import java.io.IOException;
import java.net.URI;

import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;

public interface IHttpClient
{
    public IHttpResponse performHttp(String method, URI uri, HttpHeaderCollection headers, IRequestContent content) throws IOException;
}
