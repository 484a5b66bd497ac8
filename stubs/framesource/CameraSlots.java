// Stand-in for the barcode-capture SDK's camera frame source (not available here). It looks the
// camera up but never opens it: without a licence the SDK delivers no frames.
package framesource;

import android.hardware.Camera;

import com.belritra.datacapture.core.internal.module.source.NativeFrameSource;
import com.belritra.datacapture.core.source.CameraPosition;
import com.belritra.datacapture.core.source.FrameSourceState;

public final class CameraSlots implements FrameSource {
    private final NativeFrameSource source = new NativeFrameSource();
    private final int cameraId;
    private CameraConfig settings;

    private CameraSlots(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * The first camera facing that way, or null when the device has none there.
     */
    public static CameraSlots forPosition(CameraPosition position) {
        int facing = position == CameraPosition.USER_FACING ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (position == CameraPosition.UNSPECIFIED || info.facing == facing) {
                return new CameraSlots(i);
            }
        }
        return null;
    }

    public void applySettings(CameraConfig settings) {
        this.settings = settings;
    }

    public void switchToDesiredState(FrameSourceState state) {
        source.switchState(state);
    }

    @Override
    public NativeFrameSource getFrameSource() {
        return source;
    }
}
