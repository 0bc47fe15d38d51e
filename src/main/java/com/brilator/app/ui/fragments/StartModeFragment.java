/*
 * Runs the start screen. deviceController reports status to onStatusChanged, which updates two
 * text views; on READY or ALREADY_CONNECTED it starts a license request whose LicenseResultHandler
 * shows the study buttons and registers the fragment as ready listener. The three buttons and
 * onButtonReleased either discard the draft and go to NEW_STUDY or CAPTURE, or reload the draft
 * and select its patient in the activity-scoped list view model. Listeners and back navigation are
 * switched on in onStart and off in onStop. The @Inject fields are filled in onActivityCreated,
 * and context is set in onAttach; the handlers need both.
 */
package com.brilator.app.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.capture.ExamType;
import app.capture.ImageController;
import app.capture.MetricsRecorder;
import app.capture.ParameterManager;
import app.capture.ReportWriter;
import app.capture.ResultListener;
import app.capture.StatusListener;
import app.capture.StudyDraft;
import app.device.DeviceListener;
import app.license.LicenseCallback;
import app.license.LicenseError;
import app.license.LicenseListener;
import app.license.LicenseResponse;
import app.navigation.BackNavigationHost;
import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;
import app.viewmodel.ScanListViewModel;
import app.viewmodel.ScanViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Start screen. It shows device status, runs license validation once the device is READY or
 * ALREADY_CONNECTED, and routes to a new study, an emergency study or a saved draft. The host
 * context must implement ToolbarHost.
 */
public class StartModeFragment extends Fragment implements StatusListener, ResultListener {
    /**
     * Public and not final, so every instance shares this one value and any code can reassign it.
     */
    public static String FRAGMENT_TAG = "start_fragment_tag";
    /**
     * The attached context as a ToolbarHost; only onResume reads it.
     */
    private ToolbarHost eventCallbacks;
    @BindView(R.id.newStudyButton)
    Button newStudyButton;
    @BindView(R.id.emergencyStudyButton)
    Button emergencyStudyButton;
    /**
     * Only the license callbacks change this button, making it VISIBLE when a draft is saved or
     * dirty; nothing in this class hides it again.
     */
    @BindView(R.id.loadDraftButton)
    Button loadDraftButton;
    /**
     * Its text also acts as state: onRetryClick compares it with the permission_not_granted string
     * to decide whether a tap reconnects.
     */
    @BindView(R.id.deviceStatusTextView)
    TextView deviceStatusTextView;
    @BindView(R.id.probeInfoTextView)
    TextView probeInfoTextView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Holds the study buttons. Every failing status and the start of validation set it to GONE,
     * and only onStarted or onProgress show it.
     */
    @BindView(R.id.buttonsLayout)
    LinearLayout buttonsLayout;
    /**
     * VISIBLE on DISCONNECTED, and INVISIBLE (keeping its space in the layout) once a license
     * callback shows the buttons.
     */
    @BindView(R.id.emagine_logo)
    ImageView emagineLogo;

    /**
     * Set in onAttach and never cleared. Dialogs, toasts and string lookups in the click handlers
     * and license callbacks use it.
     */
    private Context context;
    /**
     * Holds only the calibration prompt so that onStop can dismiss it. It is reset to null whenever
     * the prompt is closed, which stops onStop dismissing it a second time.
     */
    private AlertDialog dialog;
    /**
     * Its current item is cleared before an emergency study starts.
     */
    private ScanViewModel presetViewModel;
    /**
     * Its selection is cleared for new and emergency studies, and set from the draft's patient id
     * after a draft loads.
     */
    private ScanListViewModel patientViewModel;

    /**
     * Gives the status and ready listeners, connect for retries, and the frame count and probe
     * name sent with each license request.
     */
    @Inject
    ImageController deviceController;
    /**
     * write starts validation with a LicenseListener; writeTo is used only with
     * HtmlMessageCallback, for expired or missing licenses.
     */
    @Inject
    ReportWriter licenseRequester;
    @Inject
    StudyDraft draftStore;
    @Inject
    ParameterManager parameterManager;
    @Inject
    MetricsRecorder metricsRecorder;

    @Override
    public void onDetach() {
        super.onDetach();
        // onResume checks for null, so after this runs the host is no longer called for the toolbar.
        eventCallbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // eventCallbacks is null after onDetach, so the toolbar calls are skipped then.
        if (eventCallbacks != null) {
            eventCallbacks.setCollapsedImage(R.drawable.brilator_logo_black);
            eventCallbacks.showToolbar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop clears this listener, so status callbacks reach this fragment only between onStart
        // and onStop.
        deviceController.setStateListener(this);
        // Back navigation stays off while this screen is started; onStop turns it back on.
        if (getActivity() instanceof BackNavigationHost) {
            ((BackNavigationHost) getActivity()).setBackNavigationEnabled(false);
        }
        // Runs on every onStart, so the prompt keeps reappearing until both calibration values are
        // stored.
        showCalibrationPromptIfNeeded();
    }

    // Asks for a display calibration when no contrast or gamma value has been stored yet.
    private void showCalibrationPromptIfNeeded() {
        // Both reads default to -1f, which counts as not stored. For example, contrast 1.2 with no
        // gamma key gives gamma -1f, so the prompt shows.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()).getApplicationContext());
        float contrastValue = pref.getFloat(context.getString(R.string.calibration_contrast_value), -1f);
        float gammaValue = pref.getFloat(context.getString(R.string.calibration_gamma_value), -1f);
        if (contrastValue == -1f || gammaValue == -1f) {
            // Inflated with no parent; the dialog supplies its own container through setView.
            View customLayout = getLayoutInflater().inflate(R.layout.calibration_wizard_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.calibration_request);
            builder.setView(customLayout);
            builder.setPositiveButton(R.string.calibrate, (di, which) -> {
                di.dismiss();
                // Cleared so that onStop does not dismiss a dialog that is already closed.
                dialog = null;
                ((NavigationListener) getActivity()).onNavigate(Screen.CALIBRATION, true, false);
            });
            builder.setNegativeButton(R.string.quit, (di, which) -> {
                di.dismiss();
                dialog = null;
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity.
                getActivity().finishAffinity();
            });
            // Back presses and outside touches can't close it, so only calibrate or quit can.
            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();
        }
    }

    private void requestLicenseValidation() {
        // Runs on every READY or ALREADY_CONNECTED status. A request made while one is running
        // comes back as ANOTHER_REQUEST_ONGOING, which onSuccess ignores.
        licenseRequester.write(new LicenseResultHandler(), deviceController.getFrameCount(), deviceController.getProbeName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart shows the prompt again if calibration is still missing, so closing it here loses
        // nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (getActivity() instanceof BackNavigationHost) {
            ((BackNavigationHost) getActivity()).setBackNavigationEnabled(true);
        }
        // The ready listener is set by LicenseResultHandler, so both listeners are registered
        // again only after the next onStart and validation.
        deviceController.clearStateListener();
        deviceController.clearReadyListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the @Inject fields. onStart, which runs after this, calls deviceController
        // straight away.
        MyApplication.getComponent().inject(this);
        // Both view models are scoped to what getActivity() returns, so fragments sharing that owner share
        // these instances.
        patientViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(ScanListViewModel.class);
        presetViewModel = ViewModelProviders.of(getActivity()).get(ScanViewModel.class);
    }

    @OnClick({R.id.emergencyStudyButton})
    void onEmergencyStudy() {
        // With a saved or dirty draft the user must first confirm losing it. Either path discards
        // the draft, clears the preset and patient selection, reloads parameters from the probe,
        // sets the store read-only and opens CAPTURE as an EMERGENCY_EXAM. Only the confirmed path
        // resets metricsRecorder.
        if (draftStore.hasSavedDraft() || draftStore.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.start_emergency_exam);
            builder.setMessage(R.string.lose_draft_message);
            builder.setPositiveButton(R.string.continui, (di, which) -> {
                di.dismiss();
                draftStore.discardDraft();
                presetViewModel.clearCurrent();
                parameterManager.loadFromProbe();
                patientViewModel.clearSelected();
                // In the confirmed path the state resets happen even when the host is not a
                // NavigationListener; only the metrics and navigation calls check that.
                draftStore.setReadOnly(true);
                if (getActivity() instanceof NavigationListener) {
                    metricsRecorder.reset();
                    metricsRecorder.setExamType(ExamType.EMERGENCY_EXAM);
                    ((NavigationListener) getActivity()).onNavigate(Screen.CAPTURE, false, false);
                }
            });
            builder.setNegativeButton(R.string.cancel, (di, which) -> di.dismiss());
            builder.create().show();
        } else {
            if (getActivity() instanceof NavigationListener) {
                draftStore.discardDraft();
                presetViewModel.clearCurrent();
                parameterManager.loadFromProbe();
                patientViewModel.clearSelected();
                draftStore.setReadOnly(true);
                metricsRecorder.setExamType(ExamType.EMERGENCY_EXAM);
                ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(ScanListViewModel.class).clearSelected();
                ((NavigationListener) getActivity()).onNavigate(Screen.CAPTURE, false, false);
            }
        }
    }

    @OnClick({R.id.newStudyButton})
    void onNewStudy() {
        // The confirmed path discards the draft and resets metrics but leaves the preset,
        // parameters and patient selection as they are.
        if (draftStore.hasSavedDraft() || draftStore.isDirty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.start_new_exam);
            builder.setMessage(R.string.lose_draft_message);
            builder.setPositiveButton(R.string.continui, (di, which) -> {
                di.dismiss();
                draftStore.discardDraft();
                if (getActivity() instanceof NavigationListener) {
                    metricsRecorder.reset();
                    ((NavigationListener) getActivity()).onNavigate(Screen.NEW_STUDY, true, false);
                }
            });
            builder.setNegativeButton(R.string.cancel, (di, which) -> di.dismiss());
            builder.create().show();
        } else {
            // Without a draft, the selected patient is cleared before navigating so the new study
            // starts with no selection.
            if (getActivity() instanceof NavigationListener) {
                metricsRecorder.reset();
                ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(ScanListViewModel.class).clearSelected();
                ((NavigationListener) getActivity()).onNavigate(Screen.NEW_STUDY, true, false);
            }
        }
    }

    @OnClick({R.id.deviceStatusTextView})
    void onRetryClick() {
        // Only the permission status turns the status text into a retry control. For example,
        // while it shows device_not_connected_msg a tap does nothing.
        if (deviceStatusTextView.getText().equals(context.getString(R.string.permission_not_granted))) {
            deviceController.connect();
        }
    }

    @OnClick({R.id.loadDraftButton})
    void onReturnStudy() {
        // A clean store loads the saved draft behind a non-cancelable spinner. A dirty store goes
        // straight to CAPTURE without loading and without changing the exam type.
        if (!draftStore.isDirty()) {
            ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
            progressDialog.setTitle(R.string.loading_exam_title);
            progressDialog.setMessage(context.getString(R.string.loading_exam_text));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // The spinner is dismissed first on both outcomes. On success the draft's patient
            // becomes selected in the shared list model before CAPTURE opens; on failure a toast
            // is the only effect.
            draftStore.loadDraft(success -> {
                progressDialog.dismiss();
                if (success) {
                    patientViewModel.selectById(draftStore.getPatientId());
                    metricsRecorder.setExamType(ExamType.DRAFT_EXAM);
                    if (getActivity() instanceof NavigationListener)
                        ((NavigationListener) getActivity()).onNavigate(Screen.CAPTURE, false, false);
                } else {
                    Toast.makeText(context, R.string.could_not_load_exam, Toast.LENGTH_LONG).show();
                }
            });

        } else {
            if (getActivity() instanceof NavigationListener) {
                ((NavigationListener) getActivity()).onNavigate(Screen.CAPTURE, false, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_start_mode, container, false);
        // Fills the @BindView fields and wires the @OnClick methods to their views.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onStatusChanged(DeviceListener.DeviceStatus status) {
        // READY and ALREADY_CONNECTED are the only statuses that start validation, and
        // DISCONNECTED is the only one that also clears the ready listener. PREPARING and the last
        // four error cases change text only and leave visibility as it was. A status not listed
        // here leaves the views untouched.
        switch (status) {
            case PREPARING:
                deviceStatusTextView.setText(R.string.preparing_device_msg);
                probeInfoTextView.setText(R.string.preparing_device_msg);
                break;
            case DISCONNECTED:
                deviceStatusTextView.setText(R.string.device_not_connected_msg);
                probeInfoTextView.setText(R.string.device_not_connected_msg);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                emagineLogo.setVisibility(View.VISIBLE);
                // Stops button releases until a later license callback registers the fragment
                // again.
                deviceController.clearReadyListener();
                break;
            case PERMISSION_NOT_GRANTED:
                deviceStatusTextView.setText(R.string.permission_not_granted);
                probeInfoTextView.setText(R.string.permission_not_granted);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                break;
            case ALREADY_CONNECTED:
            case READY:
                buttonsLayout.setVisibility(View.GONE);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                deviceStatusTextView.setText(R.string.validating_license);
                probeInfoTextView.setText(R.string.connected);
                requestLicenseValidation();
                break;
            case FIRMWARE_ERROR:
                deviceStatusTextView.setText(R.string.firmware_error);
                probeInfoTextView.setText(R.string.firmware_error);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                break;
            case DEVICE_NOT_SUPPORTED:
                deviceStatusTextView.setText(R.string.device_not_supported);
                probeInfoTextView.setText(R.string.device_not_supported);
                deviceStatusTextView.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                break;
            case DEVICE_INIT_ERROR:
                deviceStatusTextView.setText(R.string.device_init_error);
                probeInfoTextView.setText(R.string.device_init_error);
                break;
            case DEVICE_OPEN_ERROR:
                deviceStatusTextView.setText(R.string.device_open_error);
                probeInfoTextView.setText(R.string.device_open_error);
                break;
            case DEVICE_EEPROM_ERROR:
                deviceStatusTextView.setText(R.string.device_eeprom_error);
                probeInfoTextView.setText(R.string.device_eeprom_error);
                break;
            case ANOTHER_DEVICE_CONNECTED:
                deviceStatusTextView.setText(R.string.another_device_connected);
                probeInfoTextView.setText(R.string.another_device_connected);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast at attach if the host does not implement ToolbarHost.
            eventCallbacks = (ToolbarHost) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
        }
        this.context = context;
    }

    @Override
    public void onButtonReleased() {
        // Media items in the store reopen the draft; otherwise an emergency study starts. That
        // path can still ask to discard a draft that is saved or dirty but has no media.
        if (!draftStore.getMediaItems().isEmpty()) {
            onReturnStudy();
        } else {
            onEmergencyStudy();
        }
    }

    private void showLicenseDialog(AlertDialog dialog, int messageRes) {
        // The dialog is not shown here. HtmlMessageCallback.onError sets its message and shows it,
        // and onResponse does nothing, so the dialog appears only through onError.
        licenseRequester.writeTo(new HtmlMessageCallback(dialog, messageRes), deviceController.getFrameCount(), deviceController.getProbeName());
    }

    /**
     * Every callback does nothing unless isAdded() is true.
     */
    private class LicenseResultHandler implements LicenseListener {

        @Override
        public void onStarted() {
            // Shows the study buttons, hides the status text and registers the fragment as ready
            // listener.
            if (isAdded()) {
                buttonsLayout.setVisibility(View.VISIBLE);
                deviceStatusTextView.setVisibility(View.GONE);
                deviceController.setReadyListener(StartModeFragment.this);
                if (draftStore.hasSavedDraft() || draftStore.isDirty())
                    loadDraftButton.setVisibility(View.VISIBLE);
                emagineLogo.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onProgress(int remainingValidations) {
            // Does the same as onStarted, then shows a blocking warning whose title is formatted
            // with the count, for example 3 in uses_left_warning.
            if (isAdded()) {
                buttonsLayout.setVisibility(View.VISIBLE);
                deviceStatusTextView.setVisibility(View.GONE);
                deviceController.setReadyListener(StartModeFragment.this);
                if (draftStore.hasSavedDraft() || draftStore.isDirty())
                    loadDraftButton.setVisibility(View.VISIBLE);
                emagineLogo.setVisibility(View.INVISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setTitle(context.getString(R.string.uses_left_warning, remainingValidations));
                builder.setMessage(R.string.uses_left_warning_message);
                builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                builder.create().show();
            }
        }

        @Override
        public void onSuccess(LicenseResponse licenseResponse) {
            if (isAdded()) {
                // The status text becomes no_license for every error. Only the default branch
                // replaces it.
                deviceStatusTextView.setText(R.string.no_license);
                switch (licenseResponse.getError()) {
                    case ERROR_LICENSE_EXPIRED:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.license_expired);
                        builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                        AlertDialog alertDialog = builder.create();
                        // Expired and missing licenses hand the built dialog to showLicenseDialog,
                        // which adds the HTML message later.
                        showLicenseDialog(alertDialog, R.string.license_expired_message);
                        break;
                    case ERROR_NO_LICENSE:
                        builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.no_license);
                        builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                        alertDialog = builder.create();
                        showLicenseDialog(alertDialog, R.string.no_license_message);
                        break;
                    case ERROR_NO_RETRY:
                        builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.no_more_uses);
                        builder.setMessage(R.string.no_more_uses_message);
                        builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                        builder.create().show();
                        break;
                    case ANOTHER_REQUEST_ONGOING:
                        // No dialog here; only the no_license status text changes.
                        break;
                    case DEVICE_DATE_ERROR:
                        builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.error_validating_license);
                        // Each case with a fixed error code formats its own enum code into the
                        // message. The default branch uses the code from the response.
                        builder.setMessage(context.getString(R.string.validating_license_error_code_message, LicenseError.DEVICE_DATE_ERROR.getCode()));
                        builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                        builder.create().show();
                        break;
                    case LICENSE_INTEGRITY_ERROR:
                        builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.error_validating_license);
                        builder.setMessage(context.getString(R.string.validating_license_error_code_message, LicenseError.LICENSE_INTEGRITY_ERROR.getCode()));
                        builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                        builder.create().show();
                        break;
                    case ERROR_UNKNOWN:
                        builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.error_validating_license);
                        builder.setMessage(context.getString(R.string.validating_license_error_code_message, LicenseError.ERROR_UNKNOWN.getCode()));
                        builder.setPositiveButton(R.string.accept, (di, which) -> di.dismiss());
                        builder.create().show();
                        break;
                    default:
                        builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.error_validating_license);
                        builder.setMessage(context.getString(R.string.validating_license_error_code_message, licenseResponse.getError().getCode()));
                        builder.setPositiveButton(R.string.cancel, (di, which) -> di.dismiss());
                        builder.setNegativeButton(R.string.try_again, (di, which) -> {
                            di.dismiss();
                            // Inside this lambda, this is the LicenseResultHandler, so a retry
                            // sends its results back to onSuccess here.
                            licenseRequester.write(this, deviceController.getFrameCount(), deviceController.getProbeName());
                        });
                        builder.create().show();
                        deviceStatusTextView.setText(R.string.error_validating_license);
                }
            }
        }
    }

    /**
     * Holds a built dialog and a message resource with one format argument, and fills the message
     * in when an error arrives.
     */
    private class HtmlMessageCallback implements LicenseCallback {
        private final AlertDialog dialog;
        private final int messageResId;

        HtmlMessageCallback(AlertDialog dialog, int messageResId) {
            this.dialog = dialog;
            this.messageResId = messageResId;
        }

        @Override
        public void onResponse(LicenseResponse response) {
        }

        @Override
        public void onError(String message) {
            // The error text fills the resource's format argument, and the result is parsed as
            // HTML so links in it can be followed.
            dialog.setMessage(Html.fromHtml(context.getString(messageResId, message)));
            // The message view is looked up only after show, once the dialog has set up its
            // content. requireNonNull throws if that view is absent.
            dialog.show();
            // Make the textview clickable.
            ((TextView) Objects.requireNonNull(dialog.findViewById(android.R.id.message)))
                    .setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
