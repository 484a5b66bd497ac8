// Stand-in for the barcode-capture SDK's camera positions (not available here).
package com.belritra.datacapture.core.source;

public enum CameraPosition {
    USER_FACING, WORLD_FACING, UNSPECIFIED
}
