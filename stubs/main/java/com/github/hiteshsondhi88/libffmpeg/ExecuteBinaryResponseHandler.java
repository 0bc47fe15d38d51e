// Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg):
// the callbacks of FFmpeg.execute, empty until overridden; called on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of ffmpeg's output. */
    public void onProgress(String message) {
    }

    /** ffmpeg exited with 0; the message is its whole output. */
    public void onSuccess(String message) {
    }

    /** ffmpeg exited with another code or could not be started; the message is its output. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
