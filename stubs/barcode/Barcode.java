// Stand-in for the barcode-capture SDK's decoded barcode (not available here): the raw bytes.
package barcode;

public class Barcode {
    private final byte[] data;

    public Barcode(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
