package app.navigation;

/**
 * Shows or hides a loading state, with a collapsed image and an int title.
 */
public interface ProgressView {
    void showLoading();

    void hideLoading();

    void setCollapsedImage(int imageRes);

    void setTitle(int title);
}
