/*
 * Response contract whose default methods classify the status code into ranges and parse the body,
 * leaving URL, code, message, headers and content to implementations; it is AutoCloseable so the
 * body can be released.
 */
package nl.zendefen.core.io.network.http.interfaces;

import java.io.InputStream;
import java.net.URI;

import nl.zendefen.core.io.network.http.core.HttpException;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.utils.json.SerializableBase;

public interface IHttpResponse extends AutoCloseable
{
    /**
     * The ranges are half-open: 204 is good, 302 is a redirect, 404 and 503 are bad and 101 is
     * informing; a code outside 100 to 599 matches none of them.
     */
    public default boolean isGood() 
    { 
        int status = getResponseCode();
        return status >= 200 && status < 300;
    }
    public default boolean isBad() 
    {
        int status = getResponseCode();
        return status >= 400 && status < 600;
    }
    public default boolean isRedirect() 
    {
        int status = getResponseCode();
        return status >= 300 && status < 400;
    }
    public default boolean isInforming() 
    {
        int status = getResponseCode();
        return status >= 100 && status < 200;
    }
    
    /**
     * Throws only for 4xx and 5xx codes; redirects and informational codes pass through.
     */
    public default void throwIfBad(boolean includeContent) throws HttpException
    {
        if(isBad())
        {
            throw new HttpException(this, includeContent);
        }
    }
    
    /**
     * Reads the stream returned by getContent into the given type.
     */
    public default <T extends SerializableBase> T parseJson(Class<T> expectedJsonType) {
        return SerializableBase.load(getContent(), expectedJsonType);
    }
    
    public URI getResponseUrl();
    public int getResponseCode();
    public String getResponseMessage();
    public HttpHeaderCollection getResponseHeaders();
    public InputStream getContent();
}
