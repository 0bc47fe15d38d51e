package app.navigation;

/**
 * Callback that carries a single boolean result back to its caller.
 */
public interface BooleanCallback {

    void onResult(boolean value);

}
