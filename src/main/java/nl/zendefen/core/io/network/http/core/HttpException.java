/*
 * Turns a failed HTTP response into a checked exception. The message names the URL, the status
 * code and the status message, and can also carry the start of the response body. The response
 * object stays attached, so a caller can still inspect its headers or content after catching the
 * exception.
 */
package nl.zendefen.core.io.network.http.core;

import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.network.http.interfaces.IHttpResponse;

public class HttpException extends Exception {
    private final IHttpResponse response;

    /**
     * Content-Type counts as text/plain when the header is missing, so the body is read unless the
     * server declares some other type. The match is exact, so "application/json; charset=utf-8"
     * skips the body. Reading is given a limit of 1024 * 4 = 4096. Any failure while reading only
     * appends a placeholder line, so the exception is still built.
     */
    private static String formatExceptionMessage(IHttpResponse response, boolean includeResponseBody) {
        Objects.requireNonNull(response);

        String text = String.format(Locale.ROOT, "HTTP call to \"%s\" yielded %d: %s",
                response.getResponseUrl().toString(),
                response.getResponseCode(),
                response.getResponseMessage());
        String contentType = response.getResponseHeaders().getOrDefault("Content-Type", "text/plain").value;

        if(includeResponseBody && (contentType.equals("application/json") || contentType.equals("text/plain"))) {
            try {
                text += "\nContent: " + Utils.readAllText(response.getContent(), 1024 * 4, true);
            } catch(Exception ex) {
                text += "\n<could not read response body>";
            }
        }

        return text;
    }

    public HttpException(IHttpResponse response, boolean includeResponseBody) {
        super(formatExceptionMessage(response, includeResponseBody));
        this.response = response;
    }

    public IHttpResponse getResponse() {
        return response;
    }
}
