package nl.zendefen.core.io.network.http.clients;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import nl.zendefen.core.io.network.http.URIBuilder;
import nl.zendefen.core.io.network.http.core.content.IRequestContent;
import nl.zendefen.core.io.network.http.core.content.JsonContent;
import nl.zendefen.core.io.network.http.core.cookies.Cookie;
import nl.zendefen.core.io.network.http.core.cookies.CookieCollection;
import nl.zendefen.core.io.network.http.core.headers.HttpHeader;
import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;
import nl.zendefen.core.io.network.http.interfaces.IHttpClient;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;
import nl.zendefen.core.utils.Text;
import nl.zendefen.core.utils.json.SerializableBase;

public class PresetHttpClientDecorator implements IHttpClient {

	private static final String logtag="PresetHttpClientDecorator";

	private final IHttpClient client;

	/**
	 * Contains a base uri, to which relative paths can be added with the performHttp overloads that take a path string
	 */
	private URI baseUri;
	private final HttpHeaderCollection defaultHeaders = new HttpHeaderCollection();

	@SuppressWarnings("WeakerAccess")
	public PresetHttpClientDecorator(IHttpClient httpclient){
		this.client = Objects.requireNonNull(httpclient);
	}

	@Override
	public IHttpResponse performHttp(String method, URI uri, HttpHeaderCollection headers, IRequestContent payload) throws IOException {

		Objects.requireNonNull(method);
		Objects.requireNonNull(uri);

		HttpHeaderCollection fullHeaders = defaultHeaders.copy();

		if(headers != null)
			fullHeaders.addAll(headers);

		if(!fullHeaders.contains("User-Agent")){
			fullHeaders.addHeader("User-Agent", "Firefox");
		}

		if(!fullHeaders.contains("Host")){
			fullHeaders.addHeader("Host", uri.getHost());
		}

		return this.client.performHttp(method, uri, fullHeaders, payload);
	}

	private static String joinPaths(String basePath, String subPath){
		String baseFixed = Text.trimEnd(basePath, "/");
		String subFixed = Text.trimStart(subPath, "/");
		return baseFixed + "/" + subFixed;
	}

	/**
	 * See {@link #performHttp(String, URI, HttpHeaderCollection, IRequestContent)}. This method requires a
	 * "base URI" set using {@link #setBaseUri(URI)}. The path of {@code uriString} is appended to the path of the
	 * base URI; its query parameters and fragment replace those of the base URI. Scheme, host and port are
	 * always taken from the base URI.
	 * <pre>
	 * EXAMPLE:
	 *      base URI: http://example.com/api
	 *      performHttp("GET", "/home/login", ...);
	 *      // Actually performs: GET http://example.com/api/home/login
	 * </pre>
	 * @throws IllegalStateException if the base uri is not set.
	 */
	public IHttpResponse performHttp(String method, String uriString, HttpHeaderCollection headers, IRequestContent payload) throws URISyntaxException, IOException {

		Objects.requireNonNull(method);
		Objects.requireNonNull(uriString);

		if(this.baseUri == null)
			throw new IllegalStateException("Base URI must be set in order to use the performHttp overload that takes a relative path!");

		URIBuilder builder = URIBuilder.fromUri(this.baseUri);
		URI otherUri = URI.create(uriString);

		builder.setPath(joinPaths(builder.getPath(), otherUri.getPath()));
		builder.setFragment(otherUri.getFragment());
		builder.setParameters(otherUri.getQuery());
		return performHttp(method, builder.buildUri(), headers, payload);
	}

	public IHttpResponse performHttpJson(String method, URI uri, HttpHeaderCollection headers, SerializableBase obj) throws IOException {
		Objects.requireNonNull(obj);
		Objects.requireNonNull(method);
		Objects.requireNonNull(uri);
		JsonContent content = new JsonContent(obj, "", true);
		return this.performHttp(method, uri, headers, content);
	}

	public IHttpResponse performHttpJson(String method, String uriString, HttpHeaderCollection headers, SerializableBase obj) throws IOException, URISyntaxException {
		Objects.requireNonNull(method);
		Objects.requireNonNull(uriString);
		Objects.requireNonNull(obj);
		JsonContent content = new JsonContent(obj, "", true);
		return this.performHttp(method, uriString, headers, content);
	}

	public IHttpResponse performHttpJson(String method, URI uri, HttpHeaderCollection headers, Collection<? extends SerializableBase> objects) throws IOException {
		Objects.requireNonNull(objects);
		Objects.requireNonNull(method);
		Objects.requireNonNull(uri);
		JsonContent content = new JsonContent(objects, true);
		return this.performHttp(method, uri, headers, content);
	}

	public IHttpResponse performHttpJson(String method, String uriString, HttpHeaderCollection headers, Collection<? extends SerializableBase> objects) throws IOException, URISyntaxException {
		Objects.requireNonNull(method);
		Objects.requireNonNull(uriString);
		Objects.requireNonNull(objects);
		JsonContent content = new JsonContent(objects, true);
		return this.performHttp(method, uriString, headers, content);
	}

	public URI getBaseUri() {
		return baseUri;
	}

	public void setBaseUri(URI baseUri) {
		this.baseUri = baseUri;
	}

	public HttpHeaderCollection getDefaultHeaders() {
		return defaultHeaders;
	}

	/**
	 * Parses the default "Cookie" header, applies the specified cookies to the parsed collection and
	 * writes the result back as the default "Cookie" header.
	 */
	public void updateCookies(Collection<Cookie> cookies){
		Objects.requireNonNull(cookies);

		if(cookies.isEmpty())
			return;

		HttpHeader header = this.defaultHeaders.getFirstOccurence("Cookie");
		CookieCollection collection;

		if(header != null){
			collection = CookieCollection.fromHeaderValue(header.value);
		}else{
			collection = new CookieCollection();
		}

		for(Cookie c : cookies){
			collection.updateCookie(c);
		}
		this.defaultHeaders.updateHeader(collection.toRequestHeader());
	}

	/**
	 * Applies the specified cookie, see {@link #updateCookies(Collection)}.
	 * @param value If {@code null}, an empty string will be used.
	 */
	public void updateCookie(String name, String value){
		Objects.requireNonNull(name);

		if(value == null)
			value = "";

		Cookie c = new Cookie(name, value);
		updateCookie(c);
	}

	/**
	 * Applies the specified cookie, see {@link #updateCookies(Collection)}.
	 */
	public void updateCookie(Cookie other){
		Collection<Cookie> cookies = Arrays.asList(other);
		updateCookies(cookies);
	}
}
