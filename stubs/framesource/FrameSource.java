// Stand-in for the barcode-capture SDK's frame-source interface (not available here).
package framesource;

import com.belritra.datacapture.core.internal.module.source.NativeFrameSource;

public interface FrameSource {
    NativeFrameSource getFrameSource();
}
