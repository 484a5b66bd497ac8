// Stand-in for the multipart library's text part (app.multipart.StringPart), which the copy lacks.
package app.multipart;

import http.HttpConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class StringPart extends AbstractMultipartBody
{
    private final byte[] value;

    StringPart(final String name, String value) {
        this.value = value.getBytes(StandardCharsets.UTF_8);
        headersProvider = new HeadersProvider() {
            public String getName() {
                return "Content-Disposition: form-data; name=\"" + name + "\"";
            }

            public String getContentType() {
                return "Content-Type: text/plain; charset=UTF-8";
            }
        };
    }

    public void writeTo(OutputStream outputStream, MultipartBoundary boundary) throws IOException {
        outputStream.write(getHeaders(boundary));
        outputStream.write(value);
        outputStream.write(HttpConstants.CRLF);
    }

    public long getContentLength(MultipartBoundary boundary) {
        return getHeaders(boundary).length + value.length + HttpConstants.CRLF.length;
    }
}
