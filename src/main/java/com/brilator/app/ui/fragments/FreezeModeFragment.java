/*
 * Drives a screen for looking back over a frozen cine loop or a saved image. It plays frames from
 * cineLoopSource either on a 90 ms timer or on a slowing fling thread, and offers a single seek
 * bar for one frame and a range seek bar for the loop range. Draft media and selection come from
 * examManager, whose callbacks (onMediaItemChanged, onIndexChanged) switch the screen between
 * cine, single-image and empty states. Measuring tools put one editor into editViewLayout and
 * finished shapes into measuresView, while isMeasuring, playbackTimer and playbackRunnable decide
 * which gestures may change the frame. Listeners are registered in onStart and removed in onStop,
 * and captures, loop saves and finishing the exam write files and records, partly on background
 * tasks whose results return on the main thread.
 */
package com.brilator.app.ui.fragments;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.MetricsRecorder;
import app.capture.ResultListener;
import app.capture.StatusListener;
import app.capture.StudyDraft;
import app.capture.StudyDraftListener;
import app.device.DeviceListener;
import app.device.ScanConfig;
import app.files.CancellableTask;
import app.files.FileUtil;
import app.files.Logger;
import app.files.ReportPdf;
import app.ui.animation.ViewAnimations;
import app.ui.dialog.EditTextDialogFragment;
import app.navigation.Orientation;
import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;
import app.viewmodel.ScanListViewModel;
import app.viewmodel.SessionViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.ScanRecord;
import com.brilator.app.ui.adapters.ThumbnailAdapter;
import com.brilator.app.ui.views.measures.EllipseMeasureView;
import com.brilator.app.ui.views.measures.BaseMeasureView;
import com.brilator.app.ui.views.measures.AngleMeasureView;
import com.brilator.app.ui.views.measures.LabelledPointMeasureView;
import com.brilator.app.ui.views.measures.LineMeasureView;
import com.brilator.app.ui.views.measures.MagnifiedMeasureView;
import com.brilator.app.ui.views.measures.MeasureListener;
import com.brilator.app.ui.views.measures.MeasuresView;
import com.brilator.app.ui.views.measures.PointPairMeasureView;
import com.brilator.app.ui.views.measures.RuleView;
import com.brilator.app.ui.views.measures.shapes.MediaItem;
import com.brilator.app.ui.views.measures.shapes.MeasureShape;
import com.brilator.app.ui.views.measures.shapes.TextMarkerShape;
import com.brilator.app.ui.views.text.PrefixTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rm.com.youtubeplayicon.PlayIconView;

/**
 *
 * The Freeze Mode Fragment shows a frozen cine loop or a captured image
 * for review.
 *
 * In Measure Mode the user can add lines, angles, ellipses, arrows and text
 * to the current frame.
 *
 * Images and cine loops can be saved to the current exam.
 *
 */
public class FreezeModeFragment extends Fragment
        implements StudyDraftListener, ResultListener, StatusListener,
        FrameCache.FrameCacheListener, MeasureListener {
    /**
     * Log tag passed to Logger for late frame decodes, fling sleep errors and a missing PDF
     * viewer.
     */
    private static final String TAG = FreezeModeFragment.class.getName();

    /** Number of processors to use for multi-threaded operations **/
    private static final int THREAD_POOL_SIZE = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);

    /** Executes background tasks. **/
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    /** Run AsyncTask without parameters. **/
    private static final Void[] NO_PARAMS = new Void[]{};

    /** Activity callbacks for title and loading state. **/
    private ToolbarHost eventCallbacks;

    /** Cine Loop Video Source */
    FrameCache cineLoopSource;

    /** Probe connection state. */
    ImageController connectionManager;

    /** Thumbnail Adapter */
    ThumbnailAdapter thumbnailAdapter;

    /** Manages Thumbnails etc.. for file data used to create a record. */
    StudyDraft examManager;

    /** Records exam metrics. */
    MetricsRecorder metricsRecorder;




    /**
     * Set in onAttach from the attaching context. Toasts, dialogs, preferences, the main-thread
     * handler and the measure views all read it, so nothing here works before attach.
     */
    Context context;

    /** Whether going back from a thumbnail restores the cine loop. **/
    private boolean restoreLiveView = true;

    /** Track Measure Editing mode. */
    private boolean isEditMode = false;

    /** Track Measure Deletion mode. */
    private boolean isDeleteMode = false;

    /** Frame shown when measuring started, used as the editor background. */
    private Bitmap snapshotBitmap = null;

    /** Frame Position when video stops. */
    private int currentFrame = 0;

    /** Frame Range **/
    private int rangeStartFrame;
    /**
     * Together with rangeStartFrame, the inclusive 1-based frame range picked on cineRangeSeekBar.
     * Both reset to 1..size when the seek bars are set up or playback starts, and
     * onSaveVideoButton saves rangeEndFrame - rangeStartFrame + 1 frames.
     */
    private int rangeEndFrame;

    /** Is video playing? */
    private boolean isPlaying = false;

    /** Main thread handler and cine playback timer. */
    private Handler mainHandler;
    /**
     * Non-null exactly while timer playback runs, because toggleCinePlayback creates it on play
     * and nulls it on pause. The seek bar listener and startFlingPlayback test it so that they
     * don't compete with playback.
     */
    private Timer playbackTimer;

    /**
     * Set when a fling starts, cleared by stopPlayback or at the fling's end. While set, the play button
     * ignores taps and the seek bar does not change the image.
     */
    private CancellableTask playbackRunnable = null;

    /** Probe settings of the loaded cine loop. */
    private ScanConfig currentProbe;

    /** Zoom Level and pan. */
    private float zoomScale = 1.0f;
    /**
     * Pan position: the scale listener sets it to the pinch focus point, and each drag moves it
     * opposite to the drag delta.
     */
    private float panOffsetY = 0.0f;
    private float panOffsetX = 0.0f;

    /** Flag a single Image instead of Cine Loop selected.*/
    private boolean isReviewingImage = false;

    /** Shared data between fragments. */
    private ScanListViewModel patientViewModel;
    /**
     * Both view models come from the activity's ViewModelProvider in onActivityCreated, so other
     * fragments of the same activity get the same instances. fileViewModel stores the saved study
     * record in onFinish.
     */
    private SessionViewModel fileViewModel;

    /** Measurement Status */
    private boolean isMeasuring = false;

    /** Display progress indicator for file load. */
    private ProgressDialog loadingDialog;

    /** Patient record of the current exam. */
    private ScanRecord currentPatient;

    /**
     * ButterKnife fills these views in onCreateView, and they stay null before that call.
     * graphicLayout is what captureGraphicView renders into a saved image.
     */
    @BindView(R.id.graphicLayout) ConstraintLayout graphicLayout;
    @BindView(R.id.probeNameTextView) PrefixTextView probeNameTextView;
    @BindView(R.id.probeDepthTextView) PrefixTextView probeDepthTextView;
    @BindView(R.id.focusTextView) PrefixTextView focusTextView;
    @BindView(R.id.probeFrequencyTextView) PrefixTextView probeFrequencyTextView;
    @BindView(R.id.probeFpsTextView) PrefixTextView probeFpsTextView;
    @BindView(R.id.noImageToShow) TextView noImageToShow;
    @BindView(R.id.ruleView) RuleView ruleView;
    /**
     * Two frame bars share one place: cineSeekBar picks a single frame while paused, and
     * cineRangeSeekBar picks the loop range while playing. toggleCinePlayback shows one bar and
     * hides the other.
     */
    @BindView(R.id.cineRangeSeekBar) CrystalRangeSeekbar cineRangeSeekBar;
    @BindView(R.id.cineSeekBar) CrystalSeekbar cineSeekBar;
    @BindView(R.id.cineSeekBarStartText) AppCompatTextView cineSeekBarStartText;
    @BindView(R.id.cineSeekBarMiddleText) AppCompatTextView cineSeekBarMiddleText;
    @BindView(R.id.cineSeekBarEndText) AppCompatTextView cineSeekBarEndText;
    @BindView(R.id.cineLoopImage) PhotoView cineLoopImage;
    @BindView(R.id.cinePlayButton) PlayIconView cinePlayButton;
    @BindView(R.id.measureButtonsLayout) LinearLayout measureButtonsLayout;
    /**
     * Holds at most one editor view at a time, because each show editor method removes the
     * previous one first.
     */
    @BindView(R.id.editViewLayout) FrameLayout editViewLayout;
    @BindView(R.id.indicatorBottomLeft) CircleImageView indicatorBottomLeft;
    @BindView(R.id.indicatorBottomRight) CircleImageView indicatorBottomRight;
    @BindView(R.id.indicatorTopRight) CircleImageView indicatorTopRight;
    @BindView(R.id.indicatorTopLeft) CircleImageView indicatorTopLeft;
    /**
     * onMeasured adds finished shapes here, and setAllEditMode, setAllDeleteMode and setAllNoMode
     * switch the mode of all of them at once.
     */
    @BindView(R.id.measuresView) MeasuresView measuresView;
    @BindView(R.id.parametersLayout) LinearLayout parametersLayout;
    /**
     * Visible only while a saved image is shown. Its click returns either to the cine loop or to
     * the empty state.
     */
    @BindView(R.id.thumbnailReviewBackArrow) ImageView thumbnailReviewBackArrow;
    @BindView(R.id.resetZoomButton) ImageButton resetZoomButton;
    @BindView(R.id.editButton) ImageButton editButton;
    @BindView(R.id.deleteButton) ImageButton deleteButton;
    @BindView(R.id.showThumbnailsButton) ImageButton showThumbnailsButton;
    @BindView(R.id.hideThumbnailsButton) ImageButton hideThumbnailsButton;
    @BindView(R.id.scanButton) FloatingActionButton scanFab;
    @BindView(R.id.addButton) ImageButton addButton;
    @BindView(R.id.lineButton) ImageButton lineButton;
    @BindView(R.id.angleButton) ImageButton angleButton;
    @BindView(R.id.ellipseButton) ImageButton ellipseButton;
    @BindView(R.id.textButton) ImageButton textButton;
    @BindView(R.id.arrowButton) ImageButton arrowButton;
    @BindView(R.id.captureButton) ImageButton captureButton;
    @BindView(R.id.saveLoopButton) ImageButton saveLoopButton;
    @BindView(R.id.thumbnailsFragmentContainer) FrameLayout thumbnailsContainer;

    /** Display the probe parameters of the cine loop. */
    private void updateProbeInfo() {
        // Reads the probe settings of the loaded loop. When no source is loaded it is null, and
        // the labels keep their previous text.
        ScanConfig probe = cineLoopSource.getSource();

        if (probe != null) {
            probeNameTextView.setPrefixedText(probe .getProbeName());
            probeDepthTextView.setPrefixedText(probe.getDepthString());
            focusTextView.setPrefixedText(probe.getFocus());
            probeFrequencyTextView.setPrefixedText(probe.getFrequency());
            probeFpsTextView.setPrefixedText(probe.getFrameRate());
        }
    }

    /** Let an open connection dialog start a new scan. */
    private void showScanDialog() {
        // Finds a connection dialog still showing under the tag DRF, the tag showScanReadyDialog
        // uses, and rebinds its go-scan button to this fragment instance's onScan. With no such
        // dialog nothing changes, and requireNonNull throws if the fragment has no activity.
        Fragment prev = Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("DRF");
        if (prev != null) {
            CustomBottomDialogFragment dialog = (CustomBottomDialogFragment) prev;
            dialog.setEndButton(R.string.go_scan, view -> onScan());
        }
    }

    /** Disable and Hide Freeze Mode controls if no image is loaded. **/
    private void showNoImageState() {
        // Hides every cine and probe control and clears the image. Button enabled states are left
        // unchanged, and isReviewingImage is cleared so the image check in startFlingPlayback no
        // longer refuses flings.
        noImageToShow.setVisibility(View.VISIBLE);
        ruleView.setVisibility(View.INVISIBLE);
        indicatorTopRight.setVisibility(View.GONE);
        indicatorTopLeft.setVisibility(View.GONE);
        indicatorBottomRight.setVisibility(View.GONE);
        indicatorBottomLeft.setVisibility(View.GONE);
        cineSeekBar.setVisibility(View.INVISIBLE);
        cinePlayButton.setVisibility(View.INVISIBLE);
        cineSeekBarEndText.setVisibility(View.INVISIBLE);
        cineSeekBarMiddleText.setVisibility(View.INVISIBLE);
        cineSeekBarStartText.setVisibility(View.INVISIBLE);
        parametersLayout.setVisibility(View.INVISIBLE);
        thumbnailReviewBackArrow.setVisibility(View.INVISIBLE);
        isReviewingImage = false;
        cineLoopImage.setImageBitmap(null);
    }

    /**
     * Start or stop cine loop playback.
     **/
    private void toggleCinePlayback() {
        // Measurements belong to the frame they were drawn on, so they are cleared both when
        // playback starts and when it stops.
        clearMeasures();
        if (isPlaying) {
            // Pausing cancels, purges and nulls the timer, and the null is what lets the seek bar
            // scrub and flings start again.
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;

            // The source is cleared only after the timer is stopped. The single seek bar then
            // returns with its end label reset to the bar's maximum.
            cineLoopSource.clear();
            cineSeekBar.setVisibility(View.VISIBLE);
            cineRangeSeekBar.setVisibility(View.INVISIBLE);
            cineSeekBarStartText.setText("1");
            cineSeekBarEndText.setText(String.format(Locale.US, "%d",
                    (int) cineSeekBar.getMaxValue()));

        } else {
            // Playing swaps in the range bar and resets the fields to the full loop, e.g. 1..120
            // for a 120-frame loop. The range bar thumbs and the source's start and end are not
            // changed here.
            cineSeekBar.setVisibility(View.INVISIBLE);
            cineRangeSeekBar.setVisibility(View.VISIBLE);

            rangeEndFrame = cineLoopSource.size();
            rangeStartFrame = 1;

            // load() is called before the timer exists, so it runs before the first tick.
            cineLoopSource.load();

            playbackTimer = new Timer();
            // The task runs on the Timer's own thread, so every view change is posted to
            // mainHandler, because views may only be touched on the main thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(() -> {
                        // When nextBitmap returns null, that tick only logs, and the image stays
                        // on the previous frame.
                        Bitmap bmp = cineLoopSource.nextBitmap();
                        if (bmp != null) {
                            cineLoopImage.setImageBitmap(bmp);
                            // The thumb follows the shown frame, shifted by one onto the bar's
                            // range, which starts at 1.
                            cineSeekBar.setMinStartValue(
                                    cineLoopSource.lastIndex() + 1);
                            cineSeekBar.apply();
                        } else {
                            Logger.logErrorMessage(TAG, "Bmp not decoded on time");
                        }
                    });
                }
            };
            // Starts at once and repeats every 90 ms, about 11 frames per second, whatever frame
            // rate the probe reports.
            playbackTimer.schedule(task, 0, 90);
        }
        // Flipped last so that both branches test the old state. It has to match the play icon's
        // state, because pausePlayback toggles the icon only when this is true.
        isPlaying = !isPlaying;
    }

    /**
     * Stop fling playback.
     **/
    private void stopPlayback() {
        // The fling thread checks isCancelled at the top of each step. The field is nulled at
        // once, so the play button and the seek bar respond again immediately.
        if (playbackRunnable != null) {
            playbackRunnable.cancel();
            playbackRunnable = null;
        }
    }

    /** Stop fling playback and pause the cine loop. **/
    private void pausePlayback() {
        // Ends a fling first. If the timer is playing, it then toggles the play icon, whose state
        // listener from setupPlayButton calls toggleCinePlayback to stop the timer.
        stopPlayback();
        if (isPlaying) {
            cinePlayButton.toggle(true);
        }
    }

    /** Clear views used to draw measurements. */
    private void clearMeasures() {
        // Returns every shape to no mode, then hides and empties the shape view and the editor
        // layout and hides the tool buttons. isMeasuring and the add button's selection are not
        // changed here.
        measuresView.setAllNoMode();
        measuresView.setVisibility(View.GONE);
        measuresView.removeAllViews();

        editViewLayout.setVisibility(View.GONE);
        editViewLayout.removeAllViews();
        measureButtonsLayout.setVisibility(View.GONE);
    }

    /**
     * Render the graphic layout into a bitmap.
     **/
    private Bitmap captureGraphicView() {
        // RGB_565 stores two bytes per pixel and no alpha, so a 1080 x 1920 layout takes about 4
        // MB. The layout must already have a size, because a zero width or height makes
        // createBitmap throw.
        Bitmap captureBitmap = Bitmap.createBitmap(graphicLayout.getWidth(), graphicLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(captureBitmap);
        graphicLayout.draw(canvas);
        // Detaching the bitmap from the canvas leaves the caller as its only holder.
        canvas.setBitmap(null);
        return captureBitmap;
    }

    /**
     * Display the orientation marker and depth for the cine loop image.
     **/
    private void updateProbeDisplay() {
        // see if we need to set the rule view to match the loaded video
        currentProbe = cineLoopSource.getSource();
        // With no source loaded, nothing is updated and currentProbe stays null.
        if (currentProbe != null) {
            Orientation orientation = currentProbe.getOrientation();
            showOrientationIndicator(orientation);

            ruleView.setDepth(currentProbe.getDepth());
            // Only the two top corners set the rule view's up-down flag, and every other
            // orientation clears it.
            if (orientation == Orientation.TOP_LEFT || orientation == Orientation.TOP_RIGHT) {
                ruleView.setUpDown(true);
            } else {
                ruleView.setUpDown(false);
            }
        }
    }

    /** Initialize Play Button and fling playback. **/
    private void setupPlayButton() {
        // A 300 ms icon morph. The state listener below, not the click listener, is what starts
        // and stops playback.
        cinePlayButton.setAnimationDuration(300);
        cinePlayButton.setInterpolator(new FastOutSlowInInterpolator());
        cinePlayButton.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorTextGrey));
        cinePlayButton.setIconState(rm.com.youtubeplayicon.PlayIconDrawable.IconState.PLAY);
        cinePlayButton.setStateListener(
                state -> FreezeModeFragment.this.toggleCinePlayback());

        // Taps are ignored while a fling runs or while measuring. Otherwise the icon toggle
        // reaches toggleCinePlayback through the state listener.
        cinePlayButton.setOnClickListener(view -> {
            if (FreezeModeFragment.this.playbackRunnable == null
                    && !FreezeModeFragment.this.isMeasuring) {
                FreezeModeFragment.this.cinePlayButton.toggle(true);
            }
        });

        // A tap on the image stops a running fling.
        cineLoopImage.setOnClickListener(view -> stopPlayback());
        cineLoopImage.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            // Divides the fling's horizontal speed by the device's largest fling speed, giving
            // roughly -1..1, and ignores the vertical speed. The sign picks the step direction in
            // startFlingPlayback.
            float maxFlingVelocity = ViewConfiguration.get(context)
                    .getScaledMaximumFlingVelocity();

            startFlingPlayback(velocityX / maxFlingVelocity);
            return true;
        });
    }

    /**
     * Initialize seekbar for selecting video frames.
     **/
    private void setupCineSeekBars() {

        // Frames are numbered 1..size on both bars. A 60-frame loop gives a range of 1..60, and
        // the single bar's thumb and middle label start on frame 60.
        int maxFrame = cineLoopSource.size();

        rangeEndFrame = maxFrame;
        rangeStartFrame = 1;
        cineSeekBar.setMinValue(1);
        cineSeekBar.setMaxValue(maxFrame);
        cineSeekBar.setMinStartValue(maxFrame);
        cineRangeSeekBar.setMinValue(1);
        cineRangeSeekBar.setMaxValue(maxFrame);
        cineRangeSeekBar.setMinStartValue(1);
        cineRangeSeekBar.setMaxStartValue(maxFrame);
        cineSeekBarStartText.setText("1");
        cineSeekBarMiddleText.setText(String.format(Locale.US, "%d",
                maxFrame));
        cineSeekBarEndText.setText(String.format(Locale.US, "%d",
                (int) cineSeekBar.getMaxValue()));

        // Fires on every thumb move, including moves made by playback and flings. While measuring
        // it does nothing, so the frame under the drawing stays put.
        cineSeekBar.setOnSeekbarChangeListener(value -> {
            if (!isMeasuring) {
                cineSeekBarMiddleText.setText(String.format(Locale.US, "%d",
                        value.intValue()));

                // Loads the picked frame only when the loop is paused and not flinging. Timer
                // playback and flings set the image themselves and move the thumb, which would
                // otherwise load each frame a second time.
                if ((playbackTimer == null) && (playbackRunnable == null)) {
                    // currentFrame is what onBackFromThumbnailReview shows and where a fling
                    // starts from.
                    currentFrame = value.intValue();
                    cineLoopImage.setImageBitmap(
                            cineLoopSource.getBitmap(currentFrame));
                }
            }
        });

        cineSeekBar.apply();

        // The start is pushed to the source on every change, but the end only when it differs from
        // rangeEndFrame, so moving just the start thumb doesn't call setEnd.
        cineRangeSeekBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
            rangeStartFrame = minValue.intValue();
            cineLoopSource.setStart(rangeStartFrame);
            cineSeekBarStartText.setText(String.format(Locale.US, "%d",
                    minValue.intValue()));

            if (maxValue.intValue() != rangeEndFrame) {
                rangeEndFrame = maxValue.intValue();
                cineLoopSource.setEnd(rangeEndFrame);
                cineSeekBarEndText.setText(String.format(Locale.US, "%d",
                        maxValue.intValue()));
            }
        });

        cineRangeSeekBar.apply();
    }

    /** Setup scale and pan for zooming the cine image.*/
    private void setupZoomListeners() {
        cineLoopImage.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            // Any scale up to 1% over 1 counts as unzoomed and hides the reset button. Zoom and
            // focus point are stored only above that margin.
            if (cineLoopImage.getScale() <= 1.01f) {
                resetZoomButton.setVisibility(View.GONE);
            } else {
                resetZoomButton.setVisibility(View.VISIBLE);
                zoomScale = cineLoopImage.getScale();
                panOffsetX = focusX;
                panOffsetY = focusY;
            }
        });

        // Each drag moves the stored pan opposite to the finger, so dragging 10 px right lowers
        // panOffsetX by 10.
        cineLoopImage.setOnViewDragListener((dx, dy) -> {
            panOffsetX -= dx;
            panOffsetY -= dy;
        });
    }

    /** Hide the dialog that enables scanning. */
    private void dismissScanDialog() {
        // Dismisses whatever fragment is tagged DRF, which has to be a BottomSheetDialogFragment
        // or the cast throws.
        Fragment prev = Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("DRF");
        if (prev != null) {
            com.google.android.material.bottomsheet.BottomSheetDialogFragment dialog = (com.google.android.material.bottomsheet.BottomSheetDialogFragment) prev;
            dialog.dismiss();
        }
    }

    /** Display a dialog to begin scanning with a connected probe device. */
    private void showScanReadyDialog() {
        // The go-scan button starts disabled, and the OK button only closes the dialog. Each READY
        // status shows a new dialog under DRF, the tag that showScanDialog and dismissScanDialog
        // look for.
        final CustomBottomDialogFragment dialog = CustomBottomDialogFragment.newInstance();
        dialog.setEndButtonEnabled(false);
        dialog.setBackgroundColor(
                context.getResources().getColor(R.color.okColor, null));
        dialog.setHeadingResId(R.string.device_connection_ready);
        dialog.setStartButton(R.string.ok, view -> {});
        dialog.setEndButton(R.string.go_scan, view -> onScan());
        dialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "DRF");
    }

    /** Leave the edit and delete modes. */
    private void resetMeasureModes() {
        // Leaves both modes, deselects their buttons, returns every shape to no mode and removes
        // any open editor. The tool buttons are left to deselectToolButtons.
        isDeleteMode = false;
        isEditMode = false;
        deleteButton.setSelected(false);
        editButton.setSelected(false);
        measuresView.setAllNoMode();
        editViewLayout.removeAllViews();
    }

    /** Unselects all selected buttons. **/
    private void deselectToolButtons() {
        // Covers only the five drawing tool buttons; add, edit and delete keep their own
        // selection.
        lineButton.setSelected(false);
        angleButton.setSelected(false);
        ellipseButton.setSelected(false);
        textButton.setSelected(false);
        arrowButton.setSelected(false);
    }

    /** Drop the activity callbacks. */
    @Override
    public void onDetach() {
        super.onDetach();
        // onResume() checks for null, so a dropped callback is skipped rather than called.
        eventCallbacks = null;
    }

    /** Show the screen title. */
    @Override
    public void onResume() {
        super.onResume();

        if (eventCallbacks != null) {
            eventCallbacks.setTitle(R.string.freeze_mode);
            eventCallbacks.hideToolbar();
        }
    }

    /** Register listeners and set up the cine loop once it is ready. */
    @Override
    public void onStart() {
        super.onStart();
        // Rebinds a DRF dialog still showing from before, so that its go-scan button reaches this
        // instance.
        showScanDialog();

        // Runs before any use of cineLoopSource, connectionManager or examManager in this method.
        MyApplication.getComponent().inject(this);

        // wait for loop source to be ready
        final Timer startDelayTimer = new Timer();
        // Polls every 300 ms on a Timer thread until the source reports idle, then posts the setup
        // to the main thread. Setup can come up to one poll late, but the idle test always passes
        // first.
        TimerTask readyTask = new TimerTask() {
            @Override
            public void run() {
                if (cineLoopSource.isIdle()) {
                    // mainHandler is created in onActivityCreated, which runs before onStart.
                    mainHandler.post(() -> {
                        setupCineSeekBars();
                        setupPlayButton();
                        updateProbeDisplay();
                        setupZoomListeners();
                    });
                    // Cancelling from inside the task lets this run finish but stops further
                    // polls.
                    startDelayTimer.cancel();
                }
            }
        };
        startDelayTimer.schedule(readyTask, 0, 300);


        // update connection events
        connectionManager.setStateListener(this);
        // Both device callbacks come to this fragment, and onStop removes them again.
        connectionManager.setReadyListener(this);

        // assign thumbnail events
        examManager.addListener(this);

        // The patient record is looked up by the draft's patient id.
        currentPatient = patientViewModel.findById(examManager.getPatientId());
        // Shows the probe labels at once if a source is already loaded; onLoadFinished repeats
        // this for later loads.
        updateProbeInfo();
    }

    /** Stop playback and unregister listeners. */
    @Override
    public void onStop() {
        super.onStop();
        // Ends any fling and pauses timer playback. The removals below mirror the registrations in
        // onStart.
        pausePlayback();

        connectionManager.clearStateListener();
        connectionManager.clearReadyListener();

        // clear thumbnail events
        examManager.removeListener(this);
    }

    /**
     * Show/Hide tools for editing and adding measurements.
     **/
    @OnClick(R.id.addButton)
    void onAddMeasure(View button) {
        // Shapes are dropped on every press, both when the tools open and when they close.
        measuresView.removeAllViews();

        // A click on a disabled button takes the toast branch.
        if (button.isEnabled())  {
            isDeleteMode = false;
            isEditMode = false;
            // The current frame becomes the background for calibrated editors. The cast relies on
            // the image holding a BitmapDrawable, which setImageBitmap provides, and the add
            // button is disabled while a Glide-loaded image is shown.
            snapshotBitmap = ((BitmapDrawable) cineLoopImage.getDrawable()).getBitmap();

            if (measureButtonsLayout.getVisibility() == View.VISIBLE) {
                measureButtonsLayout.setVisibility(View.GONE);
            } else {
                measureButtonsLayout.setVisibility(View.VISIBLE);
            }

            deselectToolButtons();
            // The shape view's visibility decides the direction. If it is visible, measuring ends,
            // the seek bar is re-enabled and isMeasuring clears; if it is hidden, measuring
            // starts, the seek bar locks and the thumbnail drawer slides away.
            if (measuresView.getVisibility() == View.VISIBLE) {
                measuresView.setVisibility(View.GONE);
                measuresView.setAllNoMode();
                cineSeekBar.setEnabled(true);
                isMeasuring = false;
                addButton.setSelected(false);
            } else {
                measuresView.setVisibility(View.VISIBLE);
                measuresView.setAllNoMode();
                editViewLayout.removeAllViews();
                // isMeasuring also blocks the play button, flings, the seek listener and opening
                // the thumbnail drawer.
                isMeasuring = true;
                cineSeekBar.setEnabled(false);
                addButton.setSelected(true);
                onHideThumbnails();
            }

            // The editor layout and the tool bar each flip on their own visibility, not on
            // isMeasuring. They stay in step only while other code hides them together, as
            // clearMeasures does.
            if (editViewLayout.getVisibility() == View.VISIBLE) {
                editViewLayout.setVisibility(View.GONE);
            } else {
                editViewLayout.setVisibility(View.VISIBLE);
            }

            editViewLayout.removeAllViews();
            deleteButton.setSelected(false);
            editButton.setSelected(false);
        } else {
            Toast.makeText(context, R.string.button_disabled_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaves the single-image view, and both branches first move the draft back to its selected
     * index.
     */
    @OnClick(R.id.thumbnailReviewBackArrow)
    void onBackFromThumbnailReview() {
        // restoreLiveView is set by onIndexChanged and onMediaItemChanged. When it is false, the
        // empty state shows instead of the loop.
        if (restoreLiveView) {
            examManager.moveToIndex(examManager.getSelectedIndex());

            ruleView.setVisibility(View.VISIBLE);
            // Assumes a loaded source, whose orientation picks the corner marker.
            showOrientationIndicator(cineLoopSource.getSource()
                    .getOrientation());
            cineSeekBar.setVisibility(View.VISIBLE);
            cinePlayButton.setVisibility(View.VISIBLE);
            cineSeekBarEndText.setVisibility(View.VISIBLE);
            cineSeekBarMiddleText.setVisibility(View.VISIBLE);
            cineSeekBarStartText.setVisibility(View.VISIBLE);
            parametersLayout.setVisibility(View.VISIBLE);
            thumbnailReviewBackArrow.setVisibility(View.INVISIBLE);
            addButton.setEnabled(true);
            editButton.setEnabled(true);
            captureButton.setEnabled(true);
            deleteButton.setEnabled(true);
            saveLoopButton.setEnabled(true);
            // currentFrame holds the frame last set by scrubbing or a fling, so the loop reappears
            // where it was left.
            cineLoopImage.setImageBitmap(cineLoopSource.getBitmap(currentFrame));
            isReviewingImage = false;
        } else {
            examManager.moveToIndex(examManager.getSelectedIndex());
            showNoImageState();
        }
    }

    /**
     * A long press shows the add button's content description as a toast. Returning true marks the
     * press as handled.
     */
    @OnLongClick(R.id.addButton)
    public boolean onButtonLongClick(ImageButton view) {
        Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT)
                .show();
        return true;
    }

    @OnClick(R.id.captureButton)
    void onCapture(View button) {
        if (button.isEnabled()) {

            // prevent measurements from being selected
            resetMeasureModes();

            // Renders graphicLayout at its on-screen size, so the image width is the layout width
            // that the millimetre scaling below divides by.
            Bitmap capturedImage = captureGraphicView();
            // saveDraft returns null on failure; the error toast then shows and nothing is added
            // to the draft.
            File imagePath = FileUtil.saveDraft(context, capturedImage);
            if (imagePath != null) {

                // prevent the source probe from being modified
                ScanConfig probeCopy = new ScanConfig(currentProbe);

                // Millimetres per pixel are rescaled to a 512-pixel-wide reference: a capture 1024
                // px wide halves them, one 256 px wide doubles them. showMeasureEditor passes the
                // value on, and the copy leaves currentProbe unchanged.
                probeCopy.setMmPerPixel(probeCopy.getMmPerPixel() * (512f / capturedImage.getWidth()));
                MediaItem imageItem = new MediaItem(
                        Uri.parse("file://" + imagePath.toString()), probeCopy);
                examManager.addMediaItem(imageItem);
                Toast.makeText(context, R.string.image_saved, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(context, R.string.image_save_error,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.button_disabled_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggle deletion of selected measurements.
     **/
    @OnClick(R.id.deleteButton)
    void onDelete(View button) {
        // Delete mode toggles only while measuring; otherwise the click does nothing. Turning it
        // on clears edit mode and the tool selection, and turning it off returns all shapes to no
        // mode.
        if (button.isEnabled()) {
            if (isMeasuring) {
                deselectToolButtons();

                isDeleteMode = !isDeleteMode;
                isEditMode = false;
                if (isDeleteMode) {
                    measuresView.setAllDeleteMode();
                    deleteButton.setSelected(true);
                    editButton.setSelected(false);
                } else {
                    deleteButton.setSelected(false);
                    measuresView.setAllNoMode();
                }
                // Any open editor is dropped whether the mode turns on or off.
                editViewLayout.removeAllViews();
            }
        } else {
            Toast.makeText(context, R.string.button_disabled_mode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draw Angle function.
     **/
    @OnClick(R.id.angleButton)
    void onDrawAngle(View view) {
        // Each tool handler follows one order: leave the edit and delete modes, clear the tool
        // selection, select this button, then open a fresh editor. Angle, ellipse and line go
        // through showMeasureEditor, which adds the frame snapshot and the probe's millimetres per
        // pixel.
        resetMeasureModes();
        deselectToolButtons();
        view.setSelected(true);
        showMeasureEditor(new AngleMeasureView(context, null));
    }

    /**
     * Draw arrow function.
     **/
    @OnClick(R.id.arrowButton)
    void onDrawArrow(View view) {
        resetMeasureModes();
        deselectToolButtons();
        view.setSelected(true);
        // Arrows and text markers go through showDrawingEditor, which sets no background and no
        // scale.
        showDrawingEditor(new PointPairMeasureView(context, null));

    }

    /**
     * Draw ellipse function.
     **/
    @OnClick(R.id.ellipseButton)
    void onDrawEllipse(View view) {
        resetMeasureModes();
        deselectToolButtons();
        view.setSelected(true);
        showMeasureEditor(new EllipseMeasureView(context, null));
    }

    /**
     * Draw line function.
     **/
    @OnClick(R.id.lineButton)
    void onDrawLine(View view) {
        resetMeasureModes();
        deselectToolButtons();
        view.setSelected(true);
        showMeasureEditor(new LineMeasureView(context, null));

    }

    /**
     * Draw text marker function.
     **/
    @OnClick(R.id.textButton)
    void onDrawText(View view) {
        resetMeasureModes();
        deselectToolButtons();
        view.setSelected(true);
        // The text starts empty, and onMeasured asks for it once the marker is placed.
        showDrawingEditor(new LabelledPointMeasureView(context, "", null));
    }

    /**
     * Edit Measurements.
     **/
    @OnClick(R.id.editButton)
    void onEditMeasure(View button) {
        // Edit mode only toggles while measuring. Entering calls setAllEditMode on measuresView,
        // and leaving calls setAllNoMode.
        if (button.isEnabled() && isMeasuring) {
            deselectToolButtons();
            isEditMode = !isEditMode;
            isDeleteMode = false;
            if (isEditMode) {
                measuresView.setAllEditMode();
                editButton.setSelected(true);
                deleteButton.setSelected(false);
            } else {
                editButton.setSelected(false);
                measuresView.setAllNoMode();
            }
            // Any open editor is removed whether edit mode turns on or off.
            editViewLayout.removeAllViews();
        }
    }

    /**
     * Manage options for completing or on-hold the current scan session.
     **/
    @OnClick(R.id.finishButton)
    void onFinish() {

        // Confirm if user would like to end the scan session, save images, and clean up files.
        if (!examManager.isReadOnly() && examManager.getMediaItemCount() > 0) {
            // The draft is writable and has media, so the dialog offers discard (positive), save
            // (neutral) and keep as draft (negative).
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.finish_exam);

            // Add action buttons.
            builder.setMessage(R.string.select_an_option);
            builder.setPositiveButton(R.string.discard, (dialog, id) -> {
                dialog.dismiss();

                // Discard drops the draft before going home.
                examManager.discardDraft();
                if (getActivity() instanceof NavigationListener) {
                    ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                }
            });

            builder.setNeutralButton(R.string.save, (dialog, which) -> {
                final SharedPreferences sharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The storage location falls back to the internal-storage string when unset. Only
                // the private value picks the app's files directory; any other value picks the
                // ImagingApp/studies folder on external storage.
                String pref = Objects.requireNonNull(
                        sharedPrefs.getString(context.getString(R.string.preference_storage_location_name),
                                context.getString(R.string.app_internal_storage)));
                String storageDirectory;
                if (pref.equals(context.getString(R.string.preference_storage_location_private_value))) {
                    storageDirectory = context.getFilesDir().toString() + "/studies";
                } else {
                    storageDirectory = Environment.getExternalStorageDirectory().toString() + "/ImagingApp/studies";
                }

                // A non-cancellable progress dialog shows while saveStudy runs, and the save
                // callback dismisses it.
                final ProgressDialog saveProgress = new ProgressDialog(context,
                        R.style.ProgressDialog);
                saveProgress.setTitle(R.string.saving_exam_title);
                saveProgress.setMessage(context.getString(R.string.saving_exam_text));
                saveProgress.setCancelable(false);
                saveProgress.setIndeterminate(true);
                saveProgress.show();

                examManager.saveStudy(storageDirectory,
                        (result) -> {
                            saveProgress.dismiss();
                            // There are three outcomes. A null result and a negative insert id
                            // both count as failure, discard the draft and go home; a successful
                            // insert shows the toast and then checks the report preference.
                            if (result != null) {
                                if (fileViewModel.insert(result) > -1) {
                                    Toast.makeText(context, R.string.exam_saved, Toast.LENGTH_SHORT)
                                            .show();

                                    // Should a report be generated and opened?
                                    String reportType =
                                            Objects.requireNonNull(sharedPrefs.getString(
                                                    context.getString(
                                                            R.string.preference_report_generation_name),
                                                    context.getString(
                                                            R.string.preference_report_generation_no_report_value)));

                                    // Only the generate-report value creates a report, and an
                                    // unset preference falls back to the no-report value.
                                    if (reportType.equals(context.getString(
                                            R.string.preference_report_generation_generate_report_value))) {
                                        // Collects only the file paths of image items, so cine
                                        // loops are left out of the report.
                                        ArrayList<String> imagePaths = new ArrayList<>();
                                        for (int mediaIndex = 0; mediaIndex < examManager.getMediaItems().size(); mediaIndex++) {
                                            MediaItem m = examManager.getMediaItems().get(mediaIndex);
                                            if (m.getType().equals(MediaItem.MediaType.IMAGE)) {
                                                imagePaths.add(m.getPlayableUri().getPath());
                                            }
                                        }

                                        // The facility name falls back to an empty string.
                                        String hospital = sharedPrefs.getString(
                                                context.getString(R.string.preference_facility_name), "");

                                        // show a progress indicator using the main ui thread
                                        final ProgressDialog reportProgress = new ProgressDialog(context,
                                                R.style.ProgressDialog);
                                        reportProgress.setTitle(getString(R.string.exam_report_generation_title));
                                        reportProgress.setMessage(getString(R.string.exam_report_generation_message));
                                        reportProgress.setCancelable(false);
                                        reportProgress.setIndeterminate(true);
                                        reportProgress.show();

                                        // use background thread to generate report
                                        ReportGenerationTask reportTask = new ReportGenerationTask(
                                                result, currentPatient, hospital, imagePaths,
                                                getResources(), new ExamReportOpenCallback(
                                                this, reportProgress));

                                        // Runs on AsyncTask's default serial executor, unlike loop
                                        // saves. No discard or navigation happens in this branch;
                                        // ExamReportOpenCallback receives the outcome.
                                        reportTask.execute();
                                    } else {
                                        examManager.discardDraft();

                                        if (getActivity() instanceof NavigationListener) {
                                            ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                                        }
                                    }
                                } else {
                                    // failed to save exam
                                    Toast.makeText(context, R.string.exam_not_saved
                                            , Toast.LENGTH_LONG).show();

                                    examManager.discardDraft();
                                    if (getActivity() instanceof NavigationListener) {
                                        ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                                    }
                                }
                            } else {
                                // failed to save exam
                                Toast.makeText(context, R.string.exam_not_saved
                                        , Toast.LENGTH_LONG).show();

                                examManager.discardDraft();
                                if (getActivity() instanceof NavigationListener) {
                                    ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                                }
                            }
                        });
                // Closes the choice dialog right after saveStudy is called, while the progress
                // dialog stays until the save callback.
                dialog.dismiss();
            });

            // Keep as draft goes home without calling discardDraft, so the draft stays in
            // examManager.
            builder.setNegativeButton(R.string.keep_as_draft, (dialog, id) -> {
                dialog.dismiss();
                if (getActivity() instanceof NavigationListener) {
                    ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                }
            });

            // Back or a tap outside closes the dialog without any action.
            builder.setCancelable(true);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (examManager.isReadOnly()) {
            // A read-only draft always lands here, whatever its media count. Finishing reports
            // metrics and discards, and only this branch calls reportMetrics.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.finish_emergency_exam);

            // Add action buttons.
            builder.setMessage(R.string.finish_emergency_exam_message);
            builder.setPositiveButton(R.string.finish, (dialog, id) -> {
                dialog.dismiss();

                metricsRecorder.reportMetrics();
                examManager.discardDraft();
                if (getActivity() instanceof NavigationListener) {
                    ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                }
            });

            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // No measurements have been made
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Reached only for a writable draft with no media: finishing discards it, and cancel
            // keeps everything.
            builder.setTitle(R.string.finish_exam);

            // Add action buttons.
            builder.setMessage(R.string.finish_empty_exam_message);
            builder.setPositiveButton(R.string.finish, (dialog, id) -> {
                dialog.dismiss();
                examManager.discardDraft();
                if (getActivity() instanceof NavigationListener) {
                    ((NavigationListener) getActivity()).onNavigate(Screen.HOME, false, false);
                }
            });

            builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Slide out and collapse the thumbnail drawer.
     **/
    @OnClick(R.id.hideThumbnailsButton)
    void onHideThumbnails() {

        // Portrait slides the drawer down and landscape slides it right. The show button fades in
        // only after the slide ends, while the hide button fades out at once.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ViewAnimations.slideOutDown(thumbnailsContainer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewAnimations.fadeIn(showThumbnailsButton, null);
                }
            });
        } else {
            ViewAnimations.slideOutRight(thumbnailsContainer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewAnimations.fadeIn(showThumbnailsButton, null);
                }
            });
        }
        ViewAnimations.fadeOut(hideThumbnailsButton, null);
    }

    /**
     * Resets pinch to zoom.
     **/
    @OnClick(R.id.resetZoomButton)
    void onResetZoom() {
        // Only the scale and the button are reset; the pan offsets keep their values.
        zoomScale = 1f;
        cineLoopImage.setScale(1f);
        resetZoomButton.setVisibility(View.GONE);
    }

    /**
     * Save the selected range of the cine loop.
     **/
    @OnClick(R.id.saveLoopButton)
    void onSaveVideoButton(View button) {
        if (button.isEnabled()) {
            // The frame count is inclusive, so a range of 5..12 asks for 8 streams starting at
            // frame 5.
            ByteArrayOutputStream[] streams = cineLoopSource.getStreams(
                    rangeStartFrame, rangeEndFrame - rangeStartFrame + 1);
            // A random UUID names a new directory under cache/draft, so saves don't share a
            // directory. Frames are written as cine_image_0, cine_image_1 and so on, counting from
            // 0 whatever the start frame.
            UUID draftId = UUID.randomUUID();
            CineSaveTask pngCacheWriter = new CineSaveTask(streams,
                    context.getCacheDir() + "/draft/" + draftId.toString(), "cine_image_", new CineSaveTask.SaveCallback() {
                // The media item's URI points to the directory, not to a single frame.
                private Uri uri = Uri.parse("file://"
                        + context.getCacheDir() + "/draft/" + draftId.toString());

                @Override
                public void onSaved(Boolean result) {
                    // onSaved is called from onPostExecute, so the toasts and addMediaItem run on
                    // the main thread.
                    if (result) {
                        // Unlike onCapture, this stores currentProbe itself rather than a copy.
                        examManager.addMediaItem(new MediaItem(uri, currentProbe));
                        Toast.makeText(context, R.string.cine_saved,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.cine_not_saved,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Runs on the shared pool, so several loop saves can write at the same time, up to the
            // pool size.
            pngCacheWriter.executeOnExecutor(THREAD_POOL, NO_PARAMS);
        } else {
            Toast.makeText(context, R.string.button_disabled_mode, Toast.LENGTH_LONG).show();
        }
    }

    /** Back to liveview mode with imaging. **/
    @OnClick(R.id.scanButton)
    void onScan() {
        // Hands the selection reset to the UI thread: runOnUiThread runs it at once when already
        // on that thread and queues it otherwise. Both indexes go to -1 after the move.
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            examManager.commitSelection();
            examManager.moveToIndex(examManager.getSelectedIndex());
            examManager.pendingIndex = -1;
            examManager.selectedIndex = -1;
        });

        // Navigate to capture mode
        if (connectionManager.isProbeReady()) {
            if (getActivity() instanceof NavigationListener) {
                ((NavigationListener) getActivity()).onNavigate(Screen.CAPTURE, false, true);
            }
        } else {
            Toast.makeText(context, R.string.device_not_ready_or_disconnected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Slide in the thumbnail drawer.
     **/
    @OnClick(R.id.showThumbnailsButton)
    void onShowThumbnails() {
        // Refuses to open while measuring. Otherwise it mirrors onHideThumbnails, sliding the
        // drawer up in portrait or in from the right in landscape.
        if (!isMeasuring) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewAnimations.slideInUp(thumbnailsContainer,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewAnimations.fadeIn(hideThumbnailsButton,
                                        null);
                            }
                        });
            } else {
                ViewAnimations.slideInRight(thumbnailsContainer,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ViewAnimations.fadeIn(hideThumbnailsButton,
                                        null);
                            }
                        });
            }

            ViewAnimations.fadeOut(showThumbnailsButton, null);
        }
    }

    /**
     * Runs after onAttach and before onStart, so context is set here and onStart can rely on the
     * view models and the handler.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // obtain the view models shared with the activity
        patientViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()))
                .get(ScanListViewModel.class);

        // Scoped to the activity, so both view models are shared with the activity's other
        // fragments.
        fileViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()))
                .get(SessionViewModel.class);

        // The main-looper handler that both timers and the fling thread use to reach the views.
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to container.
        View rootView = inflater.inflate(R.layout.fragment_freeze_mode,
                container, false);
        // Binding must come before any use of the @BindView fields, and it also registers the
        // @OnClick and @OnLongClick handlers.
        ButterKnife.bind(this, rootView);

        scanFab.setScaleType(ImageView.ScaleType.CENTER);

        return rootView;
    }

    /**
     * Callback from cineLoopSource when a load started in onMediaItemChanged completes.
     */
    @Override
    public void onLoadFinished() {
        // View work goes through runOnUiThread, so this callback can arrive on any thread, but it
        // needs an attached activity.
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            currentProbe = cineLoopSource.getSource();
            updateProbeInfo();

            // The same probe display as updateProbeDisplay but without its null check, so this
            // path assumes the loaded source is non-null.
            Orientation orientation = currentProbe.getOrientation();
            showOrientationIndicator(orientation);

            ruleView.setDepth(currentProbe.getDepth());
            if (orientation == Orientation.TOP_LEFT || orientation == Orientation.TOP_RIGHT) {
                ruleView.setUpDown(true);
            } else {
                ruleView.setUpDown(false);
            }

            // The seek bars are rebuilt for the new loop's frame count.
            setupCineSeekBars();

            // return to the cine loop if a thumbnail was being reviewed
            if (thumbnailReviewBackArrow.getVisibility() == View.VISIBLE) {
                onBackFromThumbnailReview();
            }
        });

        Toast.makeText(context, context.getString(R.string.cine_loop_loaded),
                Toast.LENGTH_SHORT).show();

        // loadingDialog is created in onMediaItemChanged just before loadMedia, which passes
        // this fragment as listener.
        loadingDialog.dismiss();
    }

    /**
     * Step through frames after a fling, slowing down until stopped.
     **/
    private void startFlingPlayback(final float velocity) {
        // Flings are ignored while timer playback runs, and a running fling is replaced. Flings
        // are refused while a saved image is shown or while measuring.
        if (playbackTimer != null) {
            return;
        }

        if (playbackRunnable != null) {
            stopPlayback();
        }

        if (isReviewingImage) {
            return;
        }

        if (isMeasuring) {
            return;
        }

        // Shapes are cleared because the frame under them is about to change.
        clearMeasures();

        // run on non-ui thread
        playbackRunnable = new CancellableTask() {
            // speed starts as the normalised fling velocity, roughly -1..1.
            private float speed = velocity;
            private boolean forward = false;

            @Override
            public void run() {

                // A positive velocity, a fling toward the right, sets forward, and forward steps
                // currentFrame down; a negative velocity steps it up.
                if (speed > 0.0f) {
                    forward = true;
                }

                speed = Math.abs(speed);
                // Sets the starting rate: 33 frames per second at the maximum fling speed and 16.5
                // at half of it.
                float fps = speed * 33.0f;
                int iters = 0;

                while (!isCancelled()) {

                    // The first five steps keep the starting rate; from the sixth step on, each
                    // step cuts it by 10%, and the fling ends once it falls under 1 fps. At 16.5
                    // fps the 27th cut gives about 0.96, so 31 frames are shown. A starting rate
                    // under 1 still shows five frames, each followed by a delay of over a second.
                    if (++iters > 5) {
                        fps *= 0.90f;

                        if (fps < 1.0f) {
                            break;
                        }
                    }

                    // Delay in milliseconds between frames: 1000 / 16.5 gives 60 ms.
                    int delay = (int) (1000f / fps);

                    // Frames wrap within 1..size: stepping down from 1 jumps to the last frame,
                    // and stepping up past the last jumps to 1.
                    if (forward) {
                        currentFrame--;
                        if (currentFrame < 1) {
                            currentFrame = cineLoopSource.size();
                        }
                    } else {
                        currentFrame++;
                        if (currentFrame > cineLoopSource.size()) {
                            currentFrame = 1;
                        }
                    }

                    // show next image on ui thread
                    mainHandler.post(new Runnable() {
                        // Copies currentFrame when the runnable is created, because the worker
                        // keeps changing it before the main thread runs this.
                        private int frameIndex = currentFrame;

                        @Override
                        public void run() {
                            cineLoopImage.setImageBitmap(cineLoopSource.getBitmap(frameIndex));
                            // Moving the thumb fires the seek listener, which leaves the image
                            // alone while playbackRunnable is set.
                            cineSeekBar.setMinStartValue(frameIndex);
                            cineSeekBar.apply();
                        }
                    });

                    // wait before jumping to the next frame
                    try {
                        // An interrupt only logs, and the loop goes on to the next frame.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        Logger.logErrorMessage(TAG, "Fling playback "
                                + "failed to sleep");
                        e.printStackTrace();
                    }
                }
                // A fling that slowed to a stop is over: the play button and seek bar work again.
                mainHandler.post(() -> {
                    // Clears the field only if it still holds this task, so a newer fling started
                    // meanwhile keeps its entry.
                    if (playbackRunnable == this) {
                        playbackRunnable = null;
                    }
                });
            }
        };
        // Runs on a plain new thread, not on the shared pool.
        new Thread(playbackRunnable).start();
    }

    /**
     * Open the PDF report in an external viewer.
     */
    void openReport(final String reportPath) {
        File file = new File(reportPath);
        // A missing file only gives a toast, and no viewer is looked for.
        if (file.exists()) {
            // A content URI from the app's file provider: a plain file URI may not leave the app
            Uri reportUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", file);

            // open the report
            Intent viewerIntent = new Intent(Intent.ACTION_VIEW);
            // The content URI is typed as PDF, so only apps that handle PDF resolve it.
            viewerIntent.setDataAndType(reportUri, "application/pdf");
            PackageManager pm = requireActivity().getPackageManager();

            // resolveActivity returns null when no installed app handles the intent, and
            // startActivity would throw in that case.
            if (viewerIntent.resolveActivity(pm) == null) {
                Toast.makeText(requireContext(),
                        R.string.open_report_no_app_available, Toast.LENGTH_LONG).show();
                Logger.logErrorMessage(TAG, "No app available "
                        + "to open PDF files.");
            } else {
                // NEW_TASK starts the viewer in its own task, and the read grant lets the viewer
                // open the content URI.
                viewerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(viewerIntent);
            }
        } else {
            Toast.makeText(requireContext(),
                    R.string.report_file_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the editor that showMeasureEditor or showDrawingEditor set up, once a shape is
     * finished. A text marker is added only after non-empty text of at most 20 characters is
     * submitted; otherwise it is never shown.
     */
    @Override
    public void onMeasured(MeasureShape marker) {
        // prompt for labeled points
        if (marker instanceof TextMarkerShape) {
            // prompt for point text
            EditTextDialogFragment e = new EditTextDialogFragment();
            e.setTitleResId(R.string.insert_text);
            e.setAllowEmpty(false);
            e.setHintResId(R.string.text);
            e.setMaxLength(20);
            e.setOnTextSubmitListener(text -> {
                ((TextMarkerShape) marker).setText(text);
                // show on viewer after the text entry is closed
                measuresView.addView(marker);
            });
            e.show(Objects.requireNonNull(getFragmentManager()), null);
        } else {
            measuresView.addView(marker);
        }

        // Runs straight away, before any text is entered, clearing the tool selection, both modes
        // and the open editor.
        deselectToolButtons();
        resetMeasureModes();
    }

    /** Editor for drawing calibrated measurements. */
    private void showMeasureEditor(MagnifiedMeasureView marker) {
        // Only one editor exists at a time. It takes the layout's current size, so the layout
        // needs a non-zero size for the editor to cover it.
        editViewLayout.removeAllViews();
        marker.setBackgroundBitmap(snapshotBitmap);
        marker.setMeasureSubscriber(this);
        // currentProbe must be non-null here, as it is once a loop has loaded.
        marker.setMmPerPixel(currentProbe.getMmPerPixel());
        editViewLayout.addView(marker, editViewLayout.getWidth(), editViewLayout.getHeight());
    }

    /** Editor for drawing general graphic drawings. */
    private void showDrawingEditor(BaseMeasureView marker) {
        // Sets no background bitmap and no millimetre scale, so arrows and text are drawn without
        // calibration.
        editViewLayout.removeAllViews();
        marker.setMeasureSubscriber(this);
        editViewLayout.addView(marker, editViewLayout.getWidth(), editViewLayout.getHeight());
    }

    @Override
    public void onMediaItemChanged(MediaItem item) {
        // There are three states: an image item shows the saved image and locks the cine controls,
        // a cine item starts loading the loop, and null shows the empty screen.
        if (item != null) {

            if (item.getType() == MediaItem.MediaType.IMAGE) {
                ruleView.setVisibility(View.INVISIBLE);
                indicatorBottomLeft.setVisibility(View.INVISIBLE);
                indicatorBottomRight.setVisibility(View.INVISIBLE);
                indicatorTopLeft.setVisibility(View.INVISIBLE);
                indicatorTopRight.setVisibility(View.INVISIBLE);
                parametersLayout.setVisibility(View.INVISIBLE);
                cineRangeSeekBar.setVisibility(View.INVISIBLE);
                cineSeekBar.setVisibility(View.INVISIBLE);
                cinePlayButton.setVisibility(View.INVISIBLE);
                cineSeekBarEndText.setVisibility(View.INVISIBLE);
                cineSeekBarMiddleText.setVisibility(View.INVISIBLE);
                cineSeekBarStartText.setVisibility(View.INVISIBLE);
                measureButtonsLayout.setVisibility(View.GONE);
                editViewLayout.setVisibility(View.GONE);
                measuresView.setVisibility(View.GONE);
                measuresView.removeAllViews();
                noImageToShow.setVisibility(View.GONE);
                // Stops any fling and pauses timer playback before the image replaces the frame.
                pausePlayback();
                // Makes startFlingPlayback refuse flings until a cine item, the back arrow or the
                // empty state clears it.
                isReviewingImage = true;
                thumbnailReviewBackArrow.setVisibility(View.VISIBLE);
                // These stay disabled until onBackFromThumbnailReview or a cine item enables them
                // again.
                addButton.setEnabled(false);
                captureButton.setEnabled(false);
                deleteButton.setEnabled(false);
                editButton.setEnabled(false);
                saveLoopButton.setEnabled(false);

                // Glide loads the image asynchronously into the PhotoView with a cross-fade, and
                // the request follows this fragment's lifecycle.
                com.bumptech.glide.RequestBuilder<Drawable> thumbnailRequest
                        = com.bumptech.glide
                        .Glide.with(this)
                        .load(item.getPlayableUri());
                thumbnailRequest.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                thumbnailRequest.into(cineLoopImage);

            } else {
                // cine loop
                noImageToShow.setVisibility(View.GONE);
                // A new non-cancellable dialog is made for each load, and it stays until
                // onLoadFinished or onLoadEmpty dismisses it.
                loadingDialog = new ProgressDialog(context,
                        R.style.ProgressDialog);
                loadingDialog.setTitle(R.string.load_cine_loop_title);
                loadingDialog.setMessage(context.getString(R.string.load_cine_loop_text));
                loadingDialog.setCancelable(false);
                loadingDialog.setIndeterminate(true);
                loadingDialog.show();

                // Controls show while the load runs, and onLoadFinished rebuilds the seek bars
                // afterwards.
                cineLoopSource.startLoad(item, this);
                cineSeekBar.setVisibility(View.VISIBLE);
                cinePlayButton.setVisibility(View.VISIBLE);
                cineSeekBarEndText.setVisibility(View.VISIBLE);
                cineSeekBarMiddleText.setVisibility(View.VISIBLE);
                cineSeekBarStartText.setVisibility(View.VISIBLE);
                editViewLayout.setVisibility(View.GONE);
                measuresView.setVisibility(View.GONE);
                measuresView.removeAllViews();
                addButton.setEnabled(true);
                editButton.setEnabled(true);
                captureButton.setEnabled(true);
                deleteButton.setEnabled(true);
                saveLoopButton.setEnabled(true);
                isReviewingImage = false;
                // A cine item lets the back arrow restore the loop.
                restoreLiveView = true;
            }
        } else {
            // With no item, the empty message shows over the rule view and the probe parameters of
            // the current source, which must be non-null here. Only capture stays enabled.
            noImageToShow.setVisibility(View.VISIBLE);
            ruleView.setVisibility(View.VISIBLE);
            showOrientationIndicator(cineLoopSource.getSource().getOrientation());
            cineSeekBar.setVisibility(View.INVISIBLE);
            cinePlayButton.setVisibility(View.INVISIBLE);
            cineSeekBarEndText.setVisibility(View.INVISIBLE);
            cineSeekBarMiddleText.setVisibility(View.INVISIBLE);
            cineSeekBarStartText.setVisibility(View.INVISIBLE);
            parametersLayout.setVisibility(View.VISIBLE);
            thumbnailReviewBackArrow.setVisibility(View.INVISIBLE);
            addButton.setEnabled(false);
            editButton.setEnabled(false);
            captureButton.setEnabled(true);
            deleteButton.setEnabled(false);
            saveLoopButton.setEnabled(false);
            cineLoopImage.setImageBitmap(null);
            isReviewingImage = false;
        }
    }

    @Override
    public void onLoadEmpty() {
        // An empty load only closes the loading dialog, and the screen keeps the state set in
        // onMediaItemChanged.
        loadingDialog.dismiss();
    }

    @Override
    public void onMediaItemsChanged(List<MediaItem> thumbnailItems) {
    }

    @Override
    public void onIndexChanged(int status) {
        // Each status code has its own effect. -2 shows the empty state and blocks a later
        // restore, -1 returns to the loop and allows restores, and -3 only blocks restores; other
        // values change nothing. For -1 the return runs before restoreLiveView is set, so the
        // earlier value picks its branch.
        if (status == -2) {
            showNoImageState();
            restoreLiveView = false;
        } else if (status == -1) {
            onBackFromThumbnailReview();
            restoreLiveView = true;
        } else if (status == -3) {
            restoreLiveView = false;
        }
    }

    @Override
    public void onIndexSet(int index) {
    }

    @Override
    public void onButtonReleased() {
        // A button release takes the same path as the scan button.
        onScan();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the parent activity has
        // implemented the callback interface. If not, it throws an exception.
        try {
            // The activity must implement ToolbarHost. The cast fails before context is set, so
            // context stays unset on failure.
            eventCallbacks = (ToolbarHost) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement eventFragmentCallbacks");
        }
    }

    /** Highlight the corner indicator. */
    private void showOrientationIndicator(Orientation orientation) {
        // All four markers are hidden first so that at most one shows. An orientation outside the
        // four cases leaves none visible.
        indicatorTopRight.setVisibility(View.GONE);
        indicatorTopLeft.setVisibility(View.GONE);
        indicatorBottomRight.setVisibility(View.GONE);
        indicatorBottomLeft.setVisibility(View.GONE);

        switch (orientation) {
            case TOP_LEFT:
                indicatorTopLeft.setVisibility(View.VISIBLE);
                break;
            case TOP_RIGHT:
                indicatorTopRight.setVisibility(View.VISIBLE);
                break;
            case BOTTOM_LEFT:
                indicatorBottomLeft.setVisibility(View.VISIBLE);
                break;
            case BOTTOM_RIGHT:
                indicatorBottomRight.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onStatusChanged(DeviceListener.DeviceStatus status) {
        // Only DISCONNECTED and READY are handled, and other statuses leave the dialog as it is.
        switch (status) {
            case DISCONNECTED:
                dismissScanDialog();
                break;
            case READY:
                showScanReadyDialog();
                break;
        }
    }

    /** Create report in a background thread to prevent blocking actions. **/
    static class ReportGenerationTask extends AsyncTask<Void, Void, Boolean> {
        /** Manage completion. **/
        interface ReportCallback {
            /**
             * Receives whether the report file exists and its path, on the main thread.
             */
            void onExportFinished(Boolean result, String reportPath);
        }
        private final ReportCallback callback;

        /**
         * As a static class the task holds no implicit fragment reference; it reaches back only
         * through Resources and the callback.
         */
        private ScanRecord scanRecord;
        private FileRecord fileRecord;
        private String facilityName;
        private String reportPath;
        private ArrayList<String> imagePaths;
        private Resources resources;

        ReportGenerationTask(FileRecord fileRecord, ScanRecord
                scanRecord, String facilityName, ArrayList<String> imagePaths,
                             Resources resources, ReportCallback callback) {

            this.fileRecord = fileRecord;
            this.scanRecord = scanRecord;
            this.facilityName = facilityName;
            this.imagePaths = imagePaths;
            this.resources = resources;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on AsyncTask's worker thread. Success means a file exists at the returned path,
            // not merely that generation returned.
            reportPath = ReportPdf.generateReport(fileRecord,
                scanRecord, facilityName, imagePaths, resources);

            return new File(reportPath).exists();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask runs this on the main thread and makes reportPath, written in
            // doInBackground, visible here.
            callback.onExportFinished(result, reportPath);
        }
    }

    /** Write the frames of a cine loop to a directory as numbered files.
     */
    private static class CineSaveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Files are written into outputDir, one per stream, each named namePrefix followed by the
         * stream's index.
         */
        private String outputDir;
        private String namePrefix;
        private ByteArrayOutputStream[] streams;
        private final SaveCallback callback;

        /** Manage completion. **/
        interface SaveCallback {
            void onSaved(Boolean result);
        }

        CineSaveTask(ByteArrayOutputStream[] streams, String outputDir,
                     String namePrefix, SaveCallback callback) {
            this.outputDir = outputDir;
            this.namePrefix = namePrefix;
            this.streams = streams;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            // Every stream is tried even after a failure, because &= doesn't short-circuit. The
            // result is true only if all writes succeed, and true for an empty array.
            for (int i = 0; i < streams.length; i++) {
                result &= FileUtil.writeStream(streams[i], outputDir, namePrefix + i);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Delivers the combined result on the main thread.
            callback.onSaved(result);
        }
    }
}
