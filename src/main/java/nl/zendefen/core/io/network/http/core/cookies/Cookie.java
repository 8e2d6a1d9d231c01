/*
 * Holds one mutable cookie name and value, and converts it to and from the URL-encoded name=value
 * form used in cookie headers.
 */
package nl.zendefen.core.io.network.http.core.cookies;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

public class Cookie {

    public String getKey() {
        return key;
    }
    public void setKey(String value) {
        key = value;
    }
    private String key;

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    private String value;

    public Cookie(String key, String value) {
        this.key = Objects.requireNonNull(key);
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Splits at the first '=' only, so "a=b=c" yields key "a" and value "b=c", and text without
     * '=' becomes a key with an empty value. Both halves are URL-decoded, which turns '+' into a
     * space.
     */
    public static Cookie fromEncodedCookie(String encodedCookie) {
        Objects.requireNonNull(encodedCookie);
        int i = encodedCookie.indexOf('=');
        String cookieKey = null, cookieValue = null;
        if(i != -1) {
            cookieKey = encodedCookie.substring(0, i);
            cookieValue = encodedCookie.substring(i+1);
        } else {
            cookieKey = encodedCookie;
            cookieValue = "";
        }
        return new Cookie(URLDecoder.decode(cookieKey), URLDecoder.decode(cookieValue));
    }

    @Override
    public String toString() {
        // URL-encodes both parts, so key "my id" with value "1" prints as "my+id=1".
        return String.format("%s=%s", URLEncoder.encode(key), URLEncoder.encode(value));
    }
}
