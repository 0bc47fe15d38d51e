/*
 * Binds focus, steering, doubler, shot-noise-filter and flip controls to a ParameterManager and
 * writes user edits back to it. Setup runs in a fixed order. onCreate injects parameterManager,
 * onAttach stores the context, and onCreateView binds the views. onActivityCreated builds the
 * handler, and onStart reads the probe settings to set ranges, starting positions and listeners. A
 * seekbar sends its value when a drag ends, each switch change sends 1 or 0, and each flip button
 * toggles its value between 0 and 1. Incoming changes reread the current values and move the views
 * to match.
 */
package com.brilator.app.ui.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.capture.ParameterListener;
import app.capture.ParameterManager;
import app.device.DeviceState;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.ui.views.seekbar.MinMaxSeekBar;

import java.util.Locale;
import java.util.Objects;

/**
 * Mirrors parameterManager parameters onto the advanced controls and sends user edits back.
 * Updates from parameterManager are applied through refreshSetting on the main looper.
 */
public class AdvancedPanelFragment extends Fragment implements ParameterListener {
    /**
     * Left non-private and unassigned here so the injected component can set it in onCreate.
     * onStart, the click handlers and refreshSetting all read it.
     */
    ParameterManager parameterManager;
    @BindView(R.id.switchDoubler)
    Switch switchDoubler;
    @BindView(R.id.switchShotNoiseFilter)
    Switch switchShotNoiseFilter;
    @BindView(R.id.steeringSeekbar)
    MinMaxSeekBar steeringSeekbar;
    @BindView(R.id.steeringValueLabel)
    TextView steeringValueLabel;
    @BindView(R.id.focusValueLabel)
    TextView focusValueLabel;
    @BindView(R.id.focusSeekbar)
    AppCompatSeekBar focusSeekbar;
    /**
     * Set in onAttach. It is used to build mainHandler and to show the long-click toasts.
     */
    private Context appContext;
    /**
     * Created in onActivityCreated. refreshSetting posts every view update through it.
     */
    private Handler mainHandler;

    // Limits the focus seekbar to the distances below the given depth
    private void updateFocusRange(int depth) {
        // Counting stops at the first distance not below depth, so the array is read as
        // ascending. For example, {20, 40, 60, 80} with depth 50 counts 2 and sets max 1, which
        // allows indices 0 and 1.
        int[] supportedDistance = parameterManager.getProbeSettings().getFocusValues();
        int focusRange = 0;
        for (int distance : supportedDistance) {
            // The test is strictly greater, so a distance equal to depth is left out: with {20,
            // 40} and depth 40, only 20 counts.
            if (depth > distance)
                focusRange++;
            else
                break;
        }
        // Max is an index, hence minus one. When no distance is below depth, the count is 0 and
        // max becomes -1.
        focusSeekbar.setMax(focusRange - 1);
    }

    private void setupFocusSeekbar() {
        // The listener below keeps this DeviceState reference and indexes its getFocusValues() on
        // each drag step.
        final DeviceState deviceState = parameterManager.getProbeSettings();
        //Set full range seekbar for focus
        focusSeekbar.setMax(deviceState.getFocusValues().length - 1);
        // FOCUS is restored by its index, matching positions 0 to length-1. updateFocusRange may
        // narrow that range later when DEPTH changes.
        int focusProgress = parameterManager.getParameterValue(ParameterListener.ParameterType.FOCUS).getIndex();

        focusSeekbar.setProgress(focusProgress);
        // With a single focus value the max is 0 and the bar has only one position, which the grey
        // thumb marks.
        if (deviceState.getFocusValues().length - 1 == 0)
            focusSeekbar.setThumb(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.ic_focus_dark_grey));

        // The initial label uses the parameter's own toString, while drags format the distance in
        // the listener.
        focusValueLabel.setText(parameterManager.getParameterValue(ParameterListener.ParameterType.FOCUS).toString());

        //Setup listener for seekbar value change
        focusSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls, such as those from refreshSetting, are skipped,
                // so only touches rewrite the label.
                if (!fromUser)
                    return;
                // Progress is an index into getFocusValues(), not a distance itself.
                int distance = deviceState.getFocusValues()[seekBar.getProgress()];
                // The distance is divided by ten and shown with one decimal: a stored 45 shows as
                // "4.5cm".
                focusValueLabel.setText(
                        String.format(Locale.US, "%.1fcm", distance / 10f)
                );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            // Only the released position is sent to parameterManager. Intermediate drag positions
            // update the label alone.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress index is what gets sent for FOCUS, not the distance from the array.
                parameterManager.setParameter(
                        ParameterListener.ParameterType.FOCUS, seekBar.getProgress()
                );
            }
        });
    }

    private void setupSteeringSeekbar() {
        final DeviceState deviceState = parameterManager.getProbeSettings();

        steeringSeekbar.setMax(deviceState.getMaxSteeringAngle());
        // The range is symmetric around zero. For example, a maximum steering angle of 30 gives -30 to 30.
        steeringSeekbar.setMin(0 - deviceState.getMaxSteeringAngle());
        // STEERING is restored from getValue, unlike FOCUS, which uses getIndex, so the position
        // is the signed value itself.
        steeringSeekbar.setProgress(
                parameterManager.getParameterValue(ParameterListener.ParameterType.STEERING).getValue()
        );

        // A zero maximum steering angle leaves a single position, marked by the grey thumb.
        if (deviceState.getMaxSteeringAngle() == 0)
            steeringSeekbar.setThumb(ContextCompat.getDrawable(Objects.requireNonNull(getContext()), R.drawable.ic_adjust_dark_grey));

        steeringValueLabel.setText(parameterManager.getParameterValue(ParameterListener.ParameterType.STEERING).toString());

        steeringSeekbar.setOnSeekBarChangeListener(
                new MinMaxSeekBar.ProgressListener() {
                    @Override
                    public void onProgressChanged(MinMaxSeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic moves are ignored here, as in the focus listener.
                        if (!fromUser)
                            return;
                        // Shows the signed position with a degree sign: -15 gives "-15°".
                        steeringValueLabel.setText(
                                String.format(Locale.US, "%d°", seekBar.getUnnormalizedProgress())
                        );
                    }

                    @Override
                    public void onStartTracking(MinMaxSeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTracking(MinMaxSeekBar seekBar) {
                        // The value sent is the same signed number the label showed.
                        int progress = seekBar.getUnnormalizedProgress();
                        parameterManager.setParameter(
                                ParameterListener.ParameterType.STEERING, progress
                        );
                    }
                }
        );
    }

    /**
     * Runs on every start, so the ranges come from the current probe settings and the switch
     * listeners are replaced each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Registers for parameter changes. onStop removes the same registration, so the two must
        // stay paired.
        parameterManager.addListener(this);

        // Setup runs after addListener. A change reported meanwhile is posted to the main thread
        // and applied once onStart returns.
        setupSteeringSeekbar();
        setupFocusSeekbar();

        // When the probe settings report -1, the switch is disabled and greyed and gets no
        // listener, so it never sends DOUBLER.
        if (parameterManager.getProbeSettings().getDoubler() == -1) {
            switchDoubler.setEnabled(false);
            switchDoubler.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkGreyDisable)));
        } else {
            switchDoubler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    synchronized (switchDoubler) {
                        try {
                            Thread.sleep(120);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isChecked) {
                            parameterManager.setParameter(ParameterListener.ParameterType.DOUBLER, 1);
                        } else {
                            parameterManager.setParameter(ParameterListener.ParameterType.DOUBLER, 0);
                        }
                    }
                }
            });
        }
        // The same -1 rule as the doubler switch applies here, for SHOT_NOISE_FILTER.
        if (parameterManager.getProbeSettings().getShotNoiseFilter() == -1) {
            switchShotNoiseFilter.setEnabled(false);
            switchShotNoiseFilter.setThumbTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorDarkGreyDisable)));
        } else {
            switchShotNoiseFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    synchronized (switchShotNoiseFilter) {
                        if (isChecked) {
                            parameterManager.setParameter(ParameterListener.ParameterType.SHOT_NOISE_FILTER, 1);
                        } else {
                            parameterManager.setParameter(ParameterListener.ParameterType.SHOT_NOISE_FILTER, 0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop so no new refresh is posted while stopped. Runnables
        // that were already posted can still run.
        parameterManager.removeListener(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = Objects.requireNonNull(inflater).inflate(R.layout.fragment_advanced_panel, container, false);
        // Fills the @BindView fields and wires the flip handlers through
        // AdvancedPanelFragment_ViewBinding.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses appContext, which onAttach must have set before this runs.
        mainHandler = new Handler(appContext.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parameterManager has no assignment in this class, so this injection must fill it before
        // onStart uses it.
        MyApplication.getComponent().inject(this);
    }

    /**
     * Bound to both flip buttons. It shows the pressed button's content description as a short
     * toast.
     */
    @OnLongClick({R.id.flipHorizontalButton, R.id.flipVerticalButton})
    boolean onButtonLongClick(ImageButton v) {
        Toast.makeText(appContext, v.getContentDescription(), Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    @OnClick(R.id.flipVerticalButton)
    void onFlipVertical() {
        // Toggle rule: a current value of 1 sends 0, and any other value, including 0, sends 1.
        if (parameterManager.getParameterValue(ParameterListener.ParameterType.FLIP_VERTICAL)
                .getValue() == 1)
            parameterManager.setParameter(ParameterListener.ParameterType.FLIP_VERTICAL, 0);
        else
            parameterManager.setParameter(ParameterListener.ParameterType.FLIP_VERTICAL, 1);
    }

    @OnClick(R.id.flipHorizontalButton)
    void onHorizontalFlip() {
        // The same toggle as onFlipVertical, applied to FLIP_HORIZONTAL.
        if (parameterManager.getParameterValue(ParameterListener.ParameterType.FLIP_HORIZONTAL)
                .getValue() == 1)
            parameterManager.setParameter(ParameterListener.ParameterType.FLIP_HORIZONTAL, 0);
        else
            parameterManager.setParameter(ParameterListener.ParameterType.FLIP_HORIZONTAL, 1);
    }

    /**
     * Views are touched only inside the posted runnable, so onParameterChanged may arrive on any
     * thread. mainHandler must already exist from onActivityCreated.
     */
    private void refreshSetting(final ParameterType key) {
        // Values are read inside the runnable, so a post shows the latest value, not the one
        // current at notification time.
        mainHandler.post(() -> {
            switch (key) {
                // DEPTH has no break. It narrows the focus range, then falls through to refresh
                // the steering and focus views too.
                case DEPTH:
                    updateFocusRange(parameterManager.getParameterValue(ParameterType.DEPTH).getValue());
                // STEERING also falls through into FOCUS, so both seekbars are refreshed.
                case STEERING:
                    steeringSeekbar.setProgress(parameterManager.getParameterValue(ParameterType.STEERING).getValue());
                    steeringValueLabel.setText(parameterManager.getParameterValue(ParameterType.STEERING).toString());
                case FOCUS:
                    // Progress is set after any updateFocusRange call, so the SeekBar clamps it to
                    // the new max.
                    focusSeekbar.setProgress(parameterManager.getParameterValue(ParameterType.FOCUS).getIndex());
                    focusValueLabel.setText(parameterManager.getParameterValue(ParameterType.FOCUS).toString());
                    break;
                case DOUBLER:
                    switchDoubler.setChecked(parameterManager.getParameterValue(ParameterType.DOUBLER).getValue() == 1);
                    break;
                case SHOT_NOISE_FILTER:
                    switchShotNoiseFilter.setChecked(parameterManager.getParameterValue(ParameterType.SHOT_NOISE_FILTER).getValue() == 1);
                    break;
                // ALL refreshes every view, narrowing the focus range before setting the focus
                // progress.
                case ALL:
                    updateFocusRange(parameterManager.getParameterValue(ParameterType.DEPTH).getValue());
                    focusSeekbar.setProgress(parameterManager.getParameterValue(ParameterType.FOCUS).getIndex());
                    focusValueLabel.setText(parameterManager.getParameterValue(ParameterType.FOCUS).toString());
                    steeringSeekbar.setProgress(parameterManager.getParameterValue(ParameterType.STEERING).getValue());
                    steeringValueLabel.setText(parameterManager.getParameterValue(ParameterType.STEERING).toString());
                    switchDoubler.setChecked(parameterManager.getParameterValue(ParameterType.DOUBLER).getValue() == 1);
                    switchShotNoiseFilter.setChecked(parameterManager.getParameterValue(ParameterType.SHOT_NOISE_FILTER).getValue() == 1);
                    break;
                // Other keys, such as the two flip types, have no view state here and are ignored.
                default:
                    break;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used later by onActivityCreated for the main looper and by onButtonLongClick for toasts.
        appContext = context;
    }

    @Override
    public void onParameterChanged(ParameterType key) {
        // May be called on any thread, because refreshSetting moves all view work to the main
        // thread.
        refreshSetting(key);
    }
}
