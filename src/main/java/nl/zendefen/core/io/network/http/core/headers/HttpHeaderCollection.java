/*
 * Keeps headers in arrival order, allows repeated names and looks them up by name
 * case-insensitively. getFirstOccurence, contains and getOrDefault see the first match, while
 * updateHeader edits the last match, and adds always append.
 */
package nl.zendefen.core.io.network.http.core.headers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

public class HttpHeaderCollection extends ArrayList<HttpHeader> {

    public static HttpHeaderCollection fromLines(Iterable<String> lines) {
        HttpHeaderCollection coll = new HttpHeaderCollection();
        // A null source yields an empty collection rather than an exception.
        if(lines != null) {
            for (String line : lines) {
                coll.add(HttpHeader.parse(line));
            }
        }
        return coll;
    }

    public HttpHeader getFirstOccurence(String key) {
        Objects.requireNonNull(key);
        for(HttpHeader h : this) {
            if(h.header.equalsIgnoreCase(key)) return h;
        }
        return null;
    }

    private Stream<HttpHeader> getAllByKey(String key) {
        return stream().filter(n -> n.header.equalsIgnoreCase(key));
    }

    /**
     * Walks the whole filtered stream and keeps each match, so the final one is returned; the
     * result is null when nothing matches.
     */
    public HttpHeader getLastOccurence(String key) {
        HttpHeader h = null;
        for(Iterator<HttpHeader> it = getAllByKey(Objects.requireNonNull(key)).iterator(); it.hasNext();) {
            h = it.next();
        }
        return h;
    }

    public HttpHeader[] getAllOccurences(String key) {
        return getAllByKey(Objects.requireNonNull(key)).toArray(HttpHeader[]::new);
    }

    public HttpHeaderCollection addHeader(HttpHeader header) {
        Objects.requireNonNull(header);
        add(header);
        return this;
    }

    public HttpHeaderCollection addHeader(String key, String value) {
        return addHeader(new HttpHeader(key, value));
    }

    public HttpHeaderCollection updateHeader(HttpHeader header) {
        Objects.requireNonNull(header);
        HttpHeader current = getLastOccurence(header.header);
        if(current == null) return addHeader(header);
        // Only the value of the existing object changes, so the stored name keeps its original
        // casing and earlier duplicates stay as they were.
        current.value = header.value;
        return this;
    }

    public HttpHeaderCollection updateHeader(String key, String value) {
        return updateHeader(new HttpHeader(key, value));
    }

    public boolean contains(String key) {
        return getFirstOccurence(key) != null;
    }

    /**
     * The copy is a new list holding the same HttpHeader objects, so updateHeader on an existing
     * name in either collection changes the value seen by both.
     */
    public HttpHeaderCollection copy() {
        HttpHeaderCollection coll = new HttpHeaderCollection();
        coll.addAll(this);
        return coll;
    }

    public HttpHeader getOrDefault(String key, String defaultValue){
        Objects.requireNonNull(key);
        HttpHeader h = getFirstOccurence(key);
        // The default header is built fresh and is not added to the collection.
        return (h == null) ? new HttpHeader(key, defaultValue) : h;
    }
}
