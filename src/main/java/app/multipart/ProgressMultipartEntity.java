/*
 * Multipart entity that, when a progress listener is set, sends its output through a
 * ProgressOutputStream so the listener sees bytes as they are written.
 */
package app.multipart;

import transfer.Transfer;

import java.io.OutputStream;

public class ProgressMultipartEntity extends MultipartEntity
{
    public void setListener(Transfer.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream)
    {
        if (listener == null) {
            super.writeTo(outputStream);
        }
        else {
            super.writeTo(new ProgressOutputStream(outputStream, listener));
        }
    }

    private Transfer.ProgressListener listener;
}
