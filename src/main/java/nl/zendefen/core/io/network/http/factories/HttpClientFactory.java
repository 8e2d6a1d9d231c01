/*
 * Builds OkHttp-backed IHttpClient instances and wraps them in a PresetHttpClientDecorator that
 * carries the factory's base URI and default headers. createClient calls createBaseClient, which
 * substitutes default options for null and calls createClientInternal. That method derives proxy
 * settings from the connection type, accepting only Direct or an HTTPProxy with Manual
 * configuration, and passes SSL and proxy settings to createOkHttpClient. The creation steps are
 * protected, so subclasses can replace them, and the base URI and default headers are factory
 * state read by every createClient call.
 */
package nl.zendefen.core.io.network.http.factories;

import java.net.URI;
import java.util.Objects;

import nl.zendefen.core.io.network.http.ClientOptions;
import nl.zendefen.core.io.network.http.clients.OkHttpClient;
import nl.zendefen.core.io.network.http.clients.PresetHttpClientDecorator;
import nl.zendefen.core.io.network.http.core.connection.ConnectionType;
import nl.zendefen.core.io.network.http.core.connection.HTTPConnectionSettings;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxyConfigType;
import nl.zendefen.core.io.network.http.core.connection.HTTPProxySettings;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.ssl.SSLOptions;

/**
 * Attaches a {@link URI baseURI} field to IHttpClient instances. 
 */
public class HttpClientFactory
{
    /**
     * Base URI given to every decorator built by createClient; null, the initial value, means none
     * is set.
     */
    private URI baseUri;
    /**
     * Headers added to each decorator in createClient; the getter returns this same collection, so
     * callers fill it in place.
     */
    private HttpHeaderCollection defaultHeaders;

    public HttpClientFactory()
    {
        baseUri = null;
        defaultHeaders = new HttpHeaderCollection();
    }


    public URI getBaseUri()
    {
        return this.baseUri;
    }
    public void setBaseUri(URI baseUri)
    {
        this.baseUri = baseUri;
    }


    public HttpHeaderCollection getDefaultHeaders()
    {
        return this.defaultHeaders;
    }


    /**
     * Returns the settings unchanged when their config type is Manual and throws
     * IllegalArgumentException naming any other type; a null argument throws NullPointerException.
     */
    public HTTPProxySettings getFinalProxyOptions(HTTPProxySettings options) throws Exception
    {
        Objects.requireNonNull(options);

        // HTTP proxy config types other than Manual are supported by certain specialized factories only, not here.
        // We must throw an exception if these are detected.
        HTTPProxyConfigType configType = options.getConfigType();
        switch (configType)
        {
            case Manual:
                break;
            default: throw new IllegalArgumentException("HTTP proxy configuration type " + configType + " not supported by base HttpClientFactory! Please use a specialized factory!");
        }

        return options; 
    }


    /**
     * A null proxySettings means a direct connection: proxy_enable is true exactly when settings
     * are given, so Direct leaves the proxy off.
     */
    @SuppressWarnings("unused")
    protected IHttpClient createOkHttpClient(SSLOptions sslOptions, HTTPProxySettings proxySettings) throws Exception
    {
        if (proxySettings != null) {
            // Repeats the Manual check that createClientInternal already applies to the settings
            // it passes in.
            proxySettings = getFinalProxyOptions(proxySettings);
        }

        OkHttpClient.HttpClientOptions clientOpts = new OkHttpClient.HttpClientOptions(proxySettings, sslOptions);
        clientOpts.proxy_enable = (proxySettings != null); 

        return new OkHttpClient(clientOpts);
    }


    /**
     * Internal implementation for the given connection settings, ssl settings and connection type.
     */
    @SuppressWarnings("unused")
    protected IHttpClient createClientInternal(ClientOptions clientOptions) throws Exception
    {   
        // Direct yields null proxy settings, HTTPProxy takes the connection's settings and
        // requires a Manual config, and any other connection type throws
        // UnsupportedOperationException before any client is built.
        Objects.requireNonNull(clientOptions);

        SSLOptions sslOptions = clientOptions.getSSLOptions();

        // Get final proxy settings (for manual proxy configuration if given and supported)...
        HTTPConnectionSettings conSettings = clientOptions.getConnectionSettings();
        ConnectionType conType = conSettings.getConnectionType();
        HTTPProxySettings proxySettings;
        switch (conType)
        {
            case Direct:
                proxySettings = null;
                break;

            case HTTPProxy:
                proxySettings = conSettings.getProxySettings();

                // - HTTP proxy configuration type must be manual, other types are supported by certain specialized factories only, not here.
                HTTPProxyConfigType configType = proxySettings.getConfigType();
                switch (configType)
                {
                    case Manual:
                        break;
                    default: throw new UnsupportedOperationException("The base HttpClientFactory does not support proxy settings other than Manual! Please use a specialized factory for this!");
                }
                break;

            default: throw new UnsupportedOperationException("The base HttpClientFactory does not support creating HTTP clients of type " + conType.name() + "! Please use a specialized factory for this!");
        }

        // Create and return the HTTP client.
        return createOkHttpClient(sslOptions, proxySettings);
    }


    /**
     * A null argument is replaced by a newly constructed ClientOptions, so callers can ask for a
     * client without building options.
     */
    public IHttpClient createBaseClient(ClientOptions options) throws Exception
    {
        if (options == null) {
            options = new ClientOptions();
        }
        return createClientInternal(options);
    }


    public PresetHttpClientDecorator createClient(ClientOptions options) throws Exception
    {
        // Create the internal client.
        // NOTE: factory-specific implementation rules about supported connection settings still apply!
        IHttpClient client = createBaseClient(options);
        // createClientInternal is protected and may be overridden, so a null result becomes an
        // exception here instead of a decorator around null.
        if (client == null) {
            throw new Exception("Failed to create base HTTP client!");
        }

        // As long as it wasn't null, decorate and return the client.
        PresetHttpClientDecorator decorator = new PresetHttpClientDecorator(client);

        // Adds copies of the factory's current default headers to the new decorator's own header
        // collection, so updating a client's header leaves the factory and other clients as they are.
        for (HttpHeader header : defaultHeaders)
            decorator.getDefaultHeaders().addHeader(header.header, header.value);

        // The base URI is read at call time, so setBaseUri affects clients created after it; when
        // it is null, the decorator's base URI is left untouched.
        URI baseUri = this.baseUri;
        if (baseUri != null) {
            decorator.setBaseUri(baseUri);
        }

        return decorator;
    }
}
