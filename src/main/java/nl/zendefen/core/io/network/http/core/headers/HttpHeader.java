/*
 * Models one HTTP header line as a fixed name and a mutable value, with header name constants and
 * a parser for "Name: value" text.
 */
package nl.zendefen.core.io.network.http.core.headers;

import java.util.Objects;

public class HttpHeader {

    public static final String
            // Request headers
            REQUEST_ACCEPT = "Accept",
            REQUEST_AUTHORIZATION = "Authorization",
            REQUEST_CONNECTION = "Connection",
            REQUEST_CONTENT_DISPOSITION = "Content-Disposition",
            REQUEST_CONTENT_LENGTH = "Content-Length",
            REQUEST_CONTENT_TYPE = "Content-Type",
            REQUEST_COOKIE = "Cookie",
            REQUEST_HOST = "Host",
            REQUEST_USER_AGENT = "User-Agent",

            // Response headers
            RESPONSE_CONTENT_DISPOSITION = "Content-Disposition",
            RESPONSE_CONTENT_LENGTH = "Content-Length",
            RESPONSE_CONTENT_TYPE = "Content-Type",
            RESPONSE_SET_COOKIE = "Set-Cookie"
    ;


    public static HttpHeader parse(String line) {
        line = Objects.requireNonNull(line).trim();
        String header, value;
        // Splits at the first ':' only, so "Host: example.com:8080" gives header "Host" and value
        // "example.com:8080"; both sides are trimmed.
        int i = line.indexOf(":");
        if(i != -1) {
            header = line.substring(0, i).trim();
            value = line.substring(i+1).trim();
        } else {
            header = line;
            value = "";
        }
        return new HttpHeader(header, value);
    }

    public final String header;

    /**
     * Public and writable: HttpHeaderCollection.updateHeader and the ContentDisposition setters
     * change it in place.
     */
    public String value;

    public HttpHeader(String header, String value) {
        this.header = Objects.requireNonNull(header);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public String toString() {
        // Writes the name, a colon and a space, then the value, for example "Cookie: a=1".
        return String.format("%s: %s", header, value);
    }
}
