/*
 * Holds only a callback that reports transferred and total counts during a transfer.
 */
package transfer;

public class Transfer
{
    public interface ProgressListener
    {
        void onProgress(long transferred, long total);
    }
}
