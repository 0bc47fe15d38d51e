/*
 * Thin wrapper over LicenseManager: format returns license info, write starts verification and
 * writeTo requests an activation code, each passing width and imagePath straight through.
 */
package app.capture;

import android.content.Context;

import app.license.LicenseCallback;
import app.license.LicenseListener;
import app.license.LicenseManager;

public class ReportWriter {

    private final LicenseManager writer;

    public ReportWriter(Context context) {

        writer = new LicenseManager(context);
    }

    public String format(int width, String imagePath) {
        return writer.getLicenseInfo(width, imagePath);
    }

    public void write(LicenseListener listener, int width, String imagePath) {
        this.writer.verifyLicense(listener, width, imagePath);
    }

    public void writeTo(LicenseCallback callback,int width, String imagePath) {
        this.writer.requestActivationCode(callback, width, imagePath);
    }
}
