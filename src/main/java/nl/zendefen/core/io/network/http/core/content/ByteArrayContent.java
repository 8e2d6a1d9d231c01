/*
 * Request body backed by an in-memory byte array, sent as application/octet-stream with a known
 * length and an optional Content-Disposition. The stream is created on first use and reused until
 * close. After close, the next getContentStream starts again from the first byte, so one instance
 * can be sent more than once.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;

public class ByteArrayContent implements IRequestContent {
    private final byte[] data;
    private ByteArrayInputStream stream;
    private String disposition;

    public ByteArrayContent(byte[] data) {
        this.data = Objects.requireNonNull(data);
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public Long getContentLength() {
        return (long)this.data.length;
    }

    @Override
    public String getContentDisposition() {
        return disposition;
    }

    public void setContentDisposition(String disposition) {
        this.disposition = disposition;
    }

    /**
     * Stores the disposition's header value, and a null argument clears it.
     */
    public void setContentDisposition(ContentDisposition disposition) {
        setContentDisposition(disposition != null ? disposition.value : null);
    }

    @Override
    public InputStream getContentStream() {
        // Calls made before close return the same stream, so a stream that was partly read
        // continues from where it stopped.
        if(stream == null) {
            stream = new ByteArrayInputStream(this.data);
        }

        return stream;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }

        stream = null;  // Allow for re-use...
    }
}
