/*
 * Four image corners for the orientation marker, stored by name.
 */
package app.navigation;

/**
 * The corner of the image where the orientation marker is shown.
 */
public enum Orientation {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /**
     * Reads back the name that StudyDraft stores with toString().
     */
    public static Orientation parseOrientation(String orientation) {
        // valueOf is case-sensitive and throws for null or for any name that is not one of the
        // four constants.
        return valueOf(orientation);
    }
}
