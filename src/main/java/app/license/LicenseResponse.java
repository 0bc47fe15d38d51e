/*
 * Wraps a license error; only code in this package can construct one.
 */
package app.license;

public class LicenseResponse {

    private final LicenseError error;

    LicenseResponse(String message, LicenseError error) {
        this.error = error;
    }

    public LicenseError getError() {
        return error;
    }
}
