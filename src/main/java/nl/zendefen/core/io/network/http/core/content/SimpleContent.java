/*
 * Request body that wraps a stream given by the caller, with a fixed content type and a length
 * that may be null. Unlike the array-backed and file-backed bodies, the stream cannot be
 * recreated. After close, getContentStream returns null, so each instance serves one request.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;

public class SimpleContent implements IRequestContent {
    private InputStream stream;
    private String type;
    private Long length;
    private String disposition;

    public SimpleContent(InputStream stream, String contentType, Long length) {
        this.stream = Objects.requireNonNull(stream);
        this.type = Objects.requireNonNull(contentType);
        this.length = length;
    }

    @Override
    public Long getContentLength() {
        return length;
    }

    @Override
    public String getContentType() {
        return type;
    }

    @Override
    public InputStream getContentStream() {
        return stream;
    }

    @Override
    public String getContentDisposition() {
        return disposition;
    }

    public void setContentDisposition(String disposition) {
        this.disposition = disposition;
    }

    public void setContentDisposition(ContentDisposition disposition) {
        setContentDisposition(disposition != null ? disposition.toString() : null);
    }

    /**
     * Closes the wrapped stream handed over by the caller and drops the reference. A second close
     * does nothing.
     */
    @Override
    public void close() throws IOException {
        if(stream != null)
            stream.close();

        stream = null;
    }
}
