// Stand-in for FFmpegAndroid's LoadBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg):
// the callbacks of FFmpeg.loadBinary, empty until overridden; called on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
