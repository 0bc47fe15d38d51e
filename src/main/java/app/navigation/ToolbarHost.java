/*
 * Contract a screen uses to control the host toolbar's visibility, collapsed image and title.
 */
package app.navigation;

/**
 * Implemented by the host activity: hides or shows its toolbar and sets a collapsed image or a
 * title on it.
 */
public interface ToolbarHost {
    void hideToolbar();

    void showToolbar();

    void setCollapsedImage(int imageRes);

    void setTitle(int title);
}
