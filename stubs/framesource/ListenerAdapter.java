// Stand-in for the barcode-capture SDK's listener bridge (not available here): forwards the native
// source's events to a FrameSourceListener with the owning frame source.
package framesource;

import com.belritra.datacapture.core.data.FrameData;
import com.belritra.datacapture.core.source.FrameSourceState;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ListenerAdapter {
    private final FrameSourceListener listener;
    private final FrameSource owner;

    /**
     * Ignores the mask and the third argument; in Kotlin a set mask bit swaps that parameter for
     * its default.
     */
    public ListenerAdapter(FrameSourceListener listener, FrameSource owner, Object unused, int mask, DefaultConstructorMarker marker) {
        this.listener = listener;
        this.owner = owner;
    }

    public void onFrameReceived(FrameData frame) {
        listener.onFrameReceived(owner, frame);
    }

    public void onStateChanged(FrameSourceState newState) {
        listener.onStateChanged(owner, newState);
    }

    public void onSourceStarted() {
        listener.onSourceStarted(owner);
    }

    public void onSourceStopped() {
        listener.onSourceStopped(owner);
    }
}
