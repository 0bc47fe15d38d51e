/*
 * Static helpers that overwrite the controller's injected metrics recorder and parameter manager;
 * they can do this because those fields are package-private.
 */
package app.capture;

public final class ImageControllerSetters {

    public static void setMetrics(ImageController controller, MetricsRecorder metrics) {
        controller.metrics = metrics;
    }

    public static void setParameters(ImageController controller, ParameterManager parameters) {
        controller.parameters = parameters;
    }

}
