/*
 * Collects patient and study details for a new exam, then stores the patient and opens the capture
 * screen. The host activity's ScanListViewModel may hold a selected patient. With none, the
 * identity fields start unfocusable; with one, its values fill the form, and onChanged refills it
 * on later selections. A spinner date dialog writes the birth date through onDateSet, and the sex
 * and preset spinners write into the sex field and the ScanViewModel's current preset.
 * onStartStudy checks the probe and the required fields and chooses between inserting a new
 * patient and replacing the selected one; saveStudy then fills the injected StudyDraft, applies
 * the preset and navigates.
 */
package com.brilator.app.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.capture.ImageController;
import app.capture.ParameterManager;
import app.capture.StudyDraft;
import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;
import app.viewmodel.ScanListViewModel;
import app.viewmodel.ScanViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTouch;

import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.entity.ScanConfig;
import com.brilator.app.persistence.entity.ScanRecord;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Acts as the Observer of the selected patient, as the sex spinner's selection listener and as the
 * date dialog's callback; the preset spinner uses its own anonymous listener instead.
 */
public class NewStudyFragment extends Fragment implements Observer<ScanRecord>,
        AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener
{
    public static String NEW_STUDY_FRAGMENT_TAG = "new_study_fragment_tag";

    @Inject
    ParameterManager parameterManager;
    @Inject
    ImageController deviceManager;
    @Inject
    StudyDraft studyInfo;

    @BindView(R.id.identification) EditText idEditText;
    @BindView(R.id.patientFirstName) EditText firstNameEditText;
    @BindView(R.id.patientLastName) EditText lastNameEditText;
    @BindView(R.id.dateText) EditText birthDateText;
    @BindView(R.id.sex_spinner) AppCompatSpinner sexSpinner;
    @BindView(R.id.preset_spinner) AppCompatSpinner presetSpinner;
    @BindView(R.id.referringPhysician) EditText referringPhysicianEditText;
    @BindView(R.id.accessionNumber) EditText accessionNumberEditText;
    @BindView(R.id.examDescription) EditText examDescriptionEditText;

    /**
     * Builds the birth date; it starts at the current instant, and onDateSet replaces only year,
     * month and day, so the other fields carry over from whatever this calendar last held.
     */
    private Calendar calendar = new GregorianCalendar();
    private DatePickerDialog datePickerDialog;
    private ToolbarHost callbacks;
    /**
     * Set only by onDateSet and populateFields, and passed to the new ScanRecord in onStartStudy.
     */
    private Date birthDate;
    /**
     * One of 'M', 'F', 'O' for sex spinner positions 0, 1, 2, or null after onNothingSelected.
     */
    private Character sex  = 'M';
    /**
     * While true, the next sex spinner selection is not treated as a user choice and does not pull
     * focus to the birth date; it is set again when the view is destroyed and when a record is
     * loaded.
     */
    private boolean skipInitialSexSelection = true;
    /**
     * Set once focus has been sent to the birth date from the sex spinner and never cleared, so
     * that jump happens at most once per fragment instance.
     */
    private boolean birthDateFocusRequested = false;
    private ScanListViewModel patientViewModel;
    private ScanViewModel presetViewModel;
    private Context context;
    private LiveData<ScanRecord> patientLiveData;


    /**
     * Configs in the order PresetAdapter shows them, after its extra default row at position 0.
     */
    private ArrayList<ScanConfig> presets;

    public NewStudyFragment() {}

    /**
     * Used while no patient is selected; onChanged re-enables these fields when a record arrives.
     */
    private void disableInputFields() {
        birthDateText.setFocusable(false);
        idEditText.setFocusable(false);
        firstNameEditText.setFocusable(false);
        lastNameEditText.setFocusable(false);
        sexSpinner.setFocusable(false);
    }

    private void enableInputFields() {
        birthDateText.setFocusable(true);
        idEditText.setFocusableInTouchMode(true);
        firstNameEditText.setFocusableInTouchMode(true);
        lastNameEditText.setFocusableInTouchMode(true);
        sexSpinner.setFocusableInTouchMode(true);
    }



    /**
     * Clears old errors on the four required fields, then marks every missing one instead of
     * stopping at the first. The birth date only needs some text, while the three text fields go
     * through isFilled, which also rejects whitespace-only input.
     */
    private boolean validateInputs() {
        boolean validFields = true;
        birthDateText.setError(null);
        idEditText.setError(null);
        firstNameEditText.setError(null);
        lastNameEditText.setError(null);
        if (!isFilled(idEditText.getText().toString())) {
            idEditText.setError(getString(R.string.field_required));
            validFields = false;
        }
        if (!isFilled(firstNameEditText.getText().toString())) {
            firstNameEditText.setError(getString(R.string.field_required));
            validFields = false;
        }
        if (!isFilled(lastNameEditText.getText().toString())) {
            lastNameEditText.setError(getString(R.string.field_required));
            validFields = false;
        }
        if (birthDateText.getText().length() == 0) {
            birthDateText.setError(getString(R.string.field_required));
            validFields = false;
        }

        return validFields;
    }

    /**
     * Clears the field's error mark on any focus change, whether gaining or losing focus.
     */
    @OnFocusChange({R.id.identification, R.id.patientFirstName, R.id.patientLastName,
            R.id.referringPhysician, R.id.accessionNumber})
    public void onErrorTextFocus(View v) {
        ((TextView)v).setError(null);
    }

    @Override
    public void onDestroyView() {
        // The spinner in a recreated view reports its first selection again, so that callback must
        // be skipped once more.
        skipInitialSexSelection = true;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onResume checks callbacks for null because it is cleared here.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only in onAttach; may be null if the fragment has been detached.
        if (callbacks != null) {
            callbacks.setTitle(R.string.start_exam);
            callbacks.showToolbar();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the preset choice to the default and reloads parameters from the
        // probe; a preset only takes effect when saveStudy applies it.
        presetViewModel.clearCurrent();
        parameterManager.loadFromProbe();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModels are scoped to the parent activity
        patientViewModel = ViewModelProviders.of(getActivity()).get(ScanListViewModel.class);
        presetViewModel = ViewModelProviders.of(getActivity()).get(ScanViewModel.class);
        // May be null; every later use checks for null before reading its value.
        patientLiveData = patientViewModel.getSelected();
        // Date pick dialog
        Date today = new Date();
        Calendar todayCalendar = new GregorianCalendar();
        todayCalendar.setTime(today);
        // Today's date is both the dialog's starting date and its upper limit; Calendar months are
        // zero-based, so minDate(1900, 0, 1) is 1 January 1900.
        int maxYear = todayCalendar.get(Calendar.YEAR);
        int maxMonth = todayCalendar.get(Calendar.MONTH);
        int maxDay = todayCalendar.get(Calendar.DAY_OF_MONTH);


        SpinnerDatePickerDialogBuilder spinnerBuilder = new SpinnerDatePickerDialogBuilder();
        spinnerBuilder.context(context);
        spinnerBuilder.callback(this); // Set this fragment as date listener
        spinnerBuilder.spinnerTheme(R.style.NumberPickerStyle);
        spinnerBuilder.showTitle(true);
        spinnerBuilder.showDaySpinner(true);
        spinnerBuilder.defaultDate(maxYear, maxMonth, maxDay); // Initial date
        spinnerBuilder.maxDate(maxYear, maxMonth, maxDay); // Max date
        spinnerBuilder.minDate(1900, 0 , 1); // Min date
        datePickerDialog = spinnerBuilder.build();
        datePickerDialog.setTitle(R.string.birth_date);

        // Focus arriving on the birth date opens the dialog and hides the keyboard, so the date is
        // picked rather than typed; the click listener below covers taps on a field that already
        // has focus, and it also clears the error mark.
        birthDateText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view.hasFocus()) {
                    datePickerDialog.show();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                birthDateText.setError(null);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                datePickerDialog.show();
            }
        });

        sexSpinner.setOnItemSelectedListener(this);
        // Fetched once per view creation, using the value deviceManager.getFrameCount() returns as
        // the lookup key.
        presets = new ArrayList<>(presetViewModel.findByProbeType(deviceManager.getFrameCount()));
        presetSpinner.setAdapter(new PresetAdapter(context, R.layout.spinner_text_view, presets));
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the adapter's extra default row, so spinner position 2 maps to
                // presets index 1; choosing the default clears the current preset, so saveStudy
                // applies none.
                if (pos == 0) { // Default
                    presetViewModel.clearCurrent();
                } else {
                    presetViewModel.selectById(presets.get(pos - 1).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // With no selected patient, the identity fields stay unfocusable until onChanged delivers
        // one; with a selection, the form is filled now, and observing keeps it in step with later
        // selections.
        if (patientLiveData != null) {
            if (patientLiveData.getValue() == null) {
                disableInputFields();
            } else {
                populateFields(patientLiveData.getValue());
            }
            patientLiveData.observe(this, this);
        }


        // The keyboard's Next action on the last name moves focus to the sex spinner and opens its
        // list. Returning true consumes every editor action, including actions other than Next.
        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    textView.clearFocus();
                    sexSpinner.setFocusable(true);
                    sexSpinner.setFocusableInTouchMode(true);
                    sexSpinner.requestFocus();
                    sexSpinner.performClick();
                }

                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, which reads the injected managers.
        MyApplication.getComponent().inject(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_study, container, false);
        // The annotated view fields stay null until this binding runs, which happens before
        // onActivityCreated uses them.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Copies a record into the form and the birth date state, then rebuilds the date dialog so it
     * opens on the record's birth date, still capped at today. Setting skipInitialSexSelection
     * before setSelection keeps this programmatic choice from pulling focus to the birth date. A
     * sex other than 'M', 'F' or 'O' leaves the spinner where it was.
     */
    private void populateFields(ScanRecord record) {
        calendar.setTime(record.getBirthDate());
        birthDate = record.getBirthDate();
        idEditText.setText(record.getIdNumber());
        firstNameEditText.setText(record.getFirstName());
        lastNameEditText.setText(record.getLastName());
        sex = record.getSex();
        skipInitialSexSelection = true;

        switch(sex) {
            case 'M':
                sexSpinner.setSelection(0);
                break;
            case 'F':
                sexSpinner.setSelection(1);
                break;
            case 'O':
                sexSpinner.setSelection(2);
                break;
        }

        birthDateText.setText(DateFormat.getDateInstance().format(record.getBirthDate()));
        birthDateText.setError(null);
        // Date pick dialog
        Date today = new Date();
        Calendar todayCalendar = new GregorianCalendar();
        todayCalendar.setTime(today);
        int maxYear = todayCalendar.get(Calendar.YEAR);
        int maxMonth = todayCalendar.get(Calendar.MONTH);
        int maxDay = todayCalendar.get(Calendar.DAY_OF_MONTH);

        // todayCalendar is reused for the birth date once the maximum has been read from it.
        todayCalendar.setTime(record.getBirthDate());

        SpinnerDatePickerDialogBuilder spinnerBuilder = new SpinnerDatePickerDialogBuilder();
        spinnerBuilder.context(context);
        spinnerBuilder.callback(NewStudyFragment.this); // Set this fragment as date listener
        spinnerBuilder.spinnerTheme(R.style.NumberPickerStyle);
        spinnerBuilder.showTitle(true);
        spinnerBuilder.showDaySpinner(true);
        spinnerBuilder.defaultDate(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH),
                todayCalendar.get(Calendar.DAY_OF_MONTH)); // Initial date
        spinnerBuilder.maxDate(maxYear, maxMonth, maxDay); // Max date
        spinnerBuilder.minDate(1900, 0 , 1); // Min date
        datePickerDialog = spinnerBuilder.build();
    }

    @Override
    public void onChanged(ScanRecord patientRecord) {
        // A cleared selection leaves the form's current contents in place.
        if (patientRecord == null) {
            return;
        }

        enableInputFields();
        populateFields(patientRecord);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // This makes sure that the container activity has implemented the interface
            callbacks = (ToolbarHost) context;
            // Kept for toasts, dialogs, the date picker and the preset adapter.
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement eventFragmentCallbacks");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_menu_new_study, menu);
    }

    @OnClick(R.id.startStudyButton)
    public void onStartStudy() {
        // The probe check comes first, so nothing is validated or saved while the device is not
        // ready.
        if (!deviceManager.isProbeReady()) {
            Toast.makeText(context, R.string.device_not_ready_or_disconnected,
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (!validateInputs()) {
            Toast.makeText(getActivity(), R.string.missing_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        final ScanRecord record = new ScanRecord(idEditText.getText().toString(),
                firstNameEditText.getText().toString(), lastNameEditText.getText().toString(),
                birthDate, sex);

        // No LiveData and no selection behave alike: insert a new patient if the ID number is
        // unused. With a selection, an unchanged ID number replaces that patient, and a changed
        // one asks whether to create a new patient or edit the selected one.
        if (patientLiveData != null) {
            if (patientLiveData.getValue() == null) {
                if (!patientViewModel.exists(record.getIdNumber())) {
                    saveStudy(record);
                } else {
                    idEditText.setError(getString(R.string.patient_id_already_exist));
                }
            } else {
                // For example, with selected patient 'A100', typing 'A200' opens the dialog, while
                // keeping 'A100' goes straight to the replace branch.
                if (!record.getIdNumber().equals(patientLiveData.getValue().getIdNumber())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Back and outside touches do not close it, so one of the two buttons has to
                    // be chosen.
                    builder.setCancelable(false);
                    builder.setTitle(R.string.patient_id_edited);
                    builder.setMessage(R.string.patient_id_edited_message);

                    builder.setPositiveButton(R.string.create_new, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The ID number is checked when the button is pressed; if it is taken,
                            // only the field's error mark is set and nothing is saved.
                            if (!patientViewModel.exists(record.getIdNumber())) {
                                dialogInterface.dismiss();
                                saveStudy(record);
                            } else {
                                idEditText.setError(getString(R.string.patient_id_already_exist));
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Copies the selected patient's ID, so the existing row is overwritten
                            // under the new ID number. Both choices reject an ID number in use.
                            if (!patientViewModel.exists(record.getIdNumber())) {
                                record.setId(patientLiveData.getValue().getId());
                                dialogInterface.dismiss();
                                saveStudy(record);
                            } else {
                                idEditText.setError(getString(R.string.patient_id_already_exist));
                            }
                        }
                    });

                    builder.show();
                } else {
                    // Same ID number: the record keeps the selected patient's ID and replaces it.
                    record.setId(patientLiveData.getValue().getId());
                    saveStudy(record);
                }
            }
        } else {
            if (!patientViewModel.exists(record.getIdNumber())) {
                saveStudy(record);
            } else {
                idEditText.setError(getString(R.string.patient_id_already_exist));
            }
        }
    }

    /**
     * The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged; picking 5
     * March 1980 arrives as (1980, 2, 5). Time-of-day fields are not reset here.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.calendar.set(Calendar.YEAR, year);
        this.calendar.set(Calendar.MONTH, month);
        this.calendar.set(Calendar.DAY_OF_MONTH, day);
        birthDate = this.calendar.getTime();
        birthDateText.setText(DateFormat.getDateInstance().format(birthDate));
        birthDateText.setError(null);
    }

    /**
     * insert returns the new row ID, which becomes the selected patient and the draft's patient
     * ID. The draft is discarded before the study fields are written; the performing physician
     * comes from the stored preference, or empty text when none is saved.
     */
    private void saveStudy(ScanRecord record) {
        long recordId = patientViewModel.insert(record);
        patientViewModel.selectById(recordId);
        studyInfo.discardDraft();
        studyInfo.setAccessionNumber(accessionNumberEditText.getText().toString());
        studyInfo.setReferringPhysician(referringPhysicianEditText.getText().toString());
        studyInfo.setStudyDescription(examDescriptionEditText.getText().toString());
        studyInfo.setPatientId(recordId);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        String defaultDocName = prefs.getString(
                context.getString(R.string.preference_doctor_name), "");
        studyInfo.setPerformingPhysician(defaultDocName);
        ScanConfig config = presetViewModel.getCurrent();

        // Null means the default row was chosen, and parameterManager is not changed here.
        if (config != null) {
            parameterManager.applyConfig(config);
        }

        // Hides the keyboard before leaving the screen; getView is checked because the view may
        // already be gone.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            View view = getView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        ((NavigationListener) getActivity()).onNavigate(Screen.CAPTURE, false, true);
    }


    /**
     * Rejects empty and whitespace-only text: split drops trailing empty strings, so "   " yields
     * an empty array, while " a" yields ["", "a"] and passes.
     */
    private boolean isFilled(String input) {
        return input.length() != 0 && input.split("\\s").length != 0;
    }

    /**
     * Positions map to 'M', 'F', 'O'. The first call after the view is made or a record is loaded
     * only clears the skip flag. After that, a choice made while the birth date is still empty
     * sends focus there, and the date field's focus listener then opens the dialog; this happens
     * at most once.
     */
    @Override
    public void onItemSelected (AdapterView<?> parent, View view, int position,
                                long rowId) {
        switch (position) {
            case 0:
                sex = 'M';
                break;
            case 1:
                sex = 'F';
                break;
            case 2:
                sex = 'O';
                break;
        }
        if (skipInitialSexSelection || birthDateFocusRequested) {
            skipInitialSexSelection = false;
        } else if (TextUtils.isEmpty(birthDateText.getText().toString())) {
            birthDateText.requestFocus();
            birthDateFocusRequested = true;
        }
    }

    @Override
    public void onNothingSelected (AdapterView<?> parent) {
        // Null reaches ScanRecord as-is if onStartStudy runs in this state.
        sex = null;
    }

    /**
     * Clears the selected patient before going to the patient list; every item is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_select_patient) {
            patientViewModel.clearSelected();
            if (getActivity() instanceof NavigationListener) {
                ((NavigationListener) getActivity()).onNavigate(Screen.PATIENTS, true, false);
            }
        }
        return true;
    }

    /**
     * While a finger is down on the multiline description, the parent may not intercept the touch,
     * so the field scrolls its own text instead of the surrounding view; ACTION_UP hands
     * interception back. Returning false lets the EditText still handle the event.
     */
    @OnTouch(R.id.examDescription)
    public boolean onTouchMultilineText(View view, MotionEvent event) {
        if (view.getId() == R.id.examDescription) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return false;
    }

    /**
     * Shows an extra default row at position 0 ahead of the configs, so adapter position n
     * displays list item n-1; the row layout must be a bare TextView.
     */
    private class PresetAdapter extends ArrayAdapter<ScanConfig> {
        private final LayoutInflater inflater;
        private final int layoutResId;

        PresetAdapter(Context context, int layoutResId, ArrayList<ScanConfig> list) {
            super(context, layoutResId, list);
            inflater = LayoutInflater.from(context);
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            // One more than the list for the default row, so an empty list still shows one row.
            return super.getCount() + 1;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            if (null == view) {
                view = inflater.inflate(layoutResId, parent, false);
            }

            TextView item;

            // A layout whose root is not a TextView fails here with an IllegalStateException
            // carrying the cause.
            try {
                item = (TextView) view;
            } catch (ClassCastException ex) {
                Log.e("PresetsAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "PresetsAdapter requires the resource ID to be a TextView", ex);
            }
            if (position == 0) { // Default preset
                item.setText(R.string.default_preset);
            } else {
                item.setText(Objects.requireNonNull(getItem(position - 1)).getName());
            }

            return view;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            TextView item;

            try {
                item = (TextView) convertView;
            } catch (ClassCastException ex) {
                Log.e("PresetsAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "PresetsAdapter requires the resource ID to be a TextView", ex);
            }

            // Tapping the shown text opens the spinner's list, since this view now receives the
            // click.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    presetSpinner.performClick();
                }
            });

            if (position == 0) { // Default preset
                item.setText(getString(R.string.default_preset));
            } else {
                item.setText(Objects.requireNonNull(getItem(position - 1)).getName());
            }

            return convertView;
        }
    }
}
