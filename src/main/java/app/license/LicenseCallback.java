/*
 * Receives a license request's outcome: a response, or an error message.
 */
package app.license;

public interface LicenseCallback {
    void onResponse(LicenseResponse response);

    void onError(String message);
}
