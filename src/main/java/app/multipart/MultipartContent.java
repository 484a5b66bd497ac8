/*
 * Contract for content that writes itself and reports its length for a given multipart boundary.
 */
package app.multipart;

import java.io.IOException;
import java.io.OutputStream;

public interface MultipartContent {
    void writeTo(OutputStream outputStream, MultipartBoundary boundary)
            throws IOException;
    long getContentLength(MultipartBoundary boundary);
}
