/*
 * Navigation targets, usable wherever a Destination is expected.
 */
package app.navigation;

public enum Screen implements Destination {

    CAPTURE,

    HOME,

    FREEZE,

    PATIENTS,

    NEW_STUDY,

    STUDIES,

    STUDY,

    GO_BACK,

    SETTINGS,

    REVIEW,

    CALIBRATION
}
