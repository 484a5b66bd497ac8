// Stand-in for the barcode-capture SDK's frame-source listener (not available here).
package framesource;

import com.belritra.datacapture.core.data.FrameData;
import com.belritra.datacapture.core.source.FrameSourceState;

public interface FrameSourceListener {
    void onFrameReceived(FrameSource frameSource, FrameData frame);

    void onStateChanged(FrameSource frameSource, FrameSourceState newState);

    void onSourceStarted(FrameSource frameSource);

    void onSourceStopped(FrameSource frameSource);

    abstract class FrameSourceListenerDefaults {
        public static void onSourceStarted(FrameSourceListener _this, FrameSource frameSource) {
        }

        public static void onSourceStopped(FrameSourceListener _this, FrameSource frameSource) {
        }
    }
}
