package app.navigation;

/**
 * Marker for something that can be navigated to.
 */
public interface Destination {}
