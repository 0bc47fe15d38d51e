/*
 * Robolectric tests that drive the settings screen as a user would. Each test starts the app
 * through AppHost, and openSettings dismisses the first dialog and picks Settings in the
 * navigation drawer. The helpers then tap preference rows and act on whatever dialog ShadowDialog
 * reports as the latest. Rows are found by preference key through the PreferenceGroupAdapter and
 * scrolled into view first, and AppHost.idle follows each click so that handlers and layout have
 * run before a check. Results are read both from the default SharedPreferences and from the row
 * summaries of a newly opened screen.
 */
package com.brilator.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.viewmodel.ScanViewModel;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.persistence.entity.ScanConfig;
import com.brilator.app.ui.activities.HomeActivity;
import com.brilator.intersonlib.manager.nat.ShadowIntersonUsbBridge;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the drawer: names, lists and the preset list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class SettingsFragmentTest {

    @Test
    public void eachPreferenceIsShownChangedAndKeptAndAnEmptyNameIsRefused() throws Exception {
        HomeActivity home = AppHost.startApp();
        SettingsFragment settings = openSettings(home);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // Before anything is chosen, the storage-location row already shows the label of the
        // private option.
        assertEquals(home.getString(R.string.preference_storage_location_private),
                rowSummary(settings, R.string.preference_storage_location_name));

        // Each entry is a string resource id used twice: resolved to the preference key, and as a
        // number that makes the two saved names differ ("Name " followed by the id).
        int[] names = {R.string.preference_doctor_name, R.string.preference_facility_name};
        for (int key : names) {
            clickRow(settings, key);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText field = dialog.findViewById(R.id.edit_text);
            // An empty text must be refused in three ways: the dialog stays open, the field
            // carries the field_required error, and the null default of getString shows that
            // nothing was ever written under the key.
            field.setText("");
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertTrue("an empty name is refused", dialog.isShowing());
            assertEquals(home.getString(R.string.field_required), field.getError().toString());
            assertNull(prefs.getString(home.getString(key), null));
            // With non-empty text, the same button closes the dialog and stores the text as typed.
            field.setText("Name " + key);
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertFalse(dialog.isShowing());
            assertEquals("Name " + key, prefs.getString(home.getString(key), null));
        }

        // The chosen positions are list indices: item 1 of storage location must map to the public
        // value and item 0 of report generation to the no-report value, so reordering either
        // list's entries breaks these checks.
        choose(settings, R.string.preference_storage_location_name, 1);
        choose(settings, R.string.preference_report_generation_name, 0);
        assertEquals(home.getString(R.string.preference_storage_location_public_value),
                prefs.getString(home.getString(R.string.preference_storage_location_name), null));
        assertEquals(home.getString(R.string.preference_report_generation_no_report_value),
                prefs.getString(home.getString(R.string.preference_report_generation_name), null));

        // leave the screen and come back: the stored values are shown
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        // Going to the home item and then back means the summaries below come from a newly opened
        // screen, built from what was stored.
        drawer.getMenu().performIdentifierAction(R.id.drawer_home, 0);
        AppHost.idle();
        // A dialog has already been shown this time, so openSettings does not wait, and its
        // dismiss falls on the last dialog shown.
        settings = openSettings(home);
        for (int key : names) {
            assertEquals("Name " + key, rowSummary(settings, key));
        }
        // Summaries show the entry labels, while the stored values checked above are the entry
        // values.
        assertEquals(home.getString(R.string.preference_storage_location_public),
                rowSummary(settings, R.string.preference_storage_location_name));
        assertEquals(home.getString(R.string.preference_report_generation_no_report),
                rowSummary(settings, R.string.preference_report_generation_name));
    }

    @Test
    public void presetListShowsSavedPresetsDeletesThemAndSaysWhenThereAreNone() throws Exception {
        HomeActivity home = AppHost.startApp();
        SettingsFragment settings = openSettings(home);
        // saved as the capture screen's preset panel saves one
        ScanConfig preset = new ScanConfig();
        preset.setName("Abdomen");
        preset.setTgcArray(new int[] {50, 50, 50});
        preset.setProbeType(ShadowIntersonUsbBridge.PROBE_ID);
        new ScanViewModel(home.getApplication()).insert(preset);

        // The preset list is clicked by its literal key, through the String overload.
        clickRow(settings, "preference_preset_list");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Rows appear only once the stored presets have been loaded, so the test polls for up to
        // 5000 ms for a single child that holds a presetText view.
        AppHost.waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.presetText) != null, 5000);
        TextView row = list.getChildAt(0).findViewById(R.id.presetText);
        assertEquals("(" + ShadowIntersonUsbBridge.PROBE_NAME + ") Abdomen", row.getText().toString());

        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        // After the delete the list still has one child, but that child has no presetText view; it
        // is the plain TextView read below, which carries the no_presets text.
        AppHost.waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.presetText) == null, 5000);
        assertEquals(home.getString(R.string.no_presets),
                ((TextView) list.getChildAt(0)).getText().toString());
        // The delete must also reach storage: no preset is left for that probe type.
        assertTrue(new ScanViewModel(home.getApplication()).findByProbeType(ShadowIntersonUsbBridge.PROBE_ID).isEmpty());
    }

    /** Closes the licence refusal and opens Settings from the drawer. */
    static SettingsFragment openSettings(HomeActivity home) {
        // The first dialog may not be up yet at start-up, so the test waits up to 10000 ms for
        // one; if one already exists, it goes straight on.
        if (ShadowDialog.getLatestDialog() == null) {
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        }
        ShadowDialog.getLatestDialog().dismiss();
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        AppHost.idle();
        // The cast throws if anything but the settings fragment sits in fragmentLayout.
        return (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    /** Clicks the settings row of the preference with the given key, as a user taps it. */
    static void clickRow(SettingsFragment settings, int keyRes) {
        clickRow(settings, settings.getString(keyRes));
    }

    static void clickRow(SettingsFragment settings, String key) {
        // Idling after the tap lets any dialog the tap opens be shown before the caller reads
        // ShadowDialog.getLatestDialog.
        row(settings, key).itemView.performClick();
        AppHost.idle();
    }

    private static RecyclerView.ViewHolder row(SettingsFragment settings, String key) {
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        // A row that is off screen has no view holder, so the list is scrolled to it and the
        // looper idled for the layout pass; otherwise findViewHolderForAdapterPosition gives null
        // for rows below the fold.
        list.scrollToPosition(position);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String rowSummary(SettingsFragment settings, int keyRes) {
        return ((TextView) row(settings, settings.getString(keyRes)).itemView.findViewById(android.R.id.summary)).getText().toString();
    }

    private static void choose(SettingsFragment settings, int keyRes, int item) {
        clickRow(settings, keyRes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index is passed as both position and id, with no view; the dialog's list handler
        // acts on the position, and idling lets the choice be saved before the checks.
        dialog.getListView().performItemClick(null, item, item);
        AppHost.idle();
    }
}
