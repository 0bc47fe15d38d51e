/*
 * Drives a panel with three TGC sliders (near, middle and far) and buttons to save and select
 * presets. Values flow both ways: a user drag writes to ParameterManager, and the manager's
 * onParameterChanged callback posts slider and label refreshes to the main thread. The listener is
 * live only between onStart and onStop, so bindSeekbars rereads every value at each start. Saving
 * snapshots the current parameters into a ScanConfig stored through the activity-scoped
 * ScanViewModel. Selecting lists the stored presets matching deviceController.getFrameCount() and
 * writes the chosen one back through applyPreset.
 */
package com.brilator.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.capture.ImageController;
import app.capture.ParameterListener;
import app.capture.ParameterManager;
import app.device.DeviceState;
import app.ui.dialog.EditTextDialogFragment;
import app.viewmodel.ScanViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.entity.ScanConfig;
import com.brilator.app.ui.views.seekbar.MinMaxSeekBar;

import java.util.ArrayList;
import java.util.Objects;

import javax.inject.Inject;

public class TgcAndPresetsPanelFragment extends Fragment
        implements ParameterListener {

    /**
     * Set in onAttach; used for the handler, toasts, dialogs and the preset adapter.
     */
    private Context context;

    /**
     * Created in onActivityCreated, which runs before onStart registers the listener, so it exists
     * when updateTgcPanel posts to it.
     */
    private Handler mainHandler;

    private ScanViewModel presetViewModel;

    // Panel data and presets

    @Inject
    ImageController deviceController;

    /**
     * Every value this panel shows or stores is read from here, and every user change and preset
     * is written here.
     */
    @Inject
    ParameterManager parameterManager;

    /**
     * Each slider pairs with the label after it; bindSeekbars, the slider's own listener and
     * updateTgcPanel all write to both.
     */
    @BindView(R.id.tgcSeekBarNear)
    MinMaxSeekBar tgcNearSeekbar;

    @BindView(R.id.tgcNearValueLabel)
    TextView tgcNearValueLabel;

    @BindView(R.id.tgcSeekbarMiddle)
    MinMaxSeekBar tgcMiddleSeekbar;

    @BindView(R.id.tgcMiddleValueLabel)
    TextView tgcMiddleValueLabel;

    @BindView(R.id.tgcSeekbarFar)
    MinMaxSeekBar tgcFarSeekbar;

    @BindView(R.id.tgcFarValueLabel)
    TextView tgcFarValueLabel;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =
                Objects.requireNonNull(inflater)
                        .inflate(R.layout.fragment_tgc_preset_panel, container, false);
        // Binds the slider and label fields and wires the @OnClick and @OnLongClick methods to the
        // buttons.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posts to the main looper, so view updates run on the UI thread whatever thread calls
        // onParameterChanged.
        mainHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart uses parameterManager and deviceController.
        MyApplication.getComponent().inject(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Activity-scoped, so presets inserted here and queried in onSelectPreset go through the
        // same instance.
        presetViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()))
                .get(ScanViewModel.class);

        // Registered on each call and removed in onStop before super. The add and remove calls must
        // stay paired, or parameterManager keeps calling into a dead view.
        parameterManager.addListener(this);

        // Changes made while stopped were not delivered, so the sliders and labels are resynced on
        // every start.
        bindSeekbars();
    }

    @OnLongClick({R.id.selectPresetButton, R.id.savePresetButton})
    boolean onButtonLongClick(ImageButton button) {
        // A long press shows the button's content description as a toast.
        Toast.makeText(context, button.getContentDescription(), Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, so the button's click handler doesn't also run.
        return true;
    }

    @OnClick(R.id.savePresetButton)
    void onSavePreset() {
        EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setTitleResId(R.string.new_preset);
        // Asks the dialog to refuse an empty name, so savePreset gets a name to store.
        dialog.setAllowEmpty(false);
        dialog.setHintResId(R.string.preset_name);
        dialog.setOnTextSubmitListener(
                (text) -> savePreset(text));
        dialog.show(Objects.requireNonNull(getFragmentManager()), null);
    }

    @OnClick(R.id.selectPresetButton)
    void onSelectPreset() {
        // This one list object backs the adapter and is indexed by the click handler, so which
        // maps straight to a preset.
        ArrayList<ScanConfig> presetList = new ArrayList<>(
                presetViewModel.findByProbeType(
                        deviceController.getFrameCount())
        );
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);

        builder.setTitle(R.string.select_preset);

        PresetAdapter presetAdapter =
                new PresetAdapter(context, R.layout.spinner_text_view, presetList);

        builder.setAdapter(
                presetAdapter,
                (dialog, which) -> {
                    // With no presets the adapter still shows one placeholder row at which 0; this
                    // check keeps get(0) from throwing.
                    if (presetList.size() > 0) {
                        applyPreset(presetList.get(which));
                    }
                    dialog.dismiss();
                });
        builder.show();
    }

    private void bindSeekbars() {
        DeviceState probeSettings = parameterManager.getProbeSettings();

        // All three sliders share the probe's TGC min and max, set before their progress.
        this.tgcNearSeekbar.setMin(probeSettings.getMinTgc());
        this.tgcNearSeekbar.setMax(probeSettings.getMaxTgc());
        tgcNearSeekbar.setProgress(
                parameterManager.getParameterValue(ParameterType.TGC_NEAR).getValue());

        this.tgcMiddleSeekbar.setMin(probeSettings.getMinTgc());
        this.tgcMiddleSeekbar.setMax(probeSettings.getMaxTgc());
        tgcMiddleSeekbar.setProgress(
                parameterManager.getParameterValue(ParameterType.TGC_MIDDLE).getValue());

        this.tgcFarSeekbar.setMin(probeSettings.getMinTgc());
        this.tgcFarSeekbar.setMax(probeSettings.getMaxTgc());
        tgcFarSeekbar.setProgress(
                parameterManager.getParameterValue(ParameterType.TGC_FAR).getValue());

        // Labels show the parameter value's toString, while the sliders take its getValue integer.
        tgcNearValueLabel.setText(parameterManager.getParameterValue(
                ParameterType.TGC_NEAR).toString());
        tgcMiddleValueLabel.setText(parameterManager.getParameterValue(
                ParameterType.TGC_MIDDLE).toString());
        tgcFarValueLabel.setText(parameterManager.getParameterValue(
                ParameterType.TGC_FAR).toString());

        this.tgcNearSeekbar.setOnSeekBarChangeListener(
                new MinMaxSeekBar.ProgressListener() {
                    @Override
                    public void onProgressChanged(
                            MinMaxSeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are forwarded. Progress set from code in bindSeekbars or
                        // updateTgcPanel is not written back to parameterManager.
                        if (!fromUser) {
                            return;
                        }

                        // The value sent to the manager comes from getUnnormalizedProgress, not
                        // the progress argument.
                        int actualIntensity = seekBar.getUnnormalizedProgress();

                        parameterManager.setParameter(ParameterType.TGC_NEAR, actualIntensity);

                        // The label is reread from parameterManager after the write, so it shows
                        // the stored value rather than the raw slider number.
                        tgcNearValueLabel.setText(parameterManager.getParameterValue(
                                ParameterType.TGC_NEAR).toString());
                    }

                    @Override
                    public void onStartTracking(MinMaxSeekBar seekBar) {
                    }

                    @Override
                    public void onStopTracking(MinMaxSeekBar seekBar) {
                    }
                });

        this.tgcMiddleSeekbar.setOnSeekBarChangeListener(
                new MinMaxSeekBar.ProgressListener() {
                    @Override
                    public void onProgressChanged(
                            MinMaxSeekBar seekBar, int progress, boolean fromUser) {
                        // Same rule as the near slider: only user drags are written back.
                        if (!fromUser) {
                            return;
                        }

                        int actualIntensity = seekBar.getUnnormalizedProgress();

                        parameterManager.setParameter(ParameterType.TGC_MIDDLE, actualIntensity);

                        tgcMiddleValueLabel.setText(parameterManager.getParameterValue(
                                ParameterType.TGC_MIDDLE).toString());
                    }

                    @Override
                    public void onStartTracking(MinMaxSeekBar seekBar) {
                    }

                    @Override
                    public void onStopTracking(MinMaxSeekBar seekBar) {
                    }
                });

        this.tgcFarSeekbar.setOnSeekBarChangeListener(
                new MinMaxSeekBar.ProgressListener() {
                    @Override
                    public void onProgressChanged(
                            MinMaxSeekBar seekBar, int progress, boolean fromUser) {
                        // Same rule as the near slider: only user drags are written back.
                        if (!fromUser) {
                            return;
                        }

                        int actualIntensity = seekBar.getUnnormalizedProgress();

                        parameterManager.setParameter(ParameterType.TGC_FAR, actualIntensity);

                        tgcFarValueLabel.setText(parameterManager.getParameterValue(
                                ParameterType.TGC_FAR).toString());
                    }

                    @Override
                    public void onStartTracking(MinMaxSeekBar seekBar) {
                    }

                    @Override
                    public void onStopTracking(MinMaxSeekBar seekBar) {
                    }
                });
    }

    private void updateTgcPanel(ParameterType changedParameterId) {
        // Values are read inside the posted task, so a burst of changes shows whatever the manager
        // holds when the task runs.
        mainHandler.post(() -> {
            switch (changedParameterId) {
                case TGC_NEAR:
                    tgcNearSeekbar.setProgress(
                            parameterManager.getParameterValue(
                                    ParameterType.TGC_NEAR).getValue());
                    tgcNearValueLabel.setText(parameterManager.getParameterValue(
                            ParameterType.TGC_NEAR).toString());
                    break;
                case TGC_MIDDLE:
                    tgcMiddleSeekbar.setProgress(
                            parameterManager.getParameterValue(
                                    ParameterType.TGC_MIDDLE).getValue());
                    tgcMiddleValueLabel.setText(parameterManager.getParameterValue(
                            ParameterType.TGC_MIDDLE).toString());
                    break;
                case TGC_FAR:
                    tgcFarSeekbar.setProgress(
                            parameterManager.getParameterValue(
                                    ParameterType.TGC_FAR).getValue());
                    tgcFarValueLabel.setText(parameterManager.getParameterValue(
                            ParameterType.TGC_FAR).toString());
                    break;
                // ALL refreshes all three sliders and labels, for example after a preset writes
                // several values.
                case ALL:
                    tgcNearSeekbar.setProgress(
                            parameterManager.getParameterValue(
                                    ParameterType.TGC_NEAR).getValue());
                    tgcNearValueLabel.setText(parameterManager.getParameterValue(
                            ParameterType.TGC_NEAR).toString());
                    tgcMiddleSeekbar.setProgress(
                            parameterManager.getParameterValue(
                                    ParameterType.TGC_MIDDLE).getValue());
                    tgcMiddleValueLabel.setText(parameterManager.getParameterValue(
                            ParameterType.TGC_MIDDLE).toString());
                    tgcFarSeekbar.setProgress(
                            parameterManager.getParameterValue(
                                    ParameterType.TGC_FAR).getValue());
                    tgcFarValueLabel.setText(parameterManager.getParameterValue(
                            ParameterType.TGC_FAR).toString());
                    break;

                // These parameters have no control on this panel, so their changes are ignored.
                case HIGH_VOLTAGE:
                case FREQUENCY:
                case DEPTH:
                default:
                    break;
            }
        });
    }

    @Override
    public void onStop() {
        // Removed before super, matching the registration in onStart.
        parameterManager.removeListener(this);

        super.onStop();
    }

    @Override
    public void onParameterChanged(ParameterType changedParameterId) {
        // Called by parameterManager while this fragment is registered; the work is posted to the
        // main thread.
        updateTgcPanel(changedParameterId);
    }

    /**
     * Each preset field maps to the parameter of its name, exactly as savePreset stores it.
     * Changing one side breaks stored presets.
     */
    private void applyPreset(ScanConfig preset) {

        parameterManager.setParameter(
                ParameterType.HIGH_VOLTAGE, preset.getHighVoltage());

        parameterManager.setParameter(
                ParameterType.FREQUENCY, preset.getFrequency());

        parameterManager.setParameter(
                ParameterType.DEPTH, preset.getDepth());

        // The array may be shorter than three: with two levels, near and middle are set and far
        // keeps its current value.
        int[] tgcLevels = preset.getTgcArray();
        if (tgcLevels.length > 0) {
            parameterManager.setParameter(
                    ParameterType.TGC_NEAR, tgcLevels[0]);
        }
        if (tgcLevels.length > 1) {
            parameterManager.setParameter(
                    ParameterType.TGC_MIDDLE, tgcLevels[1]);
        }
        if (tgcLevels.length > 2) {
            parameterManager.setParameter(
                    ParameterType.TGC_FAR, tgcLevels[2]);
        }

        parameterManager.setParameter(
                ParameterType.FLIP_HORIZONTAL, preset.getFlipHorizontal());

        parameterManager.setParameter(
                ParameterType.FLIP_VERTICAL, preset.getFlipVertical());

        parameterManager.setParameter(
                ParameterType.STEERING, preset.getSteeringAngle());

        parameterManager.setParameter(
                ParameterType.FOCUS, preset.getFocus());

        // The toast confirms the preset by name after all of its writes.
        Toast.makeText(
                context,
                context.getString(R.string.preset_applied, preset.getName()),
                Toast.LENGTH_SHORT)
                .show();
    }

    private void savePreset(String presetName) {
        ScanConfig preset = new ScanConfig();
        preset.setName(presetName);
        // Depth, frequency, high voltage and focus are stored as getIndex; TGC, flips and steering
        // are stored as getValue. The same number therefore has a different meaning per field.
        preset.setDepth(parameterManager.getParameterValue(ParameterType.DEPTH).getIndex());
        preset.setFrequency(parameterManager.getParameterValue(ParameterType.FREQUENCY).getIndex());
        preset.setHighVoltage(parameterManager.getParameterValue(ParameterType.HIGH_VOLTAGE).getIndex());

        int[] tgcLevels = {
                parameterManager.getParameterValue(ParameterType.TGC_NEAR).getValue(),
                parameterManager.getParameterValue(ParameterType.TGC_MIDDLE).getValue(),
                parameterManager.getParameterValue(ParameterType.TGC_FAR).getValue()
        };
        preset.setTgcArray(tgcLevels);

        preset.setFlipVertical(parameterManager.getParameterValue(ParameterType.FLIP_VERTICAL).getValue());
        preset.setFlipHorizontal(parameterManager.getParameterValue(ParameterType.FLIP_HORIZONTAL).getValue());

        preset.setSteeringAngle(parameterManager.getParameterValue(ParameterType.STEERING).getValue());
        preset.setFocus(parameterManager.getParameterValue(ParameterType.FOCUS).getIndex());

        // The probe type is the same getFrameCount value that onSelectPreset filters by, so a
        // preset is listed only while that value matches.
        preset.setProbeType(deviceController.getFrameCount());
        // Main gain and dynamic range are saved as 0 here and are not read back by applyPreset.
        preset.setMainGain(0);
        preset.setDynamicRange(0);

        // No check for duplicate names happens before insert.
        presetViewModel.insert(preset);
    }

    private class PresetAdapter extends ArrayAdapter<ScanConfig> {
        private final LayoutInflater inflater;
        private final int layoutResId;

        PresetAdapter(Context context, int viewResourceId, ArrayList<ScanConfig> presetList) {
            super(context, viewResourceId, presetList);
            this.inflater = LayoutInflater.from(context);
            this.layoutResId = viewResourceId;
        }

        @Override
        public int getCount() {
            // An empty list reports one row, the placeholder; three presets report three.
            return (super.getCount() == 0) ? 1 : super.getCount();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown uses the same TextView row as the closed view.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused; a new one is inflated only when none is given.
            if (view == null) {
                view = inflater.inflate(layoutResId, parent, false);
            }

            TextView tv;
            try {
                // The root of layoutResId must be a TextView, or this fails with
                // IllegalStateException.
                tv = (TextView) view;
            } catch (ClassCastException e) {
                Log.e("PresetsAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "PresetsAdapter requires the resource ID to be a TextView", e);
            }

            // An empty list shows a single placeholder row
            if (position == 0 && super.getCount() == 0) {
                tv.setText(R.string.no_presets);
            } else {
                ScanConfig preset = getItem(position);
                // A null item leaves whatever text the recycled row already had.
                if (preset != null) {
                    tv.setText(preset.getName());
                }
            }
            return view;
        }
    }
}
