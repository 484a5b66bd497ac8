// Stand-in for the barcode-capture SDK's frame-source states (not available here).
package com.belritra.datacapture.core.source;

public enum FrameSourceState {
    ON, OFF
}
