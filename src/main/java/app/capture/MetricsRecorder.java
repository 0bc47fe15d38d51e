/*
 * Collects capture statistics and sends them as custom analytics events through Answers. Frame
 * callbacks update counters and a rolling frame-rate average, and that average is also kept per
 * probe depth. recordStudy() stores the study totals and then calls reportMetrics() right away.
 * setDepthLimits() must run before any frame is recorded, before reset(), and before
 * reportMetrics() with a NEW_EXAM type, since those read the depth arrays.
 */
package app.capture;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import app.files.Logger;

import java.util.Arrays;

public class MetricsRecorder {

    static private final String TAG = MetricsRecorder.class.getCanonicalName();
    /**
     * Only NEW_EXAM reports add the event with frame counts and per-depth FPS.
     */
    private ExamType examType;

    private int snapshotCount;
    private int cineloopCount;
    private int loopFrameTotal;
    private long storageSize;
    private int storageVersion;

    private double buildTimeTotal;
    private int frameOkCount;
    private int frameErrorCount;

    private int[] depthLimits;

    private int[] fpsByDepth;
    private int depthIndex;

    private int lastFps;

    /**
     * Ring buffer of the last 20 instantaneous rates. Zero slots count toward the average until it
     * has filled.
     */
    private double frameRates[] = new double[20];
    /**
     * Zero makes the first frame's interval the whole epoch time, which gives a rate near zero.
     */
    private long lastTimeMillis = 0;
    private int frameRateIndex = 0;

    public MetricsRecorder() {
        this.storageVersion =1;
        setExamType(ExamType.NEW_EXAM);
    }

    public void recordFrame(double buildTime, int depth) {
        frameOkCount++;
        buildTimeTotal += buildTime;
        updateDepthFps(depth);
    }

    public void recordFrameError() {
        frameErrorCount++;
    }

    /**
     * Restores the state of a new exam. The frame-rate buffer restarts from zeros and the
     * per-depth FPS entries go back to -1, while the depth limits themselves are kept.
     */
    public void reset() {
        lastTimeMillis = 0;
        frameRateIndex = 0;
        frameRates = new double[20];
        storageVersion =1;
        Arrays.fill(fpsByDepth, -1);
        setExamType(ExamType.NEW_EXAM);
        snapshotCount = 0;
        cineloopCount = 0;
        loopFrameTotal = 0;
        storageSize = 0;
        storageVersion = 0;
        buildTimeTotal = 0.0;
        frameOkCount = 0;
        frameErrorCount = 0;
    }

    public void reportMetrics() {
        if (examType == ExamType.NEW_EXAM) {

            CustomEvent metricsEvent = new CustomEvent("MechanicalCapture Metrics")
                    .putCustomAttribute("Number Frames OK", frameOkCount)
                    .putCustomAttribute("Number Frames Error", frameErrorCount)
                    .putCustomAttribute("Average Build Time", buildTimeTotal / frameOkCount);

            // One attribute per depth, in the order setDepthLimits() received them; an entry still
            // at -1 had no frame at that depth.
            for (int i = 0; i < depthLimits.length; i++) {
                metricsEvent.putCustomAttribute("FPS limit depth " + depthLimits[i], fpsByDepth[i]);
            }

            Answers.getInstance().logCustom(metricsEvent);
        }

        CustomEvent studyEvent = new CustomEvent("Study Metrics")
                .putCustomAttribute("Exam examType", examType.toString())
                .putCustomAttribute("Number snapshots saved", snapshotCount)
                .putCustomAttribute("Number cineloops saved", cineloopCount)
                .putCustomAttribute("Average frames per cineloop", loopFrameTotal / (double) cineloopCount)
                .putCustomAttribute("Study storage size in bytes", storageSize);
        studyEvent.putCustomAttribute("Storage version", storageVersion);

        Answers.getInstance().logCustom(studyEvent);
    }

    /**
     * loopFrameTotal adds onto earlier totals until reset(), while the other fields are
     * overwritten. A null element throws when it is unboxed.
     */
    public void recordStudy(int snapshotCount, Integer[] cineFrames, long storageSize, int storageVersion) {
        this.snapshotCount = snapshotCount;
        this.cineloopCount = cineFrames.length;
        for (int i = 0; i < cineFrames.length; i++) {
            this.loopFrameTotal += cineFrames[i];
        }
        this.storageSize = storageSize;
        this.storageVersion = storageVersion;
        reportMetrics();
    }

    /**
     * fpsByDepth is parallel to the depth values, and every entry starts at -1.
     */
    public void setDepthLimits(int[] depthValues) {
        this.depthLimits = depthValues;
        this.fpsByDepth = new int[this.depthLimits.length];
        Arrays.fill(this.fpsByDepth, -1);
    }

    /**
     * Each frame's rate is 1000 divided by the milliseconds since the previous frame, averaged
     * over the 20-slot buffer and rounded. For example, frames 50 ms apart give 20 each; after
     * five such frames the buffer sums to 100, so the average is 100 / 20 = 5 until all slots
     * fill.
     */
    private void updateDepthFps(int frameDepth) {
        double fps = 1000 / (double) (System.currentTimeMillis() - lastTimeMillis);
        lastTimeMillis = System.currentTimeMillis();

        frameRates[frameRateIndex] = fps;
        frameRateIndex = (frameRateIndex + 1) % frameRates.length;

        double avgFps = 0.0;
        for (int i = 0; i < frameRates.length; i++) {
            avgFps += frameRates[i];
        }
        avgFps = Math.round(avgFps / frameRates.length);

        // The depth must equal a depthLimits entry exactly, and the first match wins.
        depthIndex = -1;
        for (int i = 0; i < depthLimits.length; i++) {
            if (frameDepth == depthLimits[i]) {
                depthIndex = i;
                break;
            }
        }

        if (depthIndex == -1) {
            Logger.logErrorMessage(TAG, "Cant find proper depthIndex for metrics");
        } else {
            fpsByDepth[depthIndex] = (int) avgFps;
        }

        // lastFps updates even when the depth has no match.
        lastFps = (int) avgFps;
    }

    public int getLastFps() {
        return lastFps;
    }

    public void setExamType(ExamType examType){
        this.examType = examType;
    }
}
