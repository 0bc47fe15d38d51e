/*
 * Receives each frame bitmap, plus a completion call sent through notifyImageListener().
 */
package app.capture;

import android.graphics.Bitmap;

public interface ImageListener {
    void onImageReceived(Bitmap image);
    void onImageComplete();
}
