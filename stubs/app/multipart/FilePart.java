// Stand-in for the multipart library's file part (app.multipart.FilePart), which the copy lacks.
package app.multipart;

import http.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

class FilePart extends AbstractMultipartBody
{
    private final File file;

    FilePart(final String name, final File file) {
        this.file = file;
        headersProvider = new HeadersProvider() {
            public String getName() {
                return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"";
            }

            public String getContentType() {
                return "Content-Type: application/octet-stream";
            }
        };
    }

    public void writeTo(OutputStream outputStream, MultipartBoundary boundary) throws IOException {
        outputStream.write(getHeaders(boundary));
        Files.copy(file.toPath(), outputStream);
        outputStream.write(HttpConstants.CRLF);
    }

    public long getContentLength(MultipartBoundary boundary) {
        return getHeaders(boundary).length + file.length() + HttpConstants.CRLF.length;
    }
}
