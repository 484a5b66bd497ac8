// Stand-in for the multipart library's entity (app.multipart.MultipartEntity) that the copy's ProgressMultipartEntity extends.
package app.multipart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class MultipartEntity
{
    private final MultipartBoundary boundary = new MultipartBoundary(null);
    private final List<MultipartContent> parts = new ArrayList<>();

    public void addPart(String name, String value) {
        parts.add(new StringPart(name, value));
    }

    public void addPart(String name, File file) {
        parts.add(new FilePart(name, file));
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary.getBoundary();
    }

    public long getContentLength() {
        long length = boundary.getClosingBytes().length;
        for (MultipartContent part : parts) {
            length += part.getContentLength(boundary);
        }
        return length;
    }

    /**
     * Each part, then the closing boundary; an IOException is rethrown unchecked.
     */
    public void writeTo(OutputStream outputStream) {
        try {
            for (MultipartContent part : parts) {
                part.writeTo(outputStream, boundary);
            }
            outputStream.write(boundary.getClosingBytes());
            outputStream.flush();
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
