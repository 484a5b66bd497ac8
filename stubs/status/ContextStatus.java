// Stand-in for the barcode-capture SDK's context status (not available here).
package status;

public class ContextStatus {
    private final boolean valid;
    private final String message;

    public ContextStatus(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
