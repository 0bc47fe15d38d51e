/*
 * Plays a short tick from a raw resource through one MediaPlayer built in the constructor; play()
 * may be called any number of times and restarts the clip if it is still sounding.
 */
package app.capture;

import android.content.Context;
import android.media.MediaPlayer;

import app.files.Logger;

import com.brilator.app.R;

public class TapSoundPlayer {


    private MediaPlayer buttonTick;

    /**
     * One MediaPlayer is created per instance and reused for every tap.
     */
    public TapSoundPlayer(Context context) {
        this.buttonTick = MediaPlayer.create(context, R.raw.touchtap);
        // Completion only writes a log line; the player is not released here, so a later start()
        // can play it again.
        buttonTick.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.logErrorMessage("VibrateButton", "Sound completed!");
            }
        });
    }

    /**
     * Rewinding a sound that is already playing makes a fast repeat tap restart the tick, not wait
     * for it to finish.
     */
    public void play(){
        if(buttonTick.isPlaying()) {
            buttonTick.seekTo(0);
        }
        buttonTick.start();
    }
}
