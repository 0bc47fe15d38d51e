/*
 * Drives the home activity under Robolectric through the new study form, the patient list and the
 * study list, checking views, dialogs and the database rather than calling fragment logic
 * directly. Each test starts the app through AppHost and steers it with clicks, menu actions and
 * dialog buttons. It idles or waits after each step because lists, saves and captures finish
 * asynchronously. The home and freeze fields are shared by the helpers and tearDown. The screen,
 * list, rowText and text helpers always read whatever fills the activity at that moment, so they
 * only work after the navigation that shows it.
 */
package com.brilator.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.viewmodel.ScanListViewModel;
import app.viewmodel.SessionViewModel;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.ScanRecord;
import com.brilator.app.ui.activities.HomeActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** New study form, patient list and study list, from the start screen behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class PatientsAndStudiesTest {

    /**
     * Set when a test starts the app; every helper reads views through it, so helpers can only run
     * after openNewStudy or AppHost.startApp.
     */
    private HomeActivity home;
    /**
     * Only the saved-study test assigns this; the other tests leave it null, so tearDown skips the
     * discard for them.
     */
    private FreezeModeFragment freeze;

    @After
    public void tearDown() {
        // The draft's items are kept in a static list.
        if (freeze != null) {
            // Discarding here keeps the captured image from carrying over into the next test's
            // draft through that static list.
            freeze.examManager.discardDraft();
        }
    }

    @Test
    public void newStudyFormChecksFieldsAndStoresTwoPatients() throws IOException {
        openNewStudy();
        // A start with every field empty must flag all four required fields at once, not just the
        // first one found.
        click(R.id.startStudyButton);
        String required = home.getString(R.string.field_required);
        for (int field : new int[]{R.id.identification, R.id.patientFirstName, R.id.patientLastName, R.id.dateText}) {
            assertEquals(required, error(field));
        }
        // A last name made only of blanks counts as empty, so only that field stays flagged, the
        // filled id loses its error, and the form stays open.
        fill("P-1", "Ann", "   ");
        click(R.id.startStudyButton);
        assertEquals(required, error(R.id.patientLastName));
        assertNull(error(R.id.identification));
        assertTrue(screen() instanceof NewStudyFragment);

        // With every field valid and spinner position 1 chosen, start stores the patient with sex
        // F, as asserted below, and moves on to capture.
        fill("P-1", "Ann", "Smith");
        ((Spinner) home.findViewById(R.id.sex_spinner)).setSelection(1);
        AppHost.idle();
        // The form object is kept after it leaves the screen because its studyInfo carries the id
        // of the patient the start click stored.
        NewStudyFragment form = (NewStudyFragment) screen();
        click(R.id.startStudyButton);
        assertTrue(screen() instanceof CaptureModeFragment);
        // The patient is read straight from the Room DAO, so these assertions check what was
        // persisted, not what the form shows.
        ScanRecord first = patient(form.studyInfo.getPatientId());
        assertEquals("P-1", first.getIdNumber());
        assertEquals("Smith", first.getLastName());
        assertEquals(Character.valueOf('F'), first.getSex());

        // The form opens on the patient just stored; a new id asks to create a new patient.
        newStudyAgain();
        assertEquals("P-1", text(R.id.identification));
        fill("P-2", "Bob", "Jones");
        click(R.id.startStudyButton);
        // Changing the id of the preloaded patient raises this confirmation; positive stores P-2
        // as a new row and leaves P-1's row untouched, as the two lookups below check.
        AlertDialog edited = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.patient_id_edited_message),
                ((TextView) edited.findViewById(android.R.id.message)).getText().toString());
        edited.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(screen() instanceof CaptureModeFragment);
        assertEquals("Jones", patient(form.studyInfo.getPatientId()).getLastName());
        assertEquals("Smith", patient(first.getId()).getLastName());

        // Giving the selected patient an id already in use is refused.
        newStudyAgain();
        ((EditText) home.findViewById(R.id.identification)).setText("P-1");
        // The negative button keeps the selected patient, P-2, and tries to rename it to P-1;
        // because P-1 already belongs to another row, the form shows an error on the id and stays
        // open.
        click(R.id.startStudyButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals(home.getString(R.string.patient_id_already_exist), error(R.id.identification));
        assertTrue(screen() instanceof NewStudyFragment);
    }

    @Test
    public void patientListFindsPatientsByNameAndByIdAndFillsTheForm() throws IOException {
        // Two patients are stored first, P-1 directly and P-2 through the new-patient
        // confirmation, and then a fresh form is opened so the menu offers the patient list.
        openNewStudy();
        fill("P-1", "Ann", "Smith");
        click(R.id.startStudyButton);
        newStudyAgain();
        fill("P-2", "Bob", "Jones");
        click(R.id.startStudyButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        newStudyAgain();

        shadowOf(home).clickMenuItem(R.id.action_select_patient);
        AppHost.idle();
        assertTrue(screen() instanceof PatientListFragment);
        // waitForRows checks both the adapter count and the laid-out children, so the rows can be
        // read right afterwards.
        waitForRows(2);
        // A lowercase part of the last name finds Smith, so the name search ignores case.
        search("smi");
        waitForRows(1);
        assertEquals("Smith", rowText(0, R.id.lastNameTextView));
        search("Bob");
        // the row found for "smi" shows until the new search comes back
        AppHost.waitFor(() -> list().getChildCount() == 1 && !"Smith".equals(rowText(0, R.id.lastNameTextView)), 5000);
        // Bob is matched by first name, and the row shows that patient's id.
        assertEquals("P-2", rowText(0, R.id.identificationTextView));

        // Popup item 1 switches the search to the id; the label under the toolbar then reads the
        // filter prefix followed by the id string.
        shadowOf(home).clickMenuItem(R.id.action_filter);
        pickPopupItem(1);
        assertEquals(home.getString(R.string.search_filter_prefix) + home.getString(R.string.id), text(R.id.searchFilter));
        // With the id filter, a last name no longer matches anything.
        search("Smith");
        waitForRows(0);
        search("P-1");
        waitForRows(1);
        // Tapping a row returns to the new study form with that patient's fields filled in.
        list().getChildAt(0).performClick();
        AppHost.idle();
        assertTrue(screen() instanceof NewStudyFragment);
        assertEquals("P-1", text(R.id.identification));
        assertEquals("Ann", text(R.id.patientFirstName));
        assertEquals("Smith", text(R.id.patientLastName));
    }

    @Test
    public void savedStudyIsListedFoundByNameAndDateAndOpensInReviewAndItsReport() throws Exception {
        // The storage location preference is set to the public value, which places the report
        // under the external storage directory checked further down.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString(AppHost.app().getString(R.string.preference_storage_location_name),
                        AppHost.app().getString(R.string.preference_storage_location_public_value))
                .commit();
        openNewStudy();
        fill("P-1", "Ann", "Smith");
        click(R.id.startStudyButton);
        // Freeze once frames came, save an image, finish and save the study with its report.
        CaptureModeFragment capture = (CaptureModeFragment) screen();
        // The test waits until the capture sink holds at least 12 frames, so the freeze screen has
        // a loop to show.
        AppHost.waitFor(() -> capture.frameSink.size() >= 12, 10000);
        click(R.id.freezeButton);
        freeze = (FreezeModeFragment) screen();
        AppHost.waitFor(() -> freeze.cineLoopImage.getDrawable() != null, 60000);
        click(R.id.captureButton);
        // On the finish dialog, the neutral button saves the study and writes its report.
        click(R.id.finishButton);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        String openAction = home.getString(R.string.open_action);
        // The report is written in the background, so the wait polls until the latest dialog is an
        // appcompat AlertDialog whose positive button reads the open action. Negative then closes
        // it without opening, which returns the app to the start screen.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && openAction.contentEquals(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()), 30000);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> screen() instanceof StartModeFragment, 5000);

        NavigationView drawer = home.findViewById(R.id.navigation_view);
        // The drawer's studies entry replaces the start screen with the study list, which reuses
        // the same recycler id as the patient list.
        drawer.getMenu().performIdentifierAction(R.id.drawer_studies, 0);
        AppHost.idle();
        assertTrue(screen() instanceof StudyListFragment);
        waitForRows(1);
        // Bob matches no saved study, while a part of Smith finds the one study, so the study
        // search goes by the patient's name.
        search("Bob");
        waitForRows(0);
        search("smi");
        waitForRows(1);

        // Popup item 1 here opens a date picker. Yesterday's date hides the study made today, and
        // confirming the picker unchanged brings the study back, so the preset date matches the
        // study's day.
        shadowOf(home).clickMenuItem(R.id.action_filter);
        pickPopupItem(1);
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.add carries over into month and year, so on the 1st of a month this gives the
        // last day of the previous month.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        dateDialog.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(0);
        shadowOf(home).clickMenuItem(R.id.action_filter);
        pickPopupItem(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(1);
        assertEquals("Smith", rowText(0, R.id.lastNameTextView));

        // The row menu hands the report the freeze screen wrote to a PDF viewer.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // A fake activity that accepts ACTION_VIEW for application/pdf lets the intent resolve, so
        // the row menu's open item starts an activity the test can capture.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // The options image on the row opens that row's popup menu, and item 0 is the entry that
        // hands the report to a viewer.
        list().getChildAt(0).findViewById(R.id.item_menu_options_image).performClick();
        StrictMode.enableDeathOnFileUriExposure(); // as Android 7 and later do for this app
        pickPopupItem(0);
        // Death mode is on only around the pick: a file URI in the started intent throws
        // FileUriExposedException here, and the rest of the test is unaffected.
        StrictMode.disableDeathOnFileUriExposure();
        // Exactly one report is expected, in the folder named after the patient id P-1.
        File[] reports = new File(Environment.getExternalStorageDirectory(), "ExampleImaging/reports/P-1").listFiles();
        assertEquals(1, reports.length);
        // a content URI the viewer may read: a file URI may not leave the app
        try (InputStream in = home.getContentResolver().openInputStream(shadowOf(home).getNextStartedActivity().getData())) {
            // Both sides are read as ISO-8859-1, so each byte maps to one char and binary PDF
            // content compares exactly; the \A delimiter makes Scanner return the whole stream as
            // one token.
            assertEquals(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.ISO_8859_1),
                    new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next());
        }

        // Opening the row loads the saved study into review; the static draft then holds one media
        // item, the image captured on the freeze screen.
        list().getChildAt(0).performClick();
        AppHost.waitFor(() -> screen() instanceof ReviewModeFragment, 10000);
        assertEquals(1, freeze.examManager.getMediaItemCount());
    }

    /**
     * Checks that the study list follows changes to the patient row itself, not a copy taken when
     * the study was saved.
     */
    @Test
    public void listedStudyShowsItsPatientSavedAgainWithAnotherName() throws IOException {
        home = AppHost.startApp();
        ScanListViewModel patients = new ScanListViewModel(home.getApplication());
        ScanRecord ann = new ScanRecord("P-1", "Ann", "Smith", new Date(0), 'F');
        // insert returns the generated uid, which is set back on the record so the study can point
        // at it and a later insert targets the same row.
        ann.setId(patients.insert(ann));
        FileRecord study = new FileRecord();
        study.setPatientId(ann.getId());
        study.setCreatedAt(new Date());
        // The study is stored straight through its view model, bypassing the capture screens; only
        // the patient link and the creation date are set.
        new SessionViewModel(home.getApplication()).insert(study);
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_studies, 0);
        waitForRows(1);
        assertEquals("Smith", rowText(0, R.id.lastNameTextView));

        // the new study form saves a picked patient again under the same uid
        ann.setLastName("Jones");
        // Inserting again with the same uid gives the row the new last name, and the open list
        // must show Jones within five seconds without being reopened.
        patients.insert(ann);
        AppHost.waitFor(() -> "Jones".equals(rowText(0, R.id.lastNameTextView)), 5000);
    }

    /**
     * Starts the app and presses New study on the start screen, leaving the empty form on screen.
     */
    private void openNewStudy() throws IOException {
        home = AppHost.startApp();
        AppHost.pressStartButton(home, R.id.newStudyButton);
    }

    /** From the capture screen: drawer Home, then New study, dropping the draft. */
    private void newStudyAgain() {
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_home, 0);
        AppHost.idle();
        // The start screen asks before dropping the running study's draft; the positive button
        // agrees, and the form then opens on the last stored patient.
        click(R.id.newStudyButton);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Types the names and id, and takes the birth date the picker offers. */
    private void fill(String id, String firstName, String lastName) {
        ((EditText) home.findViewById(R.id.identification)).setText(id);
        ((EditText) home.findViewById(R.id.patientFirstName)).setText(firstName);
        ((EditText) home.findViewById(R.id.patientLastName)).setText(lastName);
        // The date field opens a picker dialog whose positive button accepts the date it already
        // shows, so every patient here gets that same birth date.
        click(R.id.dateText);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private void search(String query) {
        // setQuery with submit set to true fires the submit listener as well as the text listener,
        // so the list filters at once.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        AppHost.idle();
    }

    /** Clicks an item of the popup menu that shows on top. */
    private void pickPopupItem(int position) {
        AppHost.idle();
        // Robolectric keeps every attached window root in WindowManagerGlobal's private mViews
        // list. The last entry is the popup opened most recently, and it is read by reflection.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView items = findList(windows.get(windows.size() - 1));
        // performItemClick calls the list's item listener as a real tap would, with the id taken
        // from the adapter.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /**
     * A depth-first search for the first ListView. The loop condition also stops at views that are
     * not groups, so a branch with no list returns null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void waitForRows(int rows) {
        // Both counts must match: the adapter count shows that the data arrived, and the child
        // count shows that the rows were laid out for rowText to read.
        AppHost.waitFor(() -> list().getAdapter().getItemCount() == rows && list().getChildCount() == rows, 5000);
    }

    private RecyclerView list() {
        // The patient list and the study list both use this id, so these helpers work on either
        // screen.
        return home.findViewById(R.id.patientRecyclerView);
    }

    private String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private ScanRecord patient(long uid) {
        return BrilaTorDatabase.getInstance(home).patientDao().findByUid(uid);
    }

    private Fragment screen() {
        // The fragment currently in the main container, which is how each test tells the screens
        // apart.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Idling after each click lets posted work and fragment transactions finish before the
        // next assertion.
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private CharSequence error(int id) {
        // The error is converted to String because it may be a spanned CharSequence, which would
        // not equal the plain string from getString.
        CharSequence error = ((TextView) home.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
