/*
 * Callback through which VideoEncoder reports a failure message, success and completion.
 */
package app.files;

public interface FrameCallback {
    void onFailure(String message);

    void onFinish();

    void onSuccess();
}
