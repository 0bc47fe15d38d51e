/*
 * Drives the live scanning screen: it shows each frame the probe controller delivers, feeds those
 * frames into a FrameCache, and lets the user change depth, frequency and high voltage and switch
 * between two panel pages. Settings flow one way. Releasing a seekbar writes an index into
 * ParameterManager, and each onParameterChanged callback goes through applyParamChange, which
 * refreshes labels, ruler and status texts on the main thread and rebuilds the ScanConfig attached
 * to the cache through pushCaptureSettings. Controller and parameter listeners are registered in
 * onStart only when the probe is ready, and are removed in onStop or on a DISCONNECTED status. The
 * main-thread Handler made in onActivityCreated is shared by every callback path, so it has to
 * exist before onStart registers them. The freeze screen is reached through onImageComplete,
 * either from onButtonReleased or from the connection-lost dialog's end button.
 */
package com.brilator.app.ui.fragments;

import androidx.viewpager.widget.ViewPager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import app.capture.FrameCache;
import app.capture.ImageController;
import app.capture.ImageListener;
import app.capture.MetricsRecorder;
import app.capture.ParameterListener;
import app.capture.ParameterManager;
import app.capture.ResultListener;
import app.capture.StatusListener;

import app.device.DeviceListener;
import app.device.DeviceState;
import app.device.ScanConfig;

import app.navigation.Orientation;
import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.ui.adapters.TabPagerAdapter;
import com.brilator.app.ui.panel.SlidingPanel;
import com.brilator.app.ui.views.measures.RuleView;
import com.brilator.app.ui.views.text.PrefixTextView;
import com.brilator.app.ui.views.viewpager.SwipePagingControl;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureModeFragment extends Fragment implements ParameterListener, ImageListener, ResultListener, StatusListener {
    @BindView(R.id.btn_hq)
    Button buttonFrameAvg;
    @BindView(R.id.ruleView)
    RuleView ruleView;
    @BindView(R.id.capturePanelViewPager)
    ViewPager capturePanelViewPager;
    @BindView(R.id.indicatorTopLeft)
    CircleImageView indicatorTopLeft;
    @BindView(R.id.indicatorTopRight)
    CircleImageView indicatorTopRight;
    @BindView(R.id.indicatorBottomLeft)
    CircleImageView indicatorBottomLeft;
    @BindView(R.id.indicatorBottomRight)
    CircleImageView indicatorBottomRight;
    @BindView(R.id.captureButton)
    FloatingActionButton captureButton;
    @BindView(R.id.freezeButton)
    FloatingActionButton playPauseButton;
    @BindView(R.id.probeNameTextView)
    PrefixTextView probeNameTextView;
    @BindView(R.id.probeFrequencyTextView)
    PrefixTextView probeFrequencyTextView;
    @BindView(R.id.focusTextView)
    PrefixTextView focusTextView;
    @BindView(R.id.probeDepthTextView)
    PrefixTextView probeDepthTextView;
    @BindView(R.id.probeFpsTextView)
    PrefixTextView probeFpsTextView;
    @BindView(R.id.captureImageView)
    ImageView ecographyImageView;
    @BindView(R.id.slidingToolbar)
    SlidingPanel slidingToolbar;
    @BindView(R.id.statsTextView)
    TextView statsTextView;
    @BindView(R.id.freqButton)
    ImageButton freqButton;
    @BindView(R.id.tgcButtonToolbar)
    ImageButton tgcToolbarButton;
    @BindView(R.id.advancedFeaturesButton)
    ImageButton advancedFeaturesButton;
    @BindView(R.id.depthButton)
    ImageButton depthButton;
    @BindView(R.id.highVoltageButton)
    ImageButton highVoltageButton;
    @BindView(R.id.depthSeekBar)
    AppCompatSeekBar depthSeekBar;
    @BindView(R.id.freqSeekBar)
    AppCompatSeekBar freqSeekBar;
    @BindView(R.id.highVoltageSeekbar)
    AppCompatSeekBar highVoltageSeekBar;
    @BindView(R.id.highVoltageLabel)
    TextView highVoltageLabel;
    @BindView(R.id.freqLabel)
    TextView freqLabel;
    @BindView(R.id.depthLabel)
    TextView depthLabel;
    //frame counter
    MetricsRecorder frameCounter;
    ImageController probeController;
    ParameterManager scanSettings;
    FrameCache frameSink;
    private ToolbarHost eventCallbacks;
    private DeviceState probeSettings;
    private Handler mainHandler;
    private Context context;
    /**
     * Stays null until setIndicatorPosition runs, and pushCaptureSettings copies it into
     * ScanConfig. This is why onStart calls syncFlipState before pushCaptureSettings.
     */
    private Orientation indicatorPosition = null;
    /**
     * Filled in setupSeekBars, in parallel with labelList, so that hideSeekBars can hide every
     * seekbar and label in one pass.
     */
    private List<AppCompatSeekBar> seekBarList = new ArrayList<>();
    private List<TextView> labelList = new ArrayList<>();

    /**
     * Called before DEPTH is committed, so it compares the new depth against the focus value still
     * in force. It counts the leading focus depths below newDepth and stops at the first one that
     * is not, which assumes getFocusValues() is in ascending order. Example: focus depths {20, 40,
     * 60}, current focus 60, newDepth 50. The early return does not fire, i ends at 2, and focus
     * index 1 (depth 40) is set. If the current focus were 40, the method would return and change
     * nothing.
     */
    private void syncFocusWithDepth(int newDepth) {
        int[] focusDepths = probeSettings.getFocusValues();
        if (newDepth > scanSettings.getParameterValue(ParameterType.FOCUS).getValue())
            return;

        int i = 0;
        for (int focusDepth : focusDepths) {
            if (newDepth > focusDepth) {
                i++;
            } else
                break;
        }

        // the deepest focus depth still inside the image, or the shallowest when none is
        int newFocusIndex = Math.max(i - 1, 0);
        scanSettings.setParameter(ParameterType.FOCUS, newFocusIndex);
    }

    /**
     * Posted to the main looper because the caller, onImageReceived, posts its own view updates
     * the same way. A value of 25 shows as "25Hz".
     */
    private void setFpsLabel(int fps) {
        mainHandler.post(() -> probeFpsTextView.setPrefixedText(fps + "Hz"));
    }

    /**
     * Only views that are currently visible are touched. This is called before showing one
     * seekbar, so at most one seekbar-and-label pair is visible at a time.
     */
    private void hideSeekBars() {
        for (SeekBar seekBar : seekBarList) {
            if (seekBar.getVisibility() == View.VISIBLE) {
                seekBar.setVisibility(View.GONE);
            }
        }
        for (TextView textView : labelList) {
            if (textView.getVisibility() == View.VISIBLE) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when the sliding drawer opens. It closes any seekbar, then marks the toolbar button
     * that matches the current page: page 0 is the TGC panel and page 1 is the advanced panel, in
     * the order set up in onViewCreated.
     */
    private void showSelectedPanel() {
        hideSeekBars();
        clearPanelSelection();
        if (capturePanelViewPager.getCurrentItem() == 0) {
            tgcToolbarButton.setSelected(true);
        } else {
            advancedFeaturesButton.setSelected(true);
        }
    }

    /**
     * Set correct source info and reset used source
     */
    private void pushCaptureSettings() {
        // The cache is reset before the new ScanConfig is attached. Every parameter change that
        // ScanConfig carries calls this method, so each such change also resets the cache.
        frameSink.reset();
        ScanConfig sourceInfo = new ScanConfig();
        sourceInfo.setProbeName(scanSettings.getProbeName());
        // requireNonNull throws a NullPointerException if the controller has no probe at this
        // moment.
        sourceInfo.setMmPerPixel(Objects.requireNonNull(probeController.getProbe()).getMmPerPixel());
        sourceInfo.setDepth(scanSettings.getParameterValue(ParameterType.DEPTH).getValue());
        // The stored depth is divided by 10 to give centimetres, so 45 becomes "4.5cm".
        sourceInfo.setDepthString(scanSettings.getParameterValue(ParameterType.DEPTH).getValue() / 10f + "cm");
        sourceInfo.setOrientation(indicatorPosition);
        sourceInfo.setFrequency(scanSettings.getParameterValue(ParameterType.FREQUENCY).toString());
        sourceInfo.setFocus(scanSettings.getParameterValue(ParameterType.FOCUS).toString());
        // Takes the most recent fps from the frame counter, so the stored rate is whatever was
        // measured last, not a value fixed for these settings.
        sourceInfo.setFrameRate(frameCounter.getLastFps() + "Hz");
        frameSink.setSource(sourceInfo);
    }

    private void setupViews() {

    }

    /**
     * Copies depth, focus and the vertical flip (value 1 means flipped) into the ruler. It does
     * this directly, because no parameter callback has arrived yet when onStart runs.
     */
    private void initRuler() {
        //initialize ruler values
        ruleView.setDepth(scanSettings.getParameterValue(ParameterType.DEPTH).getValue());
        ruleView.setFocus(scanSettings.getParameterValue(ParameterType.FOCUS).getValue());
        if (scanSettings.getParameterValue(ParameterType.FLIP_VERTICAL).getValue() == 1)
            ruleView.setUpDown(true);
        else
            ruleView.setUpDown(false);

        //if required, sync the settings once via a delayed timer task
        if (scanSettings.isApplying()) {
            // The first run comes after 300 ms. The 100 ms period never repeats, because the task
            // cancels its own timer at the end of that first run. The body runs on the Timer's
            // thread, not the main thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    scanSettings.refreshValues();
                    pushCaptureSettings();
                    timer.cancel();
                }
            }, 300L, 100L);
        }
    }

    /**
     * Seekbar progress is an index into getDepthValues(). The label follows the finger while
     * dragging, but the parameter is committed only on release, so dragging does not send a stream
     * of depth changes.
     */
    private void initDepthSeekBar() {
        // Max is length - 1, so progress is always a valid index into getDepthValues().
        depthSeekBar.setMax(probeSettings.getDepthValues().length - 1);
        int progress = scanSettings.getParameterValue(ParameterType.DEPTH).getIndex();
        depthSeekBar.setProgress(progress);
        depthLabel.setText(scanSettings.getParameterValue(ParameterType.DEPTH).toString());
        //set OnSeekBarChangeListener for depth seekbar
        depthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from applyParamChange arrive with fromUser false.
                // Returning here keeps that path's own label text from being overwritten by this
                // formatter.
                if (!fromUser) return;
                int depth = probeSettings.getDepthValues()[seekBar.getProgress()];
                // Same units as pushCaptureSettings: a depth of 60 shows as "6.0cm".
                depthLabel.setText(String.format(Locale.US, "%.1fcm", depth / 10f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Focus is adjusted first, while FOCUS still holds its old value, and only then is
                // the new depth index written.
                int newDepth = probeSettings.getDepthValues()[seekBar.getProgress()];
                syncFocusWithDepth(newDepth);
                scanSettings.setParameter(ParameterType.DEPTH, seekBar.getProgress());
            }
        });
    }

    /**
     * Same index scheme as depth: progress indexes getFrequencyValues(), and the value is written
     * only when the touch ends.
     */
    private void initFrequencySeekBar() {
        freqSeekBar.setMax(probeSettings.getFrequencyValues().length - 1);
        int progress = scanSettings.getParameterValue(ParameterType.FREQUENCY).getIndex();
        freqSeekBar.setProgress(progress);
        freqLabel.setText(scanSettings.getParameterValue(ParameterType.FREQUENCY).toString());
        //set OnSeekBarChangeListener for frequency seekbar
        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                int frequency = probeSettings.getFrequencyValues()[seekBar.getProgress()];
                // Frequencies are held in hertz, so 3500000 shows as "3.5MHz".
                freqLabel.setText(String.format(Locale.US, "%.1fMHz", frequency / 1000000f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scanSettings.setParameter(ParameterType.FREQUENCY, seekBar.getProgress());
            }
        });
    }

    /**
     * The label shows the raw integer from getHighVoltageValues() with no unit or scaling.
     */
    private void initHighVoltageSeekBar() {
        // Max is length - 1, so progress always indexes getHighVoltageValues().
        highVoltageSeekBar.setMax(probeSettings.getHighVoltageValues().length - 1);
        int progress = scanSettings.getParameterValue(ParameterType.HIGH_VOLTAGE).getIndex();
        highVoltageSeekBar.setProgress(progress);
        highVoltageLabel.setText(scanSettings.getParameterValue(ParameterType.HIGH_VOLTAGE).toString());
        //set OnSeekBarChangeListener for high voltage seekbar
        highVoltageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                int highVoltage = probeSettings.getHighVoltageValues()[seekBar.getProgress()];
                highVoltageLabel.setText(String.format(Locale.US, "%d", highVoltage));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scanSettings.setParameter(ParameterType.HIGH_VOLTAGE, seekBar.getProgress());
            }
        });
    }

    /**
     * Both flags come from ParameterManager, where a value of 1 means flipped. Calling this also
     * sets indicatorPosition as a side effect.
     */
    private void syncFlipState() {
        boolean isFlippedUpDown = scanSettings.getParameterValue(ParameterType.FLIP_VERTICAL).getValue() == 1;
        setIndicatorPosition(scanSettings.getParameterValue(ParameterType.FLIP_HORIZONTAL).getValue() == 1, isFlippedUpDown);
    }

    /**
     * The lists are filled first and the bars are tinted next, then each bar takes its maximum,
     * progress and listener. All three init methods read probeSettings, so probeSettings must be
     * set beforehand.
     */
    private void setupSeekBars() {
        seekBarList.add(freqSeekBar);
        seekBarList.add(highVoltageSeekBar);
        seekBarList.add(depthSeekBar);

        labelList.add(freqLabel);
        labelList.add(highVoltageLabel);
        labelList.add(depthLabel);

        for (AppCompatSeekBar seekBar : seekBarList) {
            // SRC_IN with white recolours the whole progress drawable, keeping only its alpha.
            seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        initHighVoltageSeekBar();
        initDepthSeekBar();
        initFrequencySeekBar();
    }

    /**
     * Finds a connection-lost dialog already shown under the tag "DFK" and gives it new button
     * actions. Those actions capture this fragment instance, so they then act on this instance.
     */
    private void restoreDialogCallbacks() {
        Fragment fragment = Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("DFK");
        if (fragment != null) {
            CustomBottomDialogFragment bottomDialogFragment = (CustomBottomDialogFragment) fragment;
            bottomDialogFragment.setStartButton(R.string.close_app, view -> Objects.requireNonNull(getActivity()).finishAffinity());
            bottomDialogFragment.setEndButton(R.string.go_freeze, view -> onImageComplete());
        }
    }

    /**
     * The tag check stops a second dialog from stacking up if DISCONNECTED is reported again. The
     * dialog is not cancelable, so the user must pick one of the two buttons.
     */
    private void showConnectionLostDialog() {
        if (Objects.requireNonNull(getActivity()).getSupportFragmentManager().findFragmentByTag("DFK") == null) {
            CustomBottomDialogFragment bottomDialogFragment = new CustomBottomDialogFragment();
            bottomDialogFragment.setCancelable(false);
            bottomDialogFragment.setBackgroundColor(context.getResources().getColor(R.color.errorColor, null));
            bottomDialogFragment.setHeadingResId(R.string.device_connection_lost);
            bottomDialogFragment.setStartButton(R.string.close_app, view -> Objects.requireNonNull(getActivity()).finishAffinity());
            bottomDialogFragment.setEndButton(R.string.go_freeze, view -> onImageComplete());
            bottomDialogFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "DFK");
        }
    }

    /**
     * Deselects all five toolbar buttons. Each handler calls this first and then selects at most
     * one button, so only one is ever shown as selected.
     */
    private void clearPanelSelection() {
        tgcToolbarButton.setSelected(false);
        advancedFeaturesButton.setSelected(false);
        depthButton.setSelected(false);
        freqButton.setSelected(false);
        highVoltageButton.setSelected(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onResume does not call into the callbacks once this point is reached.
        eventCallbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (eventCallbacks != null) {
            eventCallbacks.setTitle(R.string.capture_mode);
            eventCallbacks.hideToolbar();
        }
    }

    /**
     * probeSettings is fetched before setupSeekBars because the seekbar ranges come from its value
     * arrays.
     */
    @Override
    public void onStart() {
        super.onStart();
        probeSettings = scanSettings.getProbeSettings();
        setupViews();
        setupSeekBars();
        restoreDialogCallbacks();
        // When the probe is not ready, no listeners are registered and the ruler, flip indicator
        // and ScanConfig are left untouched until a later onStart.
        if (probeController.isProbeReady()) {
            probeController.setStateListener(this);
            probeController.setImageListener(this);
            probeController.setReadyListener(this);
            scanSettings.addListener(this);
            initRuler();
            syncFlipState();
            pushCaptureSettings();
        }
    }

    @Override
    public void onStop() {
        // Listeners are removed before super.onStop(), so no probe callback reaches this fragment after
        // this point.
        probeController.clearStateListener();
        probeController.clearReadyListener();
        probeController.clearImageListener();
        scanSettings.removeListener(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //inject dependencies
        MyApplication.getComponent().inject(this);
    }

    /**
     * Works as a toggle for page 1. With the drawer open on page 1, the drawer closes and no
     * button stays selected. With it open on page 0, it switches pages. With it closed, it opens
     * the drawer on page 1.
     */
    @OnClick(R.id.advancedFeaturesButton)
    void onAdvancedFeatures() {
        clearPanelSelection();
        if (slidingToolbar.isOpened()) {
            if (capturePanelViewPager.getCurrentItem() == 1) {
                slidingToolbar.close();
            } else {
                advancedFeaturesButton.setSelected(true);
                capturePanelViewPager.setCurrentItem(1, true);
            }
        } else {
            advancedFeaturesButton.setSelected(true);
            slidingToolbar.open();
            capturePanelViewPager.setCurrentItem(1, true);
        }
    }

    /**
     * Shows the button's content description as a toast. Returning true marks the long press as
     * consumed.
     */
    @OnLongClick({R.id.freezeButton, R.id.tgcButtonToolbar, R.id.advancedFeaturesButton,
            R.id.freqButton, R.id.depthButton, R.id.highVoltageButton
    })
    boolean onButtonLongClick(ImageButton button) {
        Toast.makeText(context, button.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Does anything only when the host activity implements NavigationListener.
     */
    @OnClick(R.id.captureButton)
    void onCapture() {
        if (getActivity() instanceof NavigationListener) {
            probeController.simulateButtonRelease();
        }
    }

    /**
     * Mirrors onAdvancedFeatures for page 0, the TGC panel.
     */
    @OnClick(R.id.tgcButtonToolbar)
    void onChangeTGC() {
        clearPanelSelection();
        if (slidingToolbar.isOpened()) {
            if (capturePanelViewPager.getCurrentItem() == 0) {
                slidingToolbar.close();
            } else {
                tgcToolbarButton.setSelected(true);
                capturePanelViewPager.setCurrentItem(0, true);
            }
        } else {
            tgcToolbarButton.setSelected(true);
            slidingToolbar.open();
            capturePanelViewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Closes the sliding panel first, so a seekbar and the panel are never open together. A second
     * tap hides the depth seekbar and label, and leaves the button deselected because of the clear
     * above.
     */
    @OnClick(R.id.depthButton)
    void onDepthClick() {
        clearPanelSelection();
        if (slidingToolbar.isOpened()) {
            slidingToolbar.close();
        }

        if (depthSeekBar.getVisibility() == View.VISIBLE) {
            depthSeekBar.setVisibility(View.GONE);
            depthLabel.setVisibility(View.GONE);
        } else {
            hideSeekBars();
            depthSeekBar.setVisibility(View.VISIBLE);
            depthLabel.setVisibility(View.VISIBLE);
            depthButton.setSelected(true);
        }
    }

    @OnClick(R.id.freqButton)
    void onFreqClick() {
        clearPanelSelection();
        if (slidingToolbar.isOpened()) {
            slidingToolbar.close();
        }

        if (freqSeekBar.getVisibility() == View.VISIBLE) {
            freqSeekBar.setVisibility(View.GONE);
            freqLabel.setVisibility(View.GONE);
        } else {
            hideSeekBars();
            freqSeekBar.setVisibility(View.VISIBLE);
            freqLabel.setVisibility(View.VISIBLE);
            freqButton.setSelected(true);
        }
    }

    @OnClick(R.id.highVoltageButton)
    void onHighVoltage() {
        clearPanelSelection();
        if (slidingToolbar.isOpened()) {
            slidingToolbar.close();
        }

        if (highVoltageSeekBar.getVisibility() == View.VISIBLE) {
            highVoltageSeekBar.setVisibility(View.GONE);
            highVoltageLabel.setVisibility(View.GONE);
        } else {
            hideSeekBars();
            highVoltageSeekBar.setVisibility(View.VISIBLE);
            highVoltageLabel.setVisibility(View.VISIBLE);
            highVoltageButton.setSelected(true);
        }
    }

    /**
     * Uses the same NavigationListener guard as onCapture before asking the controller to notify
     * its image listener.
     */
    @OnClick(R.id.freezeButton)
    void onPlayPause() {
        if (getActivity() instanceof NavigationListener) {
            probeController.notifyImageListener();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Handler is bound to the context's main looper and is used by setFpsLabel,
        // onImageReceived and applyParamChange.
        slidingToolbar.setOnDrawerOpenListener(() -> showSelectedPanel());
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Runs all of its work on the main looper. Each case refreshes only the views tied to that
     * parameter and then rebuilds ScanConfig where that parameter is part of it.
     */
    private void applyParamChange(ParameterType type) {
        mainHandler.post(() -> {
            switch (type) {
                case PROBE_NAME:
                    probeNameTextView.setPrefixedText(scanSettings.getProbeName());
                    pushCaptureSettings();
                    break;
                case FREQUENCY:
                    freqSeekBar.setProgress(scanSettings.getParameterValue(ParameterType.FREQUENCY).getIndex());
                    freqLabel.setText(scanSettings.getParameterValue(ParameterType.FREQUENCY).toString());
                    probeFrequencyTextView.setPrefixedText(scanSettings.getParameterValue(ParameterType.FREQUENCY).toString());
                    pushCaptureSettings();
                    break;
                case HIGH_VOLTAGE:
                    highVoltageSeekBar.setProgress(scanSettings.getParameterValue(ParameterType.HIGH_VOLTAGE).getIndex());
                    highVoltageLabel.setText(scanSettings.getParameterValue(ParameterType.HIGH_VOLTAGE).toString());
                    // No pushCaptureSettings call here, because ScanConfig has no high-voltage
                    // field.
                    break;
                case DEPTH:
                    depthSeekBar.setProgress(scanSettings.getParameterValue(ParameterType.DEPTH).getIndex());
                    depthLabel.setText(scanSettings.getParameterValue(ParameterType.DEPTH).toString());
                    probeDepthTextView.setPrefixedText(scanSettings.getParameterValue(ParameterType.DEPTH).toString());
                    ruleView.setDepth(scanSettings.getParameterValue(ParameterType.DEPTH).getValue());
                    pushCaptureSettings();
                    break;
                case FOCUS:
                    focusTextView.setPrefixedText(scanSettings.getParameterValue(ParameterType.FOCUS).toString());
                    ruleView.setFocus(scanSettings.getParameterValue(ParameterType.FOCUS).getValue());
                case FLIP_VERTICAL:
                    boolean isFlippedUpDown = scanSettings.getParameterValue(ParameterType.FLIP_VERTICAL).getValue() == 1;
                    setIndicatorPosition(scanSettings.getParameterValue(ParameterType.FLIP_HORIZONTAL).getValue() == 1, isFlippedUpDown);
                    ruleView.setUpDown(isFlippedUpDown);
                    pushCaptureSettings();
                    break;
                case FLIP_HORIZONTAL:
                    isFlippedUpDown = scanSettings.getParameterValue(ParameterType.FLIP_VERTICAL).getValue() == 1;
                    setIndicatorPosition(scanSettings.getParameterValue(ParameterType.FLIP_HORIZONTAL).getValue() == 1, isFlippedUpDown);
                    pushCaptureSettings();
                    break;
                // Refreshes only the four status texts and ScanConfig. The seekbars, the ruler and
                // the indicator are not updated in this case.
                case ALL:
                    focusTextView.setPrefixedText(scanSettings.getParameterValue(ParameterType.FOCUS).toString());
                    probeFrequencyTextView.setPrefixedText(scanSettings.getParameterValue(ParameterType.FREQUENCY).toString());
                    probeDepthTextView.setPrefixedText(scanSettings.getParameterValue(ParameterType.DEPTH).toString());
                    probeNameTextView.setPrefixedText(scanSettings.getProbeName());
                    pushCaptureSettings();
                    break;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = Objects.requireNonNull(inflater).inflate(R.layout.fragment_capture_mode, container, false);
        // Fills every @BindView field from the new view tree. Any access to those fields has to
        // come after this call.
        ButterKnife.bind(this, root);
        playPauseButton.setScaleType(ImageView.ScaleType.CENTER);

        return root;
    }

    private void showEcography(Bitmap image) {
        ecographyImageView.setImageBitmap(image);
    }

    @Override
    public void onImageComplete() {
        if (getActivity() instanceof NavigationListener) {
            ((NavigationListener) getActivity()).onNavigate(Screen.FREEZE, false, false);
        }
    }

    /**
     * Sets up the pages of the capture panel
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Make sure, the slide gesture does not work for this ViewPager
        if (capturePanelViewPager instanceof SwipePagingControl) {
            ((SwipePagingControl) capturePanelViewPager).setSwipePaging(false);
        }
        // Page order matters: index 0 is the TGC panel and index 1 is the advanced panel, as the
        // toolbar handlers and showSelectedPanel assume.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new TgcAndPresetsPanelFragment(), "TGCs and Preset");
        adapter.addFragment(new AdvancedPanelFragment(), "Advanced Features");

        capturePanelViewPager.setAdapter(adapter);
        capturePanelViewPager.setCurrentItem(0);
    }

    /**
     * Sets up indicator positioning
     *
     * @param isFlippedLeftRight true or false
     * @param isFlippedUpDown    true or false
     */
    private void setIndicatorPosition(boolean isFlippedLeftRight, boolean isFlippedUpDown) {
        indicatorTopRight.setVisibility(View.GONE);
        indicatorTopLeft.setVisibility(View.GONE);
        indicatorBottomRight.setVisibility(View.GONE);
        indicatorBottomLeft.setVisibility(View.GONE);

        if (isFlippedLeftRight && isFlippedUpDown) {
            indicatorPosition = Orientation.TOP_LEFT;
            indicatorTopLeft.setVisibility(View.VISIBLE);
        } else if (isFlippedLeftRight && !isFlippedUpDown) {
            indicatorPosition = Orientation.BOTTOM_LEFT;
            indicatorBottomLeft.setVisibility(View.VISIBLE);
        } else if (isFlippedUpDown) {
            indicatorPosition = Orientation.TOP_RIGHT;
            indicatorTopRight.setVisibility(View.VISIBLE);
        } else {
            indicatorPosition = Orientation.BOTTOM_RIGHT;
            indicatorBottomRight.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ToolbarHost. Otherwise attaching fails with a
            // ClassCastException naming the context.
            eventCallbacks = (ToolbarHost) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
        }
    }

    /**
     * The view update is posted to the main thread, while frameSink.add runs on the calling
     * thread. The fps label refreshes with every frame.
     */
    @Override
    public void onImageReceived(Bitmap image) {
        mainHandler.post(() -> showEcography(image));
        frameSink.add(image);
        setFpsLabel(frameCounter.getLastFps());
    }

    @Override
    public void onParameterChanged(ParameterType type) {
        applyParamChange(type);
    }

    /**
     * Goes straight to onImageComplete, which navigates to the freeze screen only when the host
     * implements NavigationListener.
     */
    @Override
    public void onButtonReleased() {
        onImageComplete();
    }

    @Override
    public void onStatusChanged(DeviceListener.DeviceStatus status) {
        switch (status) {
            // Detaches the same listeners as onStop so that no further frames or parameter updates
            // arrive, then offers to close the app or go to freeze. Other statuses are ignored.
            case DISCONNECTED:
                probeController.clearStateListener();
                probeController.clearReadyListener();
                probeController.clearImageListener();
                scanSettings.removeListener(this);
                showConnectionLostDialog();
                break;
            default:
                break;
        }
    }
}
