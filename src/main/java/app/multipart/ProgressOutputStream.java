/*
 * Forwards every write, flush and close to the wrapped stream and, after each write, reports the
 * running byte count to an optional listener.
 */
package app.multipart;

import transfer.Transfer;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream
{

    public ProgressOutputStream(OutputStream outputStream, Transfer.ProgressListener listener)
    {
        this.out = outputStream;
        this.listener = listener;
    }


    @Override
    public void close()
            throws IOException
    {
        out.close();
    }

    @Override
    public void flush()
            throws IOException
    {
        out.flush();
    }

    @Override
    public void write(int oneByte)
            throws IOException
    {
        out.write(oneByte);
        // Reported only after the delegate write returns, so the bytes of a write that throws are
        // not counted.
        if (listener != null) {
            listener.onProgress(++bytesWritten, totalBytes);
        }
    }

    @Override
    public void write(byte[] buffer)
            throws IOException
    {
        out.write(buffer);
        if (listener != null) {
            // Counts the whole array length; writing two 512-byte arrays reports 512 and then
            // 1024.
            listener.onProgress(bytesWritten += buffer.length, totalBytes);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count)
            throws IOException
    {
        out.write(buffer, offset, count);
        if (listener != null) {
            listener.onProgress(bytesWritten += count, totalBytes);
        }
    }

    private final Transfer.ProgressListener listener;
    private final OutputStream out;
    /**
     * Running total shared by all three write methods, held as a long so counts past
     * Integer.MAX_VALUE stay correct.
     */
    private long bytesWritten = 0;
    private long totalBytes = 0;
}
