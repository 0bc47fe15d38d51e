/*
 * Callback for cached parameter changes; ALL marks a bulk reload rather than a single setting.
 */
package app.capture;

public interface ParameterListener {

    enum ParameterType {
        PROBE_NAME, TGC_NEAR, TGC_MIDDLE, TGC_FAR, FREQUENCY, DEPTH, FLIP_HORIZONTAL, FLIP_VERTICAL, HIGH_VOLTAGE, CONTRAST, GAMMA, ALL, STEERING, FOCUS, DOUBLER, SHOT_NOISE_FILTER
    }

    void onParameterChanged(ParameterType type);
}
