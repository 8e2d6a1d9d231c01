/*
 * Contract for request bodies: length, MIME type, body stream and an optional Content-Disposition.
 * Closing it releases the stream.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.InputStream;

public interface IRequestContent extends AutoCloseable {
    Long getContentLength();

    String getContentType();

    InputStream getContentStream();

    String getContentDisposition();
}
