/*
 * Lists saved studies in a RecyclerView that is fed by a paged list from an activity-scoped
 * SessionViewModel. The user can filter by name through the toolbar SearchView or by date through
 * a DatePickerDialog, and filterMode holds the current choice. Each search calls searchByName or
 * searchByDate first and refreshStudyList second, which observes the resulting paged list and
 * attaches the adapter. Tapping a row finds the study file on external storage, then internal
 * storage, and opens it through StudyDraft behind a modal progress dialog. On success it copies
 * the study fields onto StudyDraft and navigates to the review screen, while a report callback
 * opens the study's PDF in an outside viewer.
 */
package com.brilator.app.ui.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.capture.StudyDraft;
import app.files.Logger;
import app.files.ReportPdf;
import app.navigation.NavigationListener;
import app.navigation.ToolbarHost;
import app.navigation.Screen;
import app.navigation.ReportListener;
import app.viewmodel.ScanListViewModel;
import app.viewmodel.SessionViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.entity.RecordBundle;
import com.brilator.app.ui.adapters.StudyAdapter;
import com.brilator.app.ui.views.text.PrefixTextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Screen that presents a list of saved studies.
 */
public class StudyListFragment extends Fragment
        implements ReportListener,
        View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        DialogInterface.OnCancelListener {

    /**
     * Tag under which the host adds this fragment; it also tags this fragment's log messages.
     * Public and not final, so any code can reassign it.
     */
    public static String fragmentTag = "study_list_fragment_tag";

    /**
     * Receives the file path in openStudy; after a successful open it supplies the patient id and
     * takes four study fields copied from the tapped record.
     */
    @Inject
    StudyDraft examLoader;

    @BindView(R.id.patientRecyclerView)
    RecyclerView recyclerView;

    /**
     * Shows the active filter: the name string, or the date string once the date picker opens.
     */
    @BindView(R.id.searchFilter)
    PrefixTextView searchFilterText;

    /**
     * Shows the current term: the none string after a reset, the submitted query, or the formatted
     * picked date.
     */
    @BindView(R.id.searchTerm)
    PrefixTextView searchTermText;

    /**
     * Built in onActivityCreated with this fragment for both arguments; onClick only acts on row
     * views whose tag is a RecordBundle.
     */
    private StudyAdapter studyAdapter;

    /**
     * Activity-scoped, so fragments asking for it from the same activity get the same instance and
     * see the patient selected after a study loads.
     */
    private ScanListViewModel patientViewModel;

    private SessionViewModel studyListViewModel;

    /**
     * Set only in onCreateOptionsMenu; onCancel and onDateSet dereference this and searchView, so
     * they rely on the menu having been created first.
     */
    private MenuItem searchMenuItem;

    private SearchView searchView;

    private Context context;

    /**
     * Null after onDetach, which is why onResume checks it.
     */
    private ToolbarHost eventCallbacks;

    /**
     * Starts as NAME. The filter popup sets NAME or DATE, and a submitted text query always resets
     * it to NAME; the value is passed into every search call.
     */
    private SessionViewModel.SessionSortOrder filterMode = SessionViewModel.SessionSortOrder.NAME;

    /**
     * The host must implement ToolbarHost. A host that doesn't fails here at attach time rather
     * than later at first use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.eventCallbacks = (ToolbarHost) context;
            this.context = context;
        } catch (ClassCastException e) {
            // The host's toString is put in the message so the crash names the activity that lacks
            // the interface.
            throw new ClassCastException(context.toString() + " must implement eventFragmentCallbacks");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_menu_patient_list, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        // In DATE mode, tapping the search icon opens the date picker instead of waiting for typed
        // text; in NAME mode the tap does nothing extra.
        searchView.setOnSearchClickListener(view -> {
            if (filterMode == SessionViewModel.SessionSortOrder.DATE) {
                view.clearFocus();
                showDatePicker();
            }
        });

        // Setup the text listener for when the user submits a query
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A typed query is always a name search, even if the date filter was chosen
                // before, so both the mode and its label switch back.
                filterMode = SessionViewModel.SessionSortOrder.NAME;
                searchFilterText.setPrefixedText(R.string.name);

                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                // The search field is collapsed before the list reloads, so the query shows only
                // in searchTermText.
                searchMenuItem.collapseActionView();

                searchTermText.setPrefixedText(query);

                studyListViewModel.searchByName(
                        StudyListFragment.this, query, filterMode);
                refreshStudyList();
                // Returning false also lets the SearchView run its own default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // No live filtering happens: the list changes only on submit.
                return false;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        // Clear the search whenever the search view is attached
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Each time the search view is attached to a window, the search resets to a null
                // term with NONE order and reloads, before anything is typed.
                searchTermText.setPrefixedText(R.string.none);
                studyListViewModel.searchByName(StudyListFragment.this,
                        null, SessionViewModel.SessionSortOrder.NONE);
                refreshStudyList();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            // Show the filter options as a popup menu anchored to the filter action
            PopupMenu popup =
                    new PopupMenu(
                            this.context, Objects.requireNonNull(this.getActivity()).findViewById(R.id.action_filter), 0);

            popup.getMenuInflater().inflate(R.menu.study_list_filter_popup_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(
                    menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.filter_name:
                                filterMode = SessionViewModel.SessionSortOrder.NAME;
                                searchFilterText.setPrefixedText(R.string.name);
                                break;

                            case R.id.filter_date:
                                // filterMode stays DATE even if the picker is then cancelled, so a
                                // later tap on the search icon opens the picker again.
                                filterMode = SessionViewModel.SessionSortOrder.DATE;
                                showDatePicker();
                                break;
                        }
                        return true;
                    });
            popup.show();
        }

        return true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_patient_list, container, false);
        // Fills the @BindView fields, which are null until this runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supplies examLoader before any click can reach onClick.
        MyApplication.getComponent().inject(this);
        // Without this, onCreateOptionsMenu is never called and the search and filter actions
        // don't appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MyApplication.getComponent().inject(this);

        // Acquire the view model
        studyListViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(SessionViewModel.class);
        patientViewModel = ViewModelProviders.of(getActivity()).get(ScanListViewModel.class);

        // Create adapter for patient list
        studyAdapter = new StudyAdapter(this, this);

        // Bind list of patients to the view with an adapter
        studyListViewModel.searchByName(this, null, SessionViewModel.SessionSortOrder.NONE);
        // The first load uses a null term and NONE order, the same reset the search view does on
        // attach.
        refreshStudyList();
    }

    /**
     * Opens the PDF report of the given study, if the report file exists.
     */
    @Override
    public void onOpenReport(RecordBundle session) {
        // The path is derived from the patient's id number and the study's creation time, so a
        // study without a generated report has no file there.
        String reportPath = ReportPdf.buildReportPath(
                session.patient.getIdNumber(),
                session.study.getCreatedAt());
        File reportFile = new File(reportPath);
        if (reportFile.exists()) {
            // A content URI from the app's file provider: a plain file URI may not leave the app
            Uri reportUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", reportFile);

            // setup intent specifying PDF display and available activities
            Intent intentViewReport = new Intent(Intent.ACTION_VIEW);
            intentViewReport.setDataAndType(reportUri, "application/pdf");

            // check that the intent can be used
            if (intentViewReport.resolveActivity(requireActivity().getPackageManager()) == null) {
                Toast.makeText(requireContext(),
                        R.string.open_report_no_app_available,
                        Toast.LENGTH_LONG).show();
                Logger.logErrorMessage(fragmentTag, "No app available to open PDF files.");
            } else {
                // launch activity
                intentViewReport.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentViewReport.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intentViewReport);
            }
        } else {
            Toast.makeText(requireContext(),
                    R.string.report_file_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the date picker only collapses the search view; filterMode and the label stay
        // on date.
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        searchMenuItem.collapseActionView();
    }

    /**
     * Fires when a record row is selected.
     *
     * @param v the clicked row view
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof RecordBundle) {
            RecordBundle selectedExam = (RecordBundle) v.getTag();
            // The study is selected before the file lookup, so the selection changes even when
            // loading then fails.
            studyListViewModel.selectById(selectedExam.study.getId());

            // Try opening the file from external storage first
            String filename = null;
            // For folder name F and study id S, the first candidate is the external storage root
            // plus /ImagingApp/studies/F/S; the fallback is getFilesDir plus /studies/F/S.
            // External storage wins when both exist.
            File f = new File(Environment.getExternalStorageDirectory().toString()
                    + "/ImagingApp/studies/" + selectedExam.patient.getFolderName() + "/"
                    + selectedExam.study.getStudyId());
            if (f.exists()) {
                filename = f.getPath();
            } else {
                // Not on external storage, try opening the file from internal storage
                f = new File(context.getFilesDir().toString()
                        + "/studies/" + selectedExam.patient.getFolderName() + "/"
                        + selectedExam.study.getStudyId());
                if (f.exists()) {
                    filename = f.getPath();
                }
            }

            if (filename != null) {
                final ProgressDialog progressDialog =
                        new ProgressDialog(this.context, R.style.ProgressDialog);
                progressDialog.setTitle(R.string.loading_exam_title);
                progressDialog.setMessage(this.context.getString(R.string.loading_exam_text));
                // The dialog can't be dismissed by the user; only the openStudy callback closes
                // it, on success or on failure.
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                examLoader.openStudy(
                        filename,
                        (boolean isSuccessful) -> {
                            progressDialog.dismiss();
                            if (isSuccessful) {
                                // Update selected patient
                                patientViewModel.selectById(examLoader.getPatientId());
                                examLoader.setReferringPhysician(selectedExam.study.getReferringPhysician());
                                examLoader.setPerformingPhysician(selectedExam.study.getPerformingPhysician());
                                examLoader.setStudyDescription(selectedExam.study.getStudyDescription());
                                examLoader.setAccessionNumber(selectedExam.study.getAccessionNumber());

                                // Navigation happens only when getActivity() implements NavigationListener;
                                // otherwise the study loads with no screen change.
                                if (getActivity() instanceof NavigationListener) {
                                    ((NavigationListener) getActivity())
                                            .onNavigate(Screen.REVIEW, true, false);
                                }
                            } else {
                                Toast.makeText(this.context,
                                        R.string.could_not_load_exam, Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                // Neither candidate path exists, so no dialog is shown and the load is not
                // attempted.
                Toast.makeText(this.context,
                        R.string.could_not_load_exam, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        searchMenuItem.collapseActionView();

        // DatePicker months and GregorianCalendar months both count from zero, so monthOfYear
        // passes through unchanged; the time is local midnight of the picked day.
        GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        Date date = gc.getTime();

        // Formatted in the device locale's default date style.
        searchTermText.setPrefixedText(DateFormat.getDateInstance().format(date));

        // filterMode is DATE on the normal path, since the picker opens only from the date filter
        // or from the search icon in DATE mode.
        studyListViewModel.searchByDate(StudyListFragment.this, date, filterMode);
        refreshStudyList();
    }

    private void showDatePicker() {
        // Use the current date as the default date in the picker
        Date now = new Date();
        Calendar c = new GregorianCalendar();
        c.setTime(now);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        // Calendar.DATE is the day of the month, matching the dayOfMonth argument of the dialog.
        int day = c.get(Calendar.DATE);

        // Create a new instance of DatePickerDialog and show it
        DatePickerDialog dialog = new DatePickerDialog(this.context, this, year, month, day);
        // A cancelled picker reaches onCancel, which collapses the search view.
        dialog.setOnCancelListener(this);

        DatePicker picker = dialog.getDatePicker();
        // The upper bound is the current moment, so future days can't be picked; the lower bound
        // is the start of 1900.
        picker.setMaxDate(new Date().getTime());
        picker.setMinDate(new GregorianCalendar(1900, 0, 1).getTimeInMillis());
        dialog.setTitle(R.string.date_search);

        // The label switches to date as soon as the picker opens, before any day is chosen.
        searchFilterText.setPrefixedText(R.string.date);

        dialog.show();
    }

    private void refreshStudyList() {
        // Observes whatever LiveData getPagedList returns after the preceding search call, so
        // callers run the search first; submitList hands each new page list to the adapter.
        studyListViewModel.getPagedList().observe(this,
                studies -> {
                    studyAdapter.submitList(studies);
                });

        this.recyclerView.setAdapter(studyAdapter);
        // The adapter and a new LinearLayoutManager are set again on every call.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null check needed because onDetach clears eventCallbacks.
        if (eventCallbacks != null) {
            eventCallbacks.setTitle(R.string.study_list);
            eventCallbacks.showToolbar();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means the fragment doesn't hold the activity after
        // detaching.
        eventCallbacks = null;
    }
}
