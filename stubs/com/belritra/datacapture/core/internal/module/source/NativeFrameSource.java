// Stand-in for the barcode-capture SDK's native frame source (not available here): keeps the state
// and the listeners, and tells them each state change.
package com.belritra.datacapture.core.internal.module.source;

import com.belritra.datacapture.core.source.FrameSourceState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import framesource.ListenerAdapter;

public class NativeFrameSource {
    private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<>();
    private FrameSourceState state = FrameSourceState.OFF;

    public void addListenerAsync(ListenerAdapter listener) {
        listeners.add(listener);
    }

    public FrameSourceState getState() {
        return state;
    }

    public boolean switchState(FrameSourceState newState) {
        if (newState == state) {
            return false;
        }
        state = newState;
        for (ListenerAdapter listener : listeners) {
            listener.onStateChanged(newState);
            if (newState == FrameSourceState.ON) {
                listener.onSourceStarted();
            } else {
                listener.onSourceStopped();
            }
        }
        return true;
    }
}
