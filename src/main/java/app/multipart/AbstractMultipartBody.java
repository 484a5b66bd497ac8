/*
 * Builds and caches the header block of one multipart part: the boundary line, the name line and
 * the content-type line, each ended by CRLF. Subclasses must set headersProvider before the first
 * getHeaders call, and they supply writeTo and getContentLength themselves.
 */
package app.multipart;

import http.HttpConstants;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

abstract class AbstractMultipartBody
    implements MultipartContent
{
    private static void appendAscii(ByteArrayBuffer byteBuffer, String str) {
        appendBytes(byteBuffer, EncodingUtils.getAsciiBytes(str));
    }

    private static void appendBytes(ByteArrayBuffer byteBuffer, byte[] bytes) {
        byteBuffer.append(bytes, 0, bytes.length);
    }

    private byte[] buildHeaders(MultipartBoundary boundary) {
        // Thrown when no provider is set yet; the cache stays empty, so a later call can still
        // succeed.
        if (headersProvider == null) {
            throw new RuntimeException("Uninitialized headersProvider");
        }
        ByteArrayBuffer headers = new ByteArrayBuffer(256);
        appendBytes(headers, boundary.getBoundaryBytes());
        appendAscii(headers, headersProvider.getName());
        byte[] CRLF = HttpConstants.CRLF;
        appendBytes(headers, CRLF);
        appendAscii(headers, headersProvider.getContentType());
        appendBytes(headers, CRLF);
        // The second CRLF leaves an empty line, which ends the part's headers and comes before its
        // body.
        appendBytes(headers, CRLF);
        return headers.toByteArray();
    }

    protected byte[] getHeaders(MultipartBoundary boundary) {
        // Built once from the first boundary passed; later calls return the same array whatever
        // boundary they are given.
        if (cachedHeaders == null) {
            cachedHeaders = buildHeaders(boundary);
        }
        return cachedHeaders;
    }

    private byte[] cachedHeaders;
    protected HeadersProvider headersProvider;

    protected interface HeadersProvider {
        String getName();
        String getContentType();
    }
}
