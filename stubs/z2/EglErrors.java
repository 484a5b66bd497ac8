// Stand-in for the barcode-capture SDK's table of EGL error names (not available here).
package z2;

public enum EglErrors {
    DEFAULT;

    public Error lookup(int code) {
        return new Error(code);
    }

    public static final class Error {
        private final int code;

        Error(int code) {
            this.code = code;
        }

        public String describe() {
            return "EGL error 0x" + Integer.toHexString(code);
        }
    }
}
