/*
 * Wraps one probe device for the capture screens: it creates the probe lazily, passes its events
 * to up to three optional listeners, and feeds frame timings to the metrics recorder. The
 * application component fills in the injected parameter manager and metrics recorder during
 * construction. Device events arrive through one internal listener. A READY status first loads the
 * probe's depth limits into metrics and its settings into the parameter manager, and only then is
 * the status passed on. The probe exists only after connect() or setStateListener(), so most other
 * calls depend on one of those having run first.
 */
package app.capture;

import android.content.Context;
import android.graphics.Bitmap;

import javax.inject.Inject;

import app.device.DeviceApi;
import app.device.DeviceListener;
import app.device.DeviceListener.DeviceStatus;
import app.device.ScanDevice;

import com.brilator.app.dagger.MyApplication;

public class ImageController {

    private Context context;

    private ImageListener imageListener;
    private ResultListener readyListener;
    private StatusListener stateListener;

    @Inject
    ParameterManager parameters;

    /**
     * Null until connect() or setStateListener() creates a ScanDevice, and not reassigned after
     * that.
     */
    private DeviceApi probe;

    @Inject
    MetricsRecorder metrics;

    public ImageController(Context context) {
        this.context = context;
        // Injection fills parameters and metrics here, so both can be used right after
        // construction.
        MyApplication.getComponent().inject(this);
    }

    private void bindProbe() {
        // Runs on every READY status, so a reconnected probe resets the per-depth FPS entries to
        // -1 and reloads every cached parameter.
        metrics.setDepthLimits(probe.getProbeDepthValues());
        parameters.setProbe(this.probe);
    }

    /**
     * Single sink for device events. Each forward to an optional listener is null-checked, so
     * listeners can be cleared at any time.
     */
    private DeviceListener connectionListener = new DeviceListener() {

        @Override
        public void onFrame(Bitmap image, double buildTime, int depth) {
            if(imageListener != null)
                imageListener.onImageReceived(image);

            // Metrics record every frame, whether or not an image listener is attached.
            metrics.recordFrame(buildTime, depth);

        }

        @Override
        public void onFrameError() {
            metrics.recordFrameError();
        }

        @Override
        public void onStatusChanged(DeviceStatus s) {
            // Only READY triggers extra work; other statuses are just forwarded.
            switch (s) {
                case READY:
                    bindProbe();
                    break;
            }
            if(stateListener != null)
                stateListener.onStatusChanged(s);
        }

        @Override
        public void onButtonReleased() {
            if(readyListener != null)
                readyListener.onButtonReleased();
        }
    };

    private void startAcquisition() {
        // The connection listener is attached again each time acquisition starts.
        probe.setListener(connectionListener);
        probe.startAcquisition();
    }

    private void stopAcquisition() {
        probe.stopCapture();
    }

    /**
     * Requires connect() or setStateListener() to have created the probe. The same applies to
     * getProbeName() and simulateButtonRelease().
     */
    public int getFrameCount() {
        return this.probe.getFrameCount();
    }

    public boolean isProbeReady() {
        // Returns false instead of throwing when no probe has been created yet.
        return probe != null && probe.getStatus() == DeviceStatus.READY;
    }

    public void connect() {
        // Shares this creation rule with setStateListener(): whichever runs first builds the probe
        // with the connection listener.
        if(probe == null)
            probe = new ScanDevice(this.context, connectionListener);

        // A ready probe is reported as ALREADY_CONNECTED and its devices are not opened again.
        if(probe.getStatus() == DeviceStatus.READY) {
            if(stateListener != null)
                stateListener.onStatusChanged(DeviceStatus.ALREADY_CONNECTED);
        }else{
            // openAttachedDevices() runs only when a status listener is set.
            if(stateListener != null){
                stateListener.onStatusChanged(probe.getStatus());
                probe.openAttachedDevices();
            }
        }
    }

    public void clearReadyListener() {
        this.readyListener = null;
    }

    public void clearStateListener() {
        this.stateListener = null;
    }

    public void clearImageListener() {
        this. imageListener = null;
        // Clearing the image listener also stops capture, and this throws NullPointerException if
        // no probe exists yet.
        stopAcquisition();
    }

    /**
     * Also attaches the connection listener and starts acquisition, so the probe must already
     * exist.
     */
    public void setImageListener(ImageListener listener) {
        this.imageListener = listener;
        startAcquisition();
    }

    /**
     * The only place that calls onImageComplete(); the controller does not call it by itself.
     */
    public void notifyImageListener() {
        if(imageListener != null)
            imageListener.onImageComplete();
    }
    public DeviceApi getProbe() {
        return this.probe;
    }

    public String getProbeName() {
        return this.probe.getVersion();
    }

    public void simulateButtonRelease() {
        this.probe.simulateButtonRelease();
    }

    public void setReadyListener(ResultListener listener) {
        this.readyListener = listener;
    }

    public void setStateListener(StatusListener listener) {
        this.stateListener = listener;
        // Unlike connect(), only a DISCONNECTED probe has its devices opened, and it reports
        // nothing here. Any other status is reported at once.
        if(this.probe == null)
            this.probe = new ScanDevice(this.context, this.connectionListener);

        if(this.probe.getStatus() == DeviceStatus.DISCONNECTED)
            this.probe.openAttachedDevices();
        else if (this.probe.getStatus() == DeviceStatus.READY)
            stateListener.onStatusChanged(DeviceStatus.ALREADY_CONNECTED);
        else
            stateListener.onStatusChanged(this.probe.getStatus());
    }

    public String getModelName(int probeId) {
        // Returns the placeholder "-" until the probe reports READY, so the model name is only
        // read from a ready probe.
        if (isProbeReady()){
        return probe.getModelName(probeId);
        }else{
            return "-";
        }
    }
}
