/*
 * Stores a license key and settings, and passes them to BarcodeImage.factory to build a context;
 * each createContext call forwards the fields' current values.
 */
package app.capture;

public final class LicensedContextFactory {

    private final String licenseKey;
    private CaptureOptions options;

    private String platform;
    private String primaryKey;
    private String secondaryKey;

    public LicensedContextFactory(String licenseKey) {
        runtime.ParamChecks.checkNotNull(licenseKey, "licenseKey");
        this.licenseKey = licenseKey;
        platform = "native";
        options = new CaptureOptions();
    }

    public final BarcodeImage createContext() {
        return BarcodeImage.factory.create(licenseKey, platform, primaryKey, secondaryKey, options);
    }
}
