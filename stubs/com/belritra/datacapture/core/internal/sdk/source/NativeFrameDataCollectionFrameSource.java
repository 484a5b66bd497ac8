// Stand-in for the barcode-capture SDK's frame source over still images (not available here).
package com.belritra.datacapture.core.internal.sdk.source;

import com.belritra.datacapture.core.internal.module.source.NativeFrameSource;

public class NativeFrameDataCollectionFrameSource extends NativeFrameSource {
    private final Object frames;

    private NativeFrameDataCollectionFrameSource(Object frames) {
        this.frames = frames;
    }

    public static NativeFrameDataCollectionFrameSource create(Object frames) {
        return frames == null ? null : new NativeFrameDataCollectionFrameSource(frames);
    }

    public Object getFrames() {
        return frames;
    }
}
