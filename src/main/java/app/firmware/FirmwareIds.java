package app.firmware;

public final class FirmwareIds {
    /**
     * Assigned in the static block, so it is not a compile-time constant and is not inlined.
     */
    public static final int firmware;
    public static final int firmware_corrected_grouped = 2131689473;

    static {
        firmware = 2131689472;
    }
}
