/*
 * Adapts an OkHttp Response to IHttpResponse. Headers are copied once at construction, while
 * status, message and URL are read from the wrapped response on each call. The body is exposed as
 * a single lazily created stream, and close releases that stream first and then the response, the
 * latter at most once.
 */
package nl.zendefen.core.io.network.http.okhttp;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.io.streams.input.okhttp.BufferedSourceStream;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public class OkHttpResponse implements IHttpResponse
{
    private BufferedSourceStream contentStream;

    private Response response;
    /**
     * Set after the first response.close() so that repeated close calls do not close the response
     * again.
     */
    private boolean responseDisposed;
    private final HttpHeaderCollection headers;


    public OkHttpResponse(Response response)
    {
        responseDisposed = false;
        headers = new HttpHeaderCollection();
        this.response = Objects.requireNonNull(response);

        // Copy headers.
        Headers respHeaders = response.headers();
        int hCount = respHeaders.size();
        // The loop runs once per name-value pair, and each entry takes the value at that same
        // index.
        for (int i = 0; i < hCount; ++i)
        {
            String key = respHeaders.name(i);
            headers.addHeader(key, respHeaders.value(i));
        }
    }

    @Override
    public URI getResponseUrl()
    {
        // The URL comes from the request stored on the response, converted from HttpUrl to URL and
        // then to URI.
        try {
            return response.request().url().url().toURI();
        } catch (URISyntaxException e) {
            // Wrap in an unchecked exception.
            throw new RuntimeException(e);
        }
    }


    @Override
    public int getResponseCode()
    {
        return response.code();
    }


    @Override
    public String getResponseMessage()
    {
        return response.message();
    }


    @Override
    public HttpHeaderCollection getResponseHeaders()
    {
        return headers;
    }


    @Override
    public InputStream getContent()
    {
        // Return only the same content instance each invocation. Reading the stream has stateful side effects.
        
        Response response = this.response;
        if (response == null || responseDisposed) {
            throw new IllegalStateException("This OkHttpResponse has already been closed!");
        }
        
        // The stream is created on the first successful call only; a missing body or source
        // returns null without caching anything, so a later call checks again.
        if (contentStream == null)
        {
            ResponseBody body = response.body();
            if(body == null) {
                return null;
            }
            
            BufferedSource source = body.source();
            if(source == null) {
                return null;
            }
            
            contentStream = new BufferedSourceStream(source, true);
        }

        return contentStream;
    }
    
    @Override
    public void close() throws Exception
    {
        // The stream is closed before the response, and the field is cleared so that a second
        // close does not close it again.
        BufferedSourceStream contentStream = this.contentStream;
        if (contentStream != null) {
            contentStream.close();
        }
        this.contentStream = null;

        // Close the response only once.
        Response response = this.response;
        if (response != null && !responseDisposed)
        {
            response.close();
            responseDisposed = true;
        }
    }
}
