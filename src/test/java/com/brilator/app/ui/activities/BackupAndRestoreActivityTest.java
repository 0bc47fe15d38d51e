/*
 * Drives backup and restore through the real screens: exams are saved from the home fragment's
 * draft, a backup is made from the settings screen, files and rows are deleted, and a restore is
 * chosen from the list and confirmed. Results arrive from background work, so each step waits for
 * a result AlertDialog that differs from the dialog before it. Other tests cover restore with no
 * backups, a folder without archives, leaked open files, and a backup that ends while the screen
 * is stopped. startApp sets home, which every helper reads, so it must run first.
 */
package com.brilator.app.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.capture.StudyDraft;
import app.files.FileUtil;
import app.viewmodel.SessionViewModel;

import com.brilator.app.AppHost;
import com.brilator.app.R;
import com.brilator.app.persistence.BackupManager;
import com.brilator.app.persistence.BrilaTorDatabase;
import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.ui.fragments.SettingsFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Backup and restore, reached from the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class BackupAndRestoreActivityTest {

    private HomeActivity home;

    @Test
    public void backupAfterSavingThenRestoreBringsBackDeletedFilesAndRows() throws Exception {
        startApp();
        // One exam goes to app-internal storage and one to external storage, so the restore has to
        // put each back where it was.
        String internal = home.getFilesDir() + "/studies";
        String external = Environment.getExternalStorageDirectory() + "/ImagingApp/studies";
        FileRecord first = save(internal);
        FileRecord second = save(external);
        // Saved exams sit under the folder, then the patient id 7 set in save, then the study id.
        File firstFolder = new File(internal + "/7/" + first.getStudyId());
        File secondFolder = new File(external + "/7/" + second.getStudyId());
        String[] firstFiles = firstFolder.list();
        String[] secondFiles = secondFolder.list();
        // The first folder holds one file, so its listing is compared without sorting below, while
        // the second listing is sorted first.
        assertEquals(1, firstFiles.length);
        BackupAndRestoreActivity screen = openFromSettings();

        screen.findViewById(R.id.backupButton).performClick();
        // null as previous accepts any AlertDialog that is showing.
        AlertDialog done = awaitResult(null);
        assertEquals(home.getString(R.string.backup_correct), message(done));
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        File backups = new File(Environment.getExternalStorageDirectory(), "BrilaTor/backup");
        // The backup folder was empty before, so its only entry is the new archive.
        String made = backups.list()[0];
        assertTrue(made.endsWith(".tar"));
        // an older backup and a file that is no backup lie next to it
        assertTrue(new File(backups, "2020-01-01-10:00:00.tar").createNewFile());
        assertTrue(new File(backups, "notes.txt").createNewFile());

        // the saved exams are lost: files and rows
        assertTrue(FileUtil.deleteFile(new File(internal)));
        assertTrue(FileUtil.deleteFile(new File(external)));
        SupportSQLiteDatabase db = BrilaTorDatabase.getInstance(home).getOpenHelper().getWritableDatabase();
        // Both study rows are removed by study id, so count drops to 0.
        db.execSQL("DELETE FROM studies WHERE study_id IN (?, ?)", new Object[] {first.getStudyId(), second.getStudyId()});
        assertEquals(0, count(first, second));

        screen.findViewById(R.id.restoreButton).performClick();
        AppHost.idle();
        // Restore first opens a list of archives; the test relies on the first entry, the new
        // backup, being the one confirmed.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter list = choice.getListView().getAdapter();
        assertEquals(2, list.getCount());
        assertEquals(made, list.getItem(0));
        assertEquals("2020-01-01-10:00:00.tar", list.getItem(1));
        choice.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.restore_warning_message), message(confirm));
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // confirm is passed so the wait skips the confirmation dialog, which is still the latest
        // dialog right after the click.
        AlertDialog restored = awaitResult(confirm);
        assertEquals(home.getString(R.string.restore_correct), message(restored));

        // The internal exam comes back with the same file names and the external one with the same
        // set of names.
        assertArrayEquals(firstFiles, firstFolder.list());
        assertArrayEquals(sorted(secondFiles), sorted(secondFolder.list()));
        // The external exam must not be restored into internal storage.
        assertFalse(new File(internal + "/7/" + second.getStudyId()).exists());
        // Both study rows are back after the restore.
        assertEquals(2, count(first, second));
    }

    @Test
    public void restoreWithoutBackupsSaysThereAreNone() throws Exception {
        startApp();
        BackupAndRestoreActivity screen = openFromSettings();
        screen.findViewById(R.id.restoreButton).performClick();
        AppHost.idle();
        assertEquals(home.getString(R.string.no_backup_message), message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void restoreLeavesNoBackupOrUnpackedFileOpen() throws Exception {
        startApp();
        save(home.getFilesDir() + "/studies");
        BackupAndRestoreActivity screen = openFromSettings();
        screen.findViewById(R.id.backupButton).performClick();
        // The backup's result dialog is closed before restoring begins.
        awaitResult(null).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.restoreButton).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.restore_correct), message(awaitResult(confirm)));

        // no file descriptor of this process still points at the backup or the unpacked files
        List<String> open = new ArrayList<>();
        // /proc/self/fd holds one link per open descriptor of this process, and resolving each
        // link gives the file it points at; this needs a system that provides /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // A descriptor under the backup root on external storage means a stream on the archive
            // or an unpacked file is still open.
            if (fd.getCanonicalPath().startsWith(Environment.getExternalStorageDirectory() + "/BrilaTor/")) {
                open.add(fd.getCanonicalPath());
            }
        }
        // Comparing with an empty list prints any open paths when the assertion fails.
        assertEquals(new ArrayList<String>(), open);
    }

    @Test
    public void restoreFromAFolderWithoutArchivesOnlyClosesTheList() throws Exception {
        startApp();
        File backups = new File(Environment.getExternalStorageDirectory(), "BrilaTor/backup");
        // mkdirs must create the folder here, so it did not exist before in this test.
        assertTrue(backups.mkdirs());
        assertTrue(new File(backups, "notes.txt").createNewFile());
        BackupAndRestoreActivity screen = openFromSettings();
        screen.findViewById(R.id.restoreButton).performClick();
        AppHost.idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The .txt file is not offered, so the list is empty.
        assertEquals(0, choice.getListView().getAdapter().getCount());
        choice.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Positive on an empty list only closes it: no confirmation follows, so the latest dialog
        // is still the list.
        assertFalse(choice.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == choice);
    }

    @Test
    public void backupThatEndsWhileTheScreenIsAwayShowsItsResultOnReturn() throws Exception {
        startApp();
        // the database file that the backup copies is made when the app first opens it
        BrilaTorDatabase.getInstance(home).getOpenHelper().getWritableDatabase();
        // Built from its controller so the test can stop the screen and restart it.
        ActivityController<BackupAndRestoreActivity> controller = Robolectric.buildActivity(BackupAndRestoreActivity.class).setup();
        BackupAndRestoreActivity screen = controller.get();
        screen.findViewById(R.id.backupButton).performClick();
        // Pause, save state and stop run in the order Android uses when a screen goes to the
        // background, while the backup is still running.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Polls the private result field of the activity's backupManager until the background job
        // reports BACKUP_DONE.
        AppHost.waitFor(() -> ReflectionHelpers.getField(screen.backupManager, "backupResult") == BackupManager.BackupStatus.BACKUP_DONE, 20000);
        // On restart and resume the screen shows the stored result as a dialog.
        controller.restart().resume();
        assertEquals(home.getString(R.string.backup_correct), message(awaitResult(null)));
    }

    private void startApp() throws IOException {
        home = AppHost.startApp();
        // Each start shows the licence dialog; it is dismissed so later dialog lookups find this
        // screen's dialogs.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Opens Settings from the drawer and taps the Backup and restore row. */
    private BackupAndRestoreActivity openFromSettings() {
        NavigationView drawer = home.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        AppHost.idle();
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
        // Backup and restore is taken to be the last row of the settings list.
        int row = settings.getListView().getAdapter().getItemCount() - 1;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list must be showing its last row.
        settings.getListView().findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BackupAndRestoreActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BackupAndRestoreActivity.class, started).setup().get();
    }

    /** Saves the draft as an exam under the folder, as the freeze screen's save does. */
    private FileRecord save(String folder) {
        // The draft comes from the home fragment's private draftStore field, so it is the same
        // object the app works with.
        StudyDraft draft = ReflectionHelpers.getField(
                home.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout), "draftStore");
        // Patient 7 sets the middle level of the saved path.
        draft.setPatientId(7);
        FileUtil.saveDraft(home, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // A one-element array lets the callback set the record, since locals a lambda captures
        // must be effectively final.
        FileRecord[] saved = new FileRecord[1];
        draft.saveStudy(folder, record -> {
            // Inserting through the view model stores the row the way the app does, so count can
            // find it.
            new SessionViewModel(home.getApplication()).insert(record);
            saved[0] = record;
        });
        // saveStudy answers from background work, and waitFor keeps the main looper running until
        // it does.
        AppHost.waitFor(() -> saved[0] != null, 5000);
        return saved[0];
    }

    /** Waits for the result dialog that follows the progress dialog. */
    private static AlertDialog awaitResult(Dialog previous) {
        // The result must be an AlertDialog other than previous and already showing, so the dialog
        // that was there before is passed over.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array, so the caller's array changes too.
        Arrays.sort(names);
        return names;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the AlertDialog's message text view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Counts the rows that still hold the two study ids: 0 after the deletion and 2 after the
     * restore.
     */
    private int count(FileRecord first, FileRecord second) {
        try (Cursor cursor = BrilaTorDatabase.getInstance(home).getOpenHelper().getReadableDatabase().query(
                "SELECT COUNT(*) FROM studies WHERE study_id IN (?, ?)", new Object[] {first.getStudyId(), second.getStudyId()})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
