/*
 * Reports a licensing run's start, its successful response, and progress by license id.
 */
package app.license;

public interface LicenseListener {

    void onStarted();

    void onSuccess(LicenseResponse response);

    void onProgress(int licenseId);
}
