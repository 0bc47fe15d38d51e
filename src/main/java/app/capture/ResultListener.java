package app.capture;

/**
 * Single callback telling the caller that an operation has finished.
 */
public interface ResultListener {
    void onDone();
}
