/*
 * Request body read from a file on disk, with a content type supplied by the caller. On request it
 * adds an attachment Content-Disposition that carries the file name. The file must exist when the
 * object is built. The stream is opened on first request, reused until close, and opened again
 * afterwards, so the content can be sent more than once.
 */
package nl.zendefen.core.io.network.http.core.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.network.http.core.headers.ContentDisposition;

public class FileContent implements IRequestContent {
    private static final String logtag = "FileContent";

    private final File file;
    private final String contentType;

    private InputStream fileStream;
    private Long fileLength;

    private boolean addDisposition = false;

    /**
     * Existence is checked only here, so a file removed later shows up as a null stream instead.
     */
    public FileContent(File file, String contentType, boolean addDisposition) throws FileNotFoundException {
        this.file = Objects.requireNonNull(file);
        this.contentType = Objects.requireNonNull(contentType);

        if(!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }

        this.addDisposition = addDisposition;
    }

    @Override
    public InputStream getContentStream() {
        // A failure to open is logged and reported as null instead of thrown, so callers must
        // check the result.
        if(fileStream == null) {
            try {
                fileStream = new FileInputStream(this.file);
            } catch (FileNotFoundException err) {
                Logger.error(logtag, "Could not open file stream for HTTP file content " + file.getPath() + "! " + err);
                return null;
            }
        }

        return fileStream;
    }

    @Override
    public Long getContentLength() {
        // The length is read once and cached, so later changes to the file size are not seen.
        // File.length returns 0 for a missing file.
        if(fileLength == null) {
            fileLength = file.length();
        }

        return fileLength;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    /**
     * For a file named "report.pdf" this returns an attachment disposition with filename
     * "report.pdf". The value is built again on each call.
     */
    @Override
    public String getContentDisposition() {
        if(!addDisposition) {
            return null;
        }

        ContentDisposition disp = new ContentDisposition(ContentDisposition.Type.Attachment,
                new ContentDisposition.KeyValuePair("filename", file.getName()));
        return disp.value;
    }

    @Override
    public void close() throws Exception {
        if (fileStream != null) {
            fileStream.close();
        }

        fileStream = null;  // Allow for re-use...
    }
}
