/*
 * Lets a screen ask its host activity to toggle back-arrow navigation.
 */
package app.navigation;

/**
 * Implemented by the host activity: switches its toolbar between the drawer and a back arrow.
 */
public interface BackNavigationHost {

    void setBackNavigationEnabled(boolean enabled);

}
