/*
 * Keeps an ordered list of cookies that can be parsed from a Cookie request header and written
 * back either as one joined Cookie header or as one Set-Cookie header per cookie. Lookups match
 * keys case-sensitively and return the first match. Duplicate keys are allowed, and updates only
 * touch the first of them.
 */
package nl.zendefen.core.io.network.http.core.cookies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import nl.zendefen.core.io.network.http.core.headers.HttpHeader;

public class CookieCollection extends ArrayList<Cookie> {

    public static CookieCollection fromHeaderValue(String headerValue) {
        Objects.requireNonNull(headerValue);
        // Each ';'-separated piece is trimmed and parsed, so "a=1; b=2" gives two cookies, while
        // an empty piece such as the middle of "a=1;;b=2" becomes a cookie with an empty key.
        String[] parts = headerValue.split(";");
        CookieCollection co = new CookieCollection();
        co.addAll(Arrays.stream(parts).map(n -> {
            return Cookie.fromEncodedCookie(n.trim());
        }).collect(Collectors.toList()));
        return co;
    }

    @Override
    public String toString() {
        return String.join("; ", stream().map(c -> {
            return c.toString();
        }).toArray(String[]::new));
    }

    public HttpHeader toRequestHeader() {
        return new HttpHeader(HttpHeader.REQUEST_COOKIE, this.toString());
    }

    public List<HttpHeader> toResponseHeaders() {
        return stream().map(n -> {
            return new HttpHeader(HttpHeader.RESPONSE_SET_COOKIE, n.toString());
        }).collect(Collectors.toList());
    }

    public Cookie getCookie(String key) {
        Objects.requireNonNull(key);
        for(Cookie c : this) {
            if(c.getKey().equals(key)) return c;
        }
        return null;
    }

    private int findCookie(String key) {
        for(int i = 0; i < size(); i++) {
            if(get(i).getKey().equals(key)) return i;
        }
        return -1;
    }

    public CookieCollection addCookie(String key, String value) {
        add(new Cookie(key, value));
        return this;
    }

    public CookieCollection addCookie(Cookie c) {
        Objects.requireNonNull(c);
        add(c);
        return this;
    }

    /**
     * Changes the value of the existing Cookie object in place, so any other holder of that object
     * sees the change; a missing key appends a new cookie.
     */
    public CookieCollection updateCookie(String key, String value) {
        Cookie cookie = getCookie(key);
        if(cookie == null) return addCookie(key, value);
        cookie.setValue(value);
        return this;
    }

    /**
     * Unlike the key/value overload, this replaces the list slot with the given object and leaves
     * the previous Cookie object unchanged.
     */
    public CookieCollection updateCookie(Cookie c) {
        Objects.requireNonNull(c);
        int i = findCookie(c.getKey());
        if(i == -1) return addCookie(c);
        set(i, c);
        return this;
    }
}
