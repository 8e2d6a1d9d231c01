/*
 * Wraps a map that describes an HTTP request to forward between workers, reading and writing it
 * under the FIELD_ keys. The map is held by reference and returned by getBackingDataStore, so
 * changes made through either path are visible to both. Each hasX method tests whether a key is
 * present before the matching getter is used. Setters reject null, except the two worker id
 * setters.
 */
package nl.zendefen.mms.core.protocol.datastructures.http_proxy;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeaderCollection;

public class HttpProxyRequestParameters {
    public static final String FIELD_WORKER_SRC_ID = "src_worker_id";
    public static final String FIELD_WORKER_DST_ID = "dst_worker_id";
    public static final String FIELD_URL = "uri";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_METHOD = "method";
    public static final String FIELD_HEADERS = "headers";
    public static final String FIELD_INCLUDE_RESPONSE_HEADERS = "include_response_headers";

    private Map<String, Object> data;

    public HttpProxyRequestParameters(Map<String, Object> data) {
        this.data = Objects.requireNonNull(data);
    }

    /**
     * Tests only key presence, so a key mapped to null still counts as present.
     */
    public boolean hasField(String field) {
        Objects.requireNonNull(field);
        return data.containsKey(field);
    }

    public boolean hasMethod() {
        return hasField(FIELD_METHOD);
    }

    public String getMethod() {
        return (String) data.get(FIELD_METHOD);
    }

    public void setMethod(String value) {
        data.put(FIELD_METHOD, Objects.requireNonNull(value));
    }

    public boolean hasUrl() {
        return hasField(FIELD_URL);
    }

    public String getUrlString() {
        return (String) data.get(FIELD_URL);
    }

    /**
     * URI.create throws IllegalArgumentException on bad syntax, and throws NullPointerException
     * when the url field is absent.
     */
    public URI getUrl() {
        return URI.create(getUrlString());
    }

    public void setUrl(String value) {
        data.put(FIELD_URL, Objects.requireNonNull(value));
    }

    public boolean hasBody() {
        return hasField(FIELD_BODY);
    }

    public byte[] getRequestBody() {
        return (byte[]) data.get(FIELD_BODY);
    }

    public void setRequestBody(byte[] value) {
        data.put(FIELD_BODY, Objects.requireNonNull(value));
    }

    public boolean hasRequestHeaders() {
        return hasField(FIELD_HEADERS);
    }

    /**
     * An unchecked cast: each element is expected to be one header line as a String.
     */
    public List<String> getRequestHeaders() {
        return (List<String>) data.get(FIELD_HEADERS);
    }

    public void setRequestHeaders(List<String> value) {
        data.put(FIELD_HEADERS, Objects.requireNonNull(value));
    }

    /**
     * Built from the raw header lines on every call, so it reflects the current map contents.
     */
    public HttpHeaderCollection getRequestHeaderCollection() {
        return HttpHeaderCollection.fromLines(getRequestHeaders());
    }

    /**
     * A missing key gives false. A key that is present must hold a Boolean, since a null value
     * fails on unboxing. For example, include_response_headers=true gives true, and an empty map
     * gives false.
     */
    public boolean getIncludeResponseHeaders() {
        return hasField(FIELD_INCLUDE_RESPONSE_HEADERS)
                && (boolean) data.get(FIELD_INCLUDE_RESPONSE_HEADERS);
    }

    /**
     * Returns the live map itself, so edits made by the caller change this object.
     */
    public Map<String, Object> getBackingDataStore() {
        return data;
    }

    public String getSourceWorkerId() {
        return (String) data.get(FIELD_WORKER_SRC_ID);
    }

    /**
     * Unlike the other setters, this accepts null and stores it.
     */
    public void setSourceWorkerId(String value) {
        data.put(FIELD_WORKER_SRC_ID, value);
    }

    public String getDestinationWorkerId() {
        return (String) data.get(FIELD_WORKER_DST_ID);
    }

    public void setDestinationWorkerId(String value) {
        data.put(FIELD_WORKER_DST_ID, value);
    }
}
