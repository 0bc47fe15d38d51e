/*
 * Runs a backup or a restore of the app's data through the injected manager and follows each with
 * a non-cancelable progress dialog, fed by the manager's status and progress callbacks. Each
 * callback posts its screen changes with runOnUiThread, so they run on the main thread whatever
 * thread calls it. After recreation the dialogs are found again by their tags BFT and RFT, and the
 * listener is rebound only for a dialog that was found; onSaveInstanceState clears the listeners
 * and onResume binds them again when the same instance returns. Restore first lists the .tar
 * archives in the backup folder, then asks for confirmation.
 */
package com.brilator.app.ui.activities;

import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;
import com.brilator.app.persistence.BackupManager;
import com.brilator.app.persistence.RestoreManager;
import com.brilator.app.ui.fragments.ProgressDialogFragment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class BackupAndRestoreActivity extends AppCompatActivity implements BackupManager.BackupListener, RestoreManager.RestoreListener {

    /**
     * Injected in onCreate before any click can reach it; starts both operations and receives this
     * activity as listener.
     */
    app.capture.BackupManager backupManager;
    /**
     * Each is made once per activity instance or recovered from the fragment manager, so repeated
     * clicks show the same dialog object.
     */
    private ProgressDialogFragment backupProgress, restoreProgress;
    // Set when onSaveInstanceState removed the listeners and this same instance may come back.
    private boolean listenersCleared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Button backupButton, restoreButton;

        MyApplication.getComponent().inject(this);

        setContentView(R.layout.activity_backup_restore);

        backupButton = findViewById(R.id.backupButton);
        restoreButton = findViewById(R.id.restoreButton);
        ImageButton backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(view -> onBackPressed());

        // A dialog that was showing survives recreation in the fragment manager under the tag it
        // was shown with, so it is looked up instead of making a second one.
        if (savedInstanceState != null) {
            backupProgress = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("BFT");
            restoreProgress = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("RFT");
        }
        // A dialog found after recreation means its operation was shown as running, so this new
        // instance binds itself as that operation's listener; a fresh dialog needs no listener
        // yet.
        if (backupProgress == null) {
            backupProgress = ProgressDialogFragment.newInstance();
            // Not cancelable, so back or a tap outside cannot close the dialog while work runs.
            backupProgress.setCancelable(false);
        } else {
            bindBackupListener();
        }
        if (restoreProgress == null) {
            restoreProgress = ProgressDialogFragment.newInstance();
            restoreProgress.setCancelable(false);
        } else {
            bindRestoreListener();
        }

        // The dialog is shown under the tag onCreate searches for, before the backup starts, and
        // this activity is passed as both arguments.
        backupButton.setOnClickListener(view -> {
            backupProgress.setTitle(getString(R.string.creating_backup));
            backupProgress.show(getSupportFragmentManager(), "BFT");
            backupManager.startBackup(BackupAndRestoreActivity.this, BackupAndRestoreActivity.this);
        });

        restoreButton.setOnClickListener(view -> chooseBackupToRestore());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both listeners are dropped before state is saved; onResume or the next instance's
        // onCreate binds them again.
        backupManager.clearListeners();
        // If this instance is resumed instead, onResume binds them again.
        listenersCleared = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only for a dialog still shown; the manager replays the result reported meanwhile.
        if (listenersCleared) {
            // Reset before binding, so a later resume with no save in between does not bind again.
            listenersCleared = false;
            // isAdded is true only while the dialog fragment is attached, so only an operation
            // still showing its dialog gets a listener back.
            if (backupProgress.isAdded()) {
                bindBackupListener();
            }
            if (restoreProgress.isAdded()) {
                bindRestoreListener();
            }
        }
    }

    private void chooseBackupToRestore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_backup);
        // Archives are looked for in BrilaTor/backup under the external storage root; a missing
        // path, or a file in its place, shows the no-backup message instead of a list.
        File backups = new File(Environment.getExternalStorageDirectory(), "BrilaTor/backup");
        if (!backups.exists() || !backups.isDirectory()) {
            AlertDialog.Builder noBackups = new AlertDialog.Builder(this);
            noBackups.setPositiveButton(R.string.ok, null);
            noBackups.setMessage(R.string.no_backup_message);
            noBackups.setTitle(R.string.no_backup);
            noBackups.show();
        } else {
            // Keeps names ending in .tar in any case: data.TAR is listed, data.zip is not.
            String[] files = backups.list((dir, filename) -> filename.toLowerCase().endsWith(".tar"));
            // Reverse string order, so of a.tar and b.tar the list shows b.tar first; with
            // position starting at 0, that first entry is preselected.
            Arrays.sort(files, Collections.reverseOrder());
            // Holds the selected item so the click listeners can update and read it
            int[] position = {0};

            // Each tap overwrites position[0], so OK reads the last tapped index.
            builder.setSingleChoiceItems(files, position[0], (dialogInterface, i) -> position[0] = i);

            // OK does not restore yet. It asks for confirmation with the last selected name.
            // With no archive listed, OK only closes the list.
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                if (files.length > 0) {
                    // With no tap, position[0] is still 0, so the first listed archive is the one
                    // confirmed.
                    confirmRestore(backups, files[position[0]]);
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    private void confirmRestore(File path, String backupFile) {

        AlertDialog.Builder r = new AlertDialog.Builder(this);
        r.setTitle(R.string.restore_warning);
        r.setMessage(R.string.restore_warning_message);
        // Only this button starts the restore: it closes the question, shows the restore dialog
        // under tag RFT and passes the archive as folder plus file name.
        r.setPositiveButton(R.string.restore, (dialog, which) -> {
            dialog.dismiss();
            restoreProgress.setTitle(getString(R.string.restoring_backup));
            restoreProgress.show(getSupportFragmentManager(), "RFT");
            backupManager.restore(this, BackupAndRestoreActivity.this, new File(path, backupFile));
        });
        r.setNegativeButton(R.string.cancel, null);
        r.show();

    }

    /**
     * Makes this instance the receiver of backup callbacks; used in onCreate for a recovered
     * dialog and in onResume after a saved state.
     */
    private void bindBackupListener() {
        backupManager.setBackupListener(this);
    }

    private void bindRestoreListener() {
        backupManager.setRestoreListener(this);
    }

    @Override
    public void onResult(BackupManager.BackupStatus status, String arg) {
        switch (status) {
            case COUNTING_FILES:
                runOnUiThread(() -> backupProgress.updateMessage(getString(R.string.counting_files)));
                break;
            case CALCULATING_SIZE:
                runOnUiThread(() -> backupProgress.updateMessage(getString(R.string.calculating_size)));
                break;
            case BACKUP_DONE:
                runOnUiThread(() -> {
                    backupProgress.dismiss();
                    AlertDialog.Builder r = new AlertDialog.Builder(this);
                    r.setCancelable(false);
                    r.setTitle(R.string.backup_done);
                    r.setMessage(R.string.backup_correct);
                    r.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    r.show();

                });
                break;
            case NO_SPACE:
                runOnUiThread(() -> {
                    backupProgress.dismiss();
                    AlertDialog.Builder r = new AlertDialog.Builder(this);
                    r.setCancelable(false);
                    r.setTitle(R.string.backup_failed);
                    r.setMessage(R.string.backup_no_space);
                    r.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    r.show();
                });
                break;
            case BACKING_UP_INTERNAL:
                runOnUiThread(() -> {
                    // arg fills the message's placeholder, and the bar turns determinate and
                    // restarts at 0, so onProgress values for this phase count from empty.
                    backupProgress.updateMessage(getString(R.string.backing_up_internal, arg));
                    backupProgress.updateIndeterminate(false);
                    backupProgress.setProgress(0);
                });
                break;
            case BACKING_UP_EXTERNAL:
                runOnUiThread(() -> {
                    backupProgress.updateMessage(getString(R.string.backing_up_external, arg));
                    backupProgress.updateIndeterminate(false);
                    backupProgress.setProgress(0);
                });
                break;
            case BACKING_UP_DB:
                runOnUiThread(() -> {
                    // Only the mode changes here: the bar turns indeterminate and its value is not
                    // reset.
                    backupProgress.updateMessage(getString(R.string.backing_up_db));
                    backupProgress.updateIndeterminate(true);
                });
                break;
            case BACKUP_ERROR:
                runOnUiThread(() -> {
                    backupProgress.dismiss();
                    AlertDialog.Builder r = new AlertDialog.Builder(this);
                    r.setCancelable(false);
                    r.setTitle(R.string.backup_failed);
                    r.setMessage(R.string.backup_incorrect);
                    r.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    r.show();
                });
                break;
        }
    }

    @Override
    public void onProgress(int progress) {
        // Progress is passed to the backup dialog unchanged; restore progress goes only to the
        // other dialog.
        runOnUiThread(() -> backupProgress.setProgress(progress));
    }

    @Override
    public void onRestoreProgress(int progress) {
        runOnUiThread(() -> restoreProgress.setProgress(progress));
    }

    @Override
    public void onResult(RestoreManager.RestoreStatus status, String arg) {
        switch (status) {
            case RESTORE_ERROR:
                runOnUiThread(() -> {
                    restoreProgress.dismiss();
                    AlertDialog.Builder r = new AlertDialog.Builder(this);
                    r.setCancelable(false);
                    r.setTitle(R.string.restore_failed);
                    r.setMessage(R.string.restore_incorrect);
                    r.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    r.show();
                });
                break;
            case RESTORE_DONE:
                runOnUiThread(() -> {
                    restoreProgress.dismiss();
                    AlertDialog.Builder r = new AlertDialog.Builder(this);
                    r.setCancelable(false);
                    r.setTitle(R.string.restore_done);
                    r.setMessage(R.string.restore_correct);
                    r.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    r.show();
                });
                break;
            case CALCULATING_SIZE:
                runOnUiThread(() -> restoreProgress.updateMessage(getString(R.string.calculating_size)));
                break;
            case NO_SPACE:
                runOnUiThread(() -> {
                    restoreProgress.dismiss();
                    AlertDialog.Builder r = new AlertDialog.Builder(this);
                    r.setCancelable(false);
                    r.setTitle(R.string.restore_failed);
                    // Shares the backup's no-space message, shown under the restore-failed title.
                    r.setMessage(R.string.backup_no_space);
                    r.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    r.show();
                });
                break;
            case UNPACKING_BACKUP:
                runOnUiThread(() -> {
                    restoreProgress.updateMessage(getString(R.string.unpacking_backup));
                    // Unpacking, like the restoring phases, restarts a determinate bar at 0 for
                    // onRestoreProgress values.
                    restoreProgress.updateIndeterminate(false);
                    restoreProgress.setProgress(0);
                });
                break;
            case RESTORING_INTERNAL:
                runOnUiThread(() -> {
                    restoreProgress.updateMessage(getString(R.string.restoring_internal, arg));
                    restoreProgress.updateIndeterminate(false);
                    restoreProgress.setProgress(0);
                });
                break;
            case RESTORING_EXTERNAL:
                runOnUiThread(() -> {
                    restoreProgress.updateMessage(getString(R.string.restoring_external, arg));
                    restoreProgress.updateIndeterminate(false);
                    restoreProgress.setProgress(0);
                });
                break;
            case RESTORING_DB:
                runOnUiThread(() -> {
                    restoreProgress.updateMessage(getString(R.string.restoring_db));
                    restoreProgress.updateIndeterminate(true);
                });
                break;
        }
    }
}
