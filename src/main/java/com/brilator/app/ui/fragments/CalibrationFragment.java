/*
 * Guides the user through a display calibration in four steps: an intro, a contrast step, a gamma
 * step and a validation step. A bundled test image is decoded and handed to
 * CalibrationManagerBridge. Each seekbar move redraws the image from the current contrast and
 * gamma values. onAttach must set the context before onActivityCreated loads the values from
 * instance state or preferences and calls initStep. The values reach preferences only when the
 * user validates.
 */
package com.brilator.app.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.brilator.app.R;
import com.brilator.calibrationlib.manager.CalibrationManagerBridge;

import java.util.Locale;
import java.util.Objects;

public class CalibrationFragment extends Fragment {
    @BindView(R.id.explanationText)
    TextView explanationText;

    @BindView(R.id.startCalibrationButton)
    Button startCalibrationButton;

    @BindView(R.id.toGammaStepButton)
    Button toGammaStepButton;

    @BindView(R.id.finishButton)
    Button finishButton;

    @BindView(R.id.calibrationContrastText)
    TextView contrastText;

    @BindView(R.id.calibrationGammaText)
    TextView gammaText;

    @BindView(R.id.calibrationSeekbarStartText)
    TextView seekbarStartText;

    @BindView(R.id.calibrationSeekbarEndText)
    TextView seekbarEndText;

    @BindView(R.id.calibrationSeekbarMiddleText)
    TextView seekbarMiddleText;

    @BindView(R.id.calibrationContrastSeekbar)
    CrystalSeekbar contrastSeekbar;

    @BindView(R.id.calibrationGammaSeekbar)
    CrystalSeekbar gammaSeekbar;

    @BindView(R.id.calibrationImage)
    AppCompatImageView calibrationImage;

    @BindView(R.id.toContrastStepButton)
    Button toContrastStepButton;

    @BindView(R.id.calibrationValidationText)
    TextView validationText;

    @BindView(R.id.restartCalibrationButton)
    Button restartCalibrationButton;

    @BindView(R.id.validateButton)
    Button validateButton;

    /**
     * Set in onAttach and used for resources and preference-key strings.
     */
    private Context context;

    /**
     * Holds the loaded test bitmap and returns images adjusted for a given contrast and gamma.
     */
    private CalibrationManagerBridge calibrationManager;

    /**
     * Loaded in onActivityCreated, changed by the seekbar and by restart, and saved to preferences
     * only by validate.
     */
    private float contrastValue;

    private float gammaValue;

    /**
     * Starts at INIT, is restored from instance state, and is updated by each button handler.
     */
    private CalibrationStep currentStep = CalibrationStep.INIT;

    /**
     * The host activity, seen as a ToolbarHost. It is null after onDetach.
     */
    private ToolbarHost callbacks;

    public CalibrationFragment() {
        // Each fragment instance builds its own bridge.
        calibrationManager = new CalibrationManagerBridge();
    }

    private void setupCalibrationImage() {
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        // Decoded as a mutable ARGB_8888 bitmap, and the same bitmap is both displayed and passed
        // to the bridge.
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        myOptions.inMutable = true;
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.tg18qc, myOptions);
        calibrationImage.setImageBitmap(bm);
        calibrationManager.loadImage(bm);
        // Both seekbars read contrastValue and gammaValue here, so those values must already be
        // loaded.
        setupGammaSeekbar();
        setupContrastSeekbar();
        // The shared labels start with the contrast range: with the default 1.0 they read "0.80",
        // "1.00" and "1.80".
        seekbarStartText.setText(String.format(Locale.US, "%.2f", contrastSeekbar.getMinValue()));
        seekbarMiddleText.setText(String.format(Locale.US, "%.2f", contrastValue));
        seekbarEndText.setText(String.format(Locale.US, "%.2f", contrastSeekbar.getMaxValue()));
    }

    private void setupContrastSeekbar() {
        // 0.8 to 1.8 in steps of 0.05 gives 21 positions.
        contrastSeekbar.setMinValue(0.8f);
        contrastSeekbar.setMaxValue(1.8f);
        contrastSeekbar.setSteps(0.05f);
        // Receives the current contrastValue, so onActivityCreated must have loaded it before this call.
        contrastSeekbar.setMinStartValue(contrastValue);
        contrastSeekbar.apply();

        // Each change redraws from both current values, so the last gamma setting holds while
        // contrast moves.
        contrastSeekbar.setOnSeekbarChangeListener(e -> {
            contrastValue = e.floatValue();
            // seekbarMiddleText is shared with the gamma bar, so whichever bar moved last sets it.
            seekbarMiddleText.setText(String.format(Locale.US, "%.2f", contrastValue));
            calibrationImage.setImageBitmap(calibrationManager.getAdjustedImage(contrastValue, gammaValue));
        });
    }

    private void setupGammaSeekbar() {
        gammaSeekbar.setMinValue(0.8f);
        // 0.8 to 1.6 in steps of 0.05 gives 17 positions.
        gammaSeekbar.setMaxValue(1.6f);
        gammaSeekbar.setSteps(0.05f);
        gammaSeekbar.setMinStartValue(gammaValue);
        gammaSeekbar.apply();

        gammaSeekbar.setOnSeekbarChangeListener(e -> {
            gammaValue = e.floatValue();
            seekbarMiddleText.setText(String.format(Locale.US, "%.2f", gammaValue));
            calibrationImage.setImageBitmap(calibrationManager.getAdjustedImage(contrastValue, gammaValue));
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here; onResume checks for null before using callbacks.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbacks != null) {
            // Each resume sets the calibration title and hides the toolbar.
            callbacks.setTitle(R.string.title_calibration);
            callbacks.hideToolbar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View v = Objects.requireNonNull(inflater).inflate(R.layout.fragment_calibration_contrast_step, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null bundle means the fragment is being recreated. Values and step come from the
        // bundle, so unvalidated edits survive.
        if (savedInstanceState != null) {
            contrastValue = savedInstanceState.getFloat("contrast_value");
            gammaValue = savedInstanceState.getFloat("gamma_value");
            // The keys must match those written in onSaveInstanceState.
            currentStep = (CalibrationStep) savedInstanceState.getSerializable("state_value");
        } else {
            // On first creation the values come from saved preferences, falling back to 1.0 when
            // absent, and currentStep stays INIT.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());
            contrastValue = sharedPrefs.getFloat(context.getString(R.string.calibration_contrast_value), 1.0f);
            gammaValue = sharedPrefs.getFloat(context.getString(R.string.calibration_gamma_value), 1.0f);
        }
        // initStep needs both the bound views and the loaded values, and both are ready at this
        // point.
        initStep(currentStep);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Unvalidated seekbar values are kept only here, not in preferences.
        outState.putFloat("contrast_value", contrastValue);
        outState.putFloat("gamma_value", gammaValue);
        // CalibrationStep is an enum, so it is Serializable.
        outState.putSerializable("state_value", currentStep);
    }

    private void showStep(CalibrationStep step) {
        switch (step) {
            // INIT shows only the explanation and start button. The validation views keep whatever
            // visibility they already have.
            case INIT:
                toGammaStepButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                contrastText.setVisibility(View.INVISIBLE);
                contrastSeekbar.setVisibility(View.INVISIBLE);
                gammaText.setVisibility(View.INVISIBLE);
                gammaSeekbar.setVisibility(View.INVISIBLE);
                seekbarStartText.setVisibility(View.INVISIBLE);
                seekbarMiddleText.setVisibility(View.INVISIBLE);
                seekbarEndText.setVisibility(View.INVISIBLE);
                calibrationImage.setVisibility(View.INVISIBLE);

                explanationText.setVisibility(View.VISIBLE);
                startCalibrationButton.setVisibility(View.VISIBLE);
                break;

            case CONTRAST:
                toGammaStepButton.setVisibility(View.VISIBLE);
                contrastSeekbar.setVisibility(View.VISIBLE);
                contrastText.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                seekbarStartText.setVisibility(View.VISIBLE);
                seekbarEndText.setVisibility(View.VISIBLE);
                seekbarMiddleText.setVisibility(View.VISIBLE);

                // The range labels switch back to contrast because the shared labels may still
                // hold gamma values.
                seekbarStartText.setText(String.format(Locale.US, "%.2f", contrastSeekbar.getMinValue()));
                seekbarEndText.setText(String.format(Locale.US, "%.2f", contrastSeekbar.getMaxValue()));
                seekbarMiddleText.setText(String.format(Locale.US, "%.2f", contrastValue));

                // Validation controls are hidden, so coming back through restart gives a plain
                // contrast view.
                validationText.setVisibility(View.INVISIBLE);
                validateButton.setVisibility(View.GONE);
                restartCalibrationButton.setVisibility(View.GONE);

                toContrastStepButton.setVisibility(View.GONE);
                gammaSeekbar.setVisibility(View.INVISIBLE);
                gammaText.setVisibility(View.INVISIBLE);
                calibrationImage.setVisibility(View.VISIBLE);

                explanationText.setVisibility(View.GONE);
                startCalibrationButton.setVisibility(View.GONE);
                break;

            case GAMMA:
                // GAMMA changes only the views listed, and the rest keep what the previous step
                // set.
                seekbarStartText.setText(String.format(Locale.US, "%.2f", gammaSeekbar.getMinValue()));
                seekbarEndText.setText(String.format(Locale.US, "%.2f", gammaSeekbar.getMaxValue()));
                seekbarMiddleText.setText(String.format(Locale.US, "%.2f", gammaValue));
                toContrastStepButton.setVisibility(View.VISIBLE);
                gammaSeekbar.setVisibility(View.VISIBLE);
                gammaText.setVisibility(View.VISIBLE);
                toGammaStepButton.setVisibility(View.GONE);
                // INVISIBLE keeps the contrast bar's space in the layout, whereas VALIDATE uses
                // GONE to remove it.
                contrastSeekbar.setVisibility(View.INVISIBLE);
                contrastText.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.VISIBLE);
                break;

            // VALIDATE hides the seekbars and range labels and leaves calibrationImage as it was.
            case VALIDATE:
                toGammaStepButton.setVisibility(View.GONE);
                contrastSeekbar.setVisibility(View.GONE);
                contrastText.setVisibility(View.INVISIBLE);
                toContrastStepButton.setVisibility(View.GONE);
                gammaSeekbar.setVisibility(View.GONE);
                gammaText.setVisibility(View.INVISIBLE);
                finishButton.setVisibility(View.GONE);
                seekbarStartText.setVisibility(View.GONE);
                seekbarEndText.setVisibility(View.GONE);
                seekbarMiddleText.setVisibility(View.GONE);

                validationText.setVisibility(View.VISIBLE);
                validateButton.setVisibility(View.VISIBLE);
                restartCalibrationButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Wires every button and then shows the given step. Each handler shows its step first and then
     * records it in currentStep for onSaveInstanceState.
     */
    private void initStep(CalibrationStep step) {
        // Loads the image and configures both seekbars on every call, before any button is wired.
        setupCalibrationImage();

        startCalibrationButton.setOnClickListener(e -> {
            showStep(CalibrationStep.CONTRAST);
            currentStep = CalibrationStep.CONTRAST;
        });

        toGammaStepButton.setOnClickListener(e -> {
            showStep(CalibrationStep.GAMMA);
            currentStep = CalibrationStep.GAMMA;
        });

        toContrastStepButton.setOnClickListener(e -> {
            showStep(CalibrationStep.CONTRAST);
            currentStep = CalibrationStep.CONTRAST;
        });

        finishButton.setOnClickListener(e -> {
            showStep(CalibrationStep.VALIDATE);
            currentStep = CalibrationStep.VALIDATE;
        });

        restartCalibrationButton.setOnClickListener(e -> {
            // Restart rereads the saved preferences, dropping unvalidated edits, and moves both
            // seekbars back to those values.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());
            contrastValue = sharedPrefs.getFloat(context.getString(R.string.calibration_contrast_value), 1.0f);
            gammaValue = sharedPrefs.getFloat(context.getString(R.string.calibration_gamma_value), 1.0f);

            contrastSeekbar.setMinStartValue(contrastValue);
            contrastSeekbar.apply();

            gammaSeekbar.setMinStartValue(gammaValue);
            gammaSeekbar.apply();

            showStep(CalibrationStep.CONTRAST);
            currentStep = CalibrationStep.CONTRAST;
        });

        // This handler is the only place the calibration values are written to preferences.
        validateButton.setOnClickListener(e -> {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The preference keys come from the same string resources that onActivityCreated and restart
            // read.
            editor.putFloat(context.getString(R.string.calibration_contrast_value), contrastValue);
            editor.putFloat(context.getString(R.string.calibration_gamma_value), gammaValue);
            // apply() writes to disk asynchronously, so navigation does not wait for the write.
            editor.apply();
            // Navigation back happens only when the host implements NavigationListener. Otherwise
            // the fragment stays on VALIDATE.
            if (getActivity() instanceof NavigationListener)
                ((NavigationListener) getActivity()).onNavigate(Screen.GO_BACK, false, false);
        });

        // Lets long texts scroll inside their own views.
        contrastText.setMovementMethod(new ScrollingMovementMethod());
        gammaText.setMovementMethod(new ScrollingMovementMethod());
        validationText.setMovementMethod(new ScrollingMovementMethod());
        explanationText.setMovementMethod(new ScrollingMovementMethod());

        // The given step is shown last, once every listener is in place.
        showStep(step);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ToolbarHost. context is stored only when the cast succeeds.
            callbacks = (ToolbarHost) context;
            this.context = context;

        } catch (ClassCastException e) {
            // Rethrown with the host's description added to the message.
            throw new ClassCastException(context.toString()
                    + " must implement eventFragmentCallbacks");
        }
    }

    /**
     * Steps move only through the button handlers. Restart leads from VALIDATE back to CONTRAST.
     */
    private enum CalibrationStep {
        INIT,
        CONTRAST,
        GAMMA,
        VALIDATE
    }
}
