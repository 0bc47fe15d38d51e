package app.capture;

/**
 * Single callback telling the caller that the probe's button was released.
 */
public interface ResultListener {
    void onButtonReleased();
}
