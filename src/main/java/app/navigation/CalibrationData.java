package app.navigation;

/**
 * The corner of the image where the orientation marker is shown.
 */
public enum CalibrationData {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /**
     * Reads back the name that StudyDraft stores with toString().
     */
    public static CalibrationData parseOrientation(String orientation) {
        return valueOf(orientation);
    }
}
