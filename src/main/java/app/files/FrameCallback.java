package app.files;

public interface FrameCallback {
    void onMessage(String message);

    void onFailed();

    void onCancelled();
}
