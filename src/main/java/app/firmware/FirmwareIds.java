/*
 * Exposes Android raw resource IDs for two firmware images as constants.
 */
package app.firmware;

import com.brilator.app.R;

public final class FirmwareIds {
    public static final int firmware;
    public static final int firmware_corrected_grouped = R.raw.firmware_corrected_grouped;

    static {
        firmware = R.raw.firmware;
    }
}
