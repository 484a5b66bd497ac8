/*
 * Maps enum ordinals to fixed case numbers starting at 1, so switch statements can branch on these
 * ints whatever the order in which the enum constants are declared. Each table is sized by
 * values().length, so every ordinal is a valid index. Any constant not assigned here keeps the
 * default 0.
 */
package framesource;

import com.belritra.datacapture.core.source.CameraPosition;

// Ordinal lookup tables used by switch statements over CameraPosition and CameraBackend.Type.
public abstract class CameraPositionSwitchMap {
    public static final int[] $SwitchMap$com$belritra$datacapture$core$source$CameraPosition = new int[CameraPosition.values().length];
    public static final int[] $SwitchMap$framesource$CameraBackend$Type;
    /**
     * Second table for CameraBackend.Type, filled with the same values as the first.
     */
    public static final int[] $SwitchMap$framesource$CameraBackend$Type$;

    static {
        $SwitchMap$com$belritra$datacapture$core$source$CameraPosition[CameraPosition.USER_FACING.ordinal()] = 1;
        $SwitchMap$com$belritra$datacapture$core$source$CameraPosition[CameraPosition.WORLD_FACING.ordinal()] = 2;
        $SwitchMap$com$belritra$datacapture$core$source$CameraPosition[CameraPosition.UNSPECIFIED.ordinal()] = 3;
        $SwitchMap$framesource$CameraBackend$Type = new int[CameraBackend.Type.values().length];
        // The locals are reused below so both Type tables are filled from the same constants.
        CameraBackend.Type camera1 = CameraBackend.Type.CAMERA1;
        $SwitchMap$framesource$CameraBackend$Type[camera1.ordinal()] = 1;
        CameraBackend.Type camera2 = CameraBackend.Type.CAMERA2;
        $SwitchMap$framesource$CameraBackend$Type[camera2.ordinal()] = 2;
        $SwitchMap$framesource$CameraBackend$Type$ = new int[CameraBackend.Type.values().length];
        $SwitchMap$framesource$CameraBackend$Type$[camera1.ordinal()] = 1;
        $SwitchMap$framesource$CameraBackend$Type$[camera2.ordinal()] = 2;
    }
}
