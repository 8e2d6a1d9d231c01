/*
 * Holds a proxied HTTP response (url, status, message, header lines, body and worker ids) in a
 * HashMap keyed by the FIELD_ constants, either a new map or one supplied by the caller. The
 * header list is created on first access, and addHeaders appends to it. The body can be read back
 * whether it was stored as a byte array or as a list of integers.
 */
package nl.zendefen.mms.core.protocol.datastructures.http_proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class HttpProxyResponseParameters {
    public static final String FIELD_WORKER_SRC_ID = "src_worker_id";
    public static final String FIELD_WORKER_DST_ID = "dst_worker_id";
    public static final String FIELD_URL = "url";
    public static final String FIELD_BODY = "body";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_HEADERS = "headers";

    /**
     * Shared by reference with whoever passed it in or called getBackingDataStore.
     */
    private HashMap<String, Object> data;

    public HttpProxyResponseParameters(HashMap<String, Object> backingDataStore) {
        data = Objects.requireNonNull(backingDataStore);
    }

    public HttpProxyResponseParameters() {
        this(new HashMap<>());
    }

    /**
     * Chains to the empty constructor and then sets url, code and message. A null url or msg
     * throws NullPointerException.
     */
    public HttpProxyResponseParameters(String url, int status, String msg) {
        this();

        setUrl(url);
        setCode(status);
        setMessage(msg);
    }

    public boolean hasCode() {
        return data.containsKey(FIELD_STATUS);
    }

    /**
     * Unboxing throws NullPointerException when no status is stored, so check hasCode first.
     */
    public int getCode() {
        return (int) data.get(FIELD_STATUS);
    }

    public void setCode(int value) {
        data.put(FIELD_STATUS, value);
    }

    public boolean hasMessage() {
        return data.containsKey(FIELD_MESSAGE);
    }

    public String getMessage() {
        return (String) data.get(FIELD_MESSAGE);
    }

    public void setMessage(String value) {
        data.put(FIELD_MESSAGE, Objects.requireNonNull(value));
    }

    public String getUrl() {
        return (String) data.get(FIELD_URL);
    }

    public void setUrl(String value) {
        data.put(FIELD_URL, Objects.requireNonNull(value));
    }

    public boolean hasHeaders() {
        return data.containsKey(FIELD_HEADERS);
    }

    /**
     * Stores a new empty list when headers are absent, so the caller can append to the returned
     * list. A side effect is that hasHeaders returns true after any call.
     */
    public List<String> getHeaderStrings() {
        if (!data.containsKey(FIELD_HEADERS)) {
            data.put(FIELD_HEADERS, new ArrayList<>());
        }

        return (List<String>) data.get(FIELD_HEADERS);
    }

    /**
     * A null iterable is ignored. Each header is stored as its toString text and appended, so
     * duplicates are kept.
     */
    public void addHeaders(Iterable<HttpHeader> headers) {
        if (headers == null) {
            return;
        }

        var headerStrings = getHeaderStrings();
        for (var header : headers) {
            headerStrings.add(header.toString());
        }
    }

    /**
     * A null body removes the key, so hasContent becomes false. Otherwise the array is stored by
     * reference.
     */
    public void setContent(byte[] data) {
        if (data == null) {
            this.data.remove(FIELD_BODY);
            return;
        }

        this.data.put(FIELD_BODY, data);
    }

    public boolean hasContent() {
        return data.containsKey(FIELD_BODY);
    }

    public byte[] getContent() {
        var value = data.get(FIELD_BODY);
        if (value == null) {
            return null;
        }

        // Only a byte array or an ArrayList is accepted; any other type reaches the exception
        // below.
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else if (value instanceof ArrayList) {
            // Undo the JSON array encoding of the body bytes
            var integerList = (List<Integer>) value;
            var numBytes = integerList.size();
            var byteArray = new byte[numBytes];
            for (int i = 0; i < numBytes; i++) {
                // Each element must be an Integer, and it is narrowed to its low 8 bits. For
                // example, 255 becomes -1 and 200 becomes -56.
                byteArray[i] = (byte) (int) integerList.get(i);
            }

            return byteArray;
        }

        throw new RuntimeException("Bad HTTP content encoding by MMS hub!");
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Object> getBackingDataStore() {
        return data;
    }

    public String getSourceWorkerId() {
        return (String) data.get(FIELD_WORKER_SRC_ID);
    }

    public void setSourceWorkerId(String workerId) {
        data.put(FIELD_WORKER_SRC_ID, workerId);
    }

    public String getDestinationWorkerId() {
        return (String) data.get(FIELD_WORKER_DST_ID);
    }

    public void setDestinationWorkerId(String workerId) {
        data.put(FIELD_WORKER_DST_ID, workerId);
    }
}
