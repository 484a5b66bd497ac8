// Stand-in for the barcode-capture SDK's camera frame type (not available here); type only.
package com.belritra.datacapture.core.data;

public class FrameData {
}
