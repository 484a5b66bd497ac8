// Stand-in for the barcode-capture SDK's symbology list (not available here).
package com.belritra.datacapture.barcode.data;

public enum Symbology {
    DATA_MATRIX
}
