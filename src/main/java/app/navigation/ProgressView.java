package app.navigation;

/**
 * Shows or hides a loading state, with a numeric progress and an int title.
 */
public interface ProgressView {
    void showLoading();

    void hideLoading();

    void setProgress(int progress);

    void setTitle(int title);
}
