/*
 * Implements IHttpClient by packing each request into HttpProxyRequestParameters and sending it
 * synchronously through an IHubHTTPProxyExtension. performHttp sets the method, URL, destination
 * worker, headers and a fully buffered body, then waits up to the TTL for a reply. It wraps the
 * reply in an in-memory MMSHttpProxyResponse. The worker id and the TTL are mutable settings read
 * on every call, so set the worker id before making requests; without it requests are still sent,
 * but with a warning.
 */
package nl.zendefen.mms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.mms.core.hubextensions.IHubHTTPProxyExtension;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyRequestParameters;
import nl.zendefen.mms.core.protocol.datastructures.http_proxy.HttpProxyResponseParameters;

public class MMSHttpProxyClient implements IHttpClient
{
	private static final String logtag = "MMSHttpProxyClient";
	
	private final IHubHTTPProxyExtension proxy;
	
	private String proxy_worker_id;
	private long ttl_millis;
	
	public MMSHttpProxyClient(IHubHTTPProxyExtension proxy, long ttl_millis)
	{
		this.proxy = Objects.requireNonNull(proxy);
		// The TTL goes to requestHTTPSync as given; no range check is made here.
		this.ttl_millis = ttl_millis;
	}
	
	@Override
	public IHttpResponse performHttp(String method, URI uri, HttpHeaderCollection headers, IRequestContent content) throws IOException 
	{
		// Only method and uri are required; headers and content may be null.
		Objects.requireNonNull(method);
		Objects.requireNonNull(uri);
		
		/* Build the request parameters */
		HttpProxyRequestParameters params = new HttpProxyRequestParameters(new HashMap<>());
		params.setMethod(method);
		params.setUrl(uri.toString());
		
		/* Set that properties */
		String proxy_worker_id = this.proxy_worker_id;
		// The field is read once into a local, so the null check and the value sent agree even if
		// setProxyWorkerId runs at the same time.
		if (proxy_worker_id != null && !proxy_worker_id.isEmpty())
		{
			params.setDestinationWorkerId(proxy_worker_id);
		}
		else
		{
			Logger.warning(logtag, "No remote proxy worker id configured! Request may not be processed by MMS");
		}
		
		/* Add some extra headers to the request based on data in the IRequestContent */
		if (content != null)
		{
			/* Copy the header collection, as we do not want to change it eventually */
			headers = (headers == null) ? new HttpHeaderCollection() : headers.copy();
			
			/* Add some extra headers */
			String content_disp = content.getContentDisposition();
			String content_type = content.getContentType();
			// A negative length means the length is unknown, so -1 adds no Content-Length header.
			// Values from the content are applied to the copied headers only when they are
			// present.
			long content_length = content.getContentLength();
			
			if (content_disp != null && !content_disp.isEmpty())
				headers.updateHeader("Content-Disposition", content_disp);
			if (content_type != null && !content_type.isEmpty())
				headers.updateHeader("Content-Type", content_type);
			if (content_length >= 0)
				headers.updateHeader("Content-Length", Long.toString(content_length));
		}
		
		/* Set the headers */
		if (headers != null)
		{	
			// Each header is sent as its string line form; with null headers no header list is
			// set.
			params.setRequestHeaders(headers.stream().map(h -> h.toString()).collect(Collectors.toList()));
		}
		
		/* Read all the contents and set it in the proxy parameters */
		if (content != null)
		{
			// The content is closed after its body has been read, so this call consumes it and the
			// caller cannot reuse it. The whole body is held in memory before sending.
			try (content)
			{
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
					 InputStream is = content.getContentStream())
				{
					Utils.copyStream(is, baos);
					params.setRequestBody(baos.toByteArray());
				}
			}
			catch (IOException e)
			{
				// An IOException from reading or closing passes through unchanged, so callers see
				// the usual I/O failure type.
				throw e;
			}
			catch (Exception e)
			{
				/* Any other failure, also from closing the content, is wrapped */
				throw new RuntimeException(e);
			}
		}
		
		/* Perform the request over MMS */
		HttpProxyResponseParameters response = proxy.requestHTTPSync(params, ttl_millis);
		// A null reply is treated as the TTL running out; with a TTL of 5000 the message ends
		// "after 5000 milliseconds".
		if (response == null)
			throw new IOException("Timed out waiting for MMS HTTP response after " + ttl_millis + " milliseconds");
		return new MMSHttpProxyResponse(response);
	}
	
	/**
	 * Get the worker id of the remote worker with which we can perform proxy requests
	 * @return Proxy worker id
	 */
	public String getProxyWorkerId() { return proxy_worker_id; }
	
	/**
	 * Set the worker id of the remote worker with which we can perform proxy requests
	 * @param id Proxy worker id
	 */
	public void setProxyWorkerId(String id) { this.proxy_worker_id = id; }
	
	/**
	 * Get the amount of time in milliseconds that this client will wait for a response from the MMS HTTP proxy 
	 * before timing out
	 * @return MMS HTTP proxy time-to-live in milliseconds
	 */
	public long getTTLMillis() { return ttl_millis; }
	
	/**
	 * Set the amount of time in milliseconds that this client will wait for a response from the MMS HTTP proxy 
	 * before timing out
	 * @param ttl_millis MMS HTTP proxy time-to-live in milliseconds
	 */
	public void setTTLMillis(long ttl_millis) { this.ttl_millis = ttl_millis; }
	
	/**
	 * Copies every field of the proxy reply in the constructor, so the getters do no work and
	 * close has nothing to release.
	 */
	private static class MMSHttpProxyResponse implements IHttpResponse
	{
		private final HttpProxyResponseParameters params;
		
		private final URI resp_uri;
		private final int resp_code;
		private final String resp_msg;
		/**
		 * Stays null when the reply has no headers, so getResponseHeaders can return null.
		 */
		private HttpHeaderCollection resp_headers;
		
		private byte[] resp_content;
		
		public MMSHttpProxyResponse(HttpProxyResponseParameters params)
		{
			this.params = Objects.requireNonNull(params);
			
			// URI.create throws IllegalArgumentException if the reply carries a malformed URL.
			this.resp_uri = URI.create(params.getUrl());
			this.resp_code = params.getCode();
			this.resp_msg = params.getMessage();
			
			/* Read the response headers if any */
			if (params.hasHeaders())
				this.resp_headers = HttpHeaderCollection.fromLines(params.getHeaderStrings());
			
			// Missing content becomes an empty array, so getContent always returns a readable
			// stream.
			if (params.hasContent())
				this.resp_content = this.params.getContent();
			else
				this.resp_content = new byte[0];
		}

		@Override
		public URI getResponseUrl() 
		{
			return this.resp_uri;
		}

		@Override
		public int getResponseCode() 
		{
			return this.resp_code;
		}

		@Override
		public String getResponseMessage() 
		{
			return this.resp_msg;
		}

		@Override
		public HttpHeaderCollection getResponseHeaders() 
		{
			return this.resp_headers;
		}

		@Override
		public InputStream getContent() 
		{
			// Each call returns a new stream over the same bytes, so the body can be read more
			// than once.
			return new ByteArrayInputStream(resp_content);
		}

		@Override
		public void close() throws Exception 
		{
			/* Nothing to do */
		}
	}
}
