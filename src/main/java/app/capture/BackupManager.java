/*
 * Sits between callers and the persistence-layer backup and restore managers. It acts as the
 * listener for both and relays progress and results to whichever app listener is attached at the
 * time. Each startBackup or restore call builds a fresh persistence manager, clears the stored
 * result and starts the job with this object as its callback. Each result is kept with its
 * message, so a listener attached later through setBackupListener or setRestoreListener gets the
 * stored outcome replayed at once.
 */
package app.capture;

import android.content.Context;

import com.brilator.app.persistence.BackupManager.BackupListener;
import com.brilator.app.persistence.BackupManager.BackupStatus;
import com.brilator.app.persistence.RestoreManager.RestoreListener;
import com.brilator.app.persistence.RestoreManager.RestoreStatus;

import java.io.File;

public class BackupManager implements RestoreListener, BackupListener {

    private RestoreListener restoreListener;
    private BackupListener backupListener;

    private String backupMessage;
    private String restoreMessage;
    /**
     * Last reported outcome of the current run; null means no result has arrived yet, and the
     * setters use that to decide whether to replay.
     */
    private BackupStatus backupResult;
    private RestoreStatus restoreResult;

    private com.brilator.app.persistence.RestoreManager restore;
    private com.brilator.app.persistence.BackupManager backup;

    public void startBackup(Context context, BackupListener listener) {
        backup = new com.brilator.app.persistence.BackupManager(context);
        backupListener = listener;
        // A result of an earlier run is not replayed for this one.
        backupResult = null;
        backup.startBackup(this);
    }

    @Override
    public void onRestoreProgress(int progress) {
        // Progress goes on only while a listener is attached and, unlike results, is not stored
        // for replay.
        if (restoreListener != null) {
            restoreListener.onRestoreProgress(progress);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (backupListener != null) {
            backupListener.onProgress(progress);
        }
    }

    public void restore(Context context, RestoreListener listener, File dataPath) {
        restore = new com.brilator.app.persistence.RestoreManager(context);
        this.restoreListener = listener;
        restoreResult = null;
        restore.restore(dataPath, this);
    }

    /**
     * Detaches both listeners but keeps the stored results and messages, so the next setter call
     * replays them.
     */
    public void clearListeners() {
        this.backupListener = null;
        this.restoreListener = null;
    }

    /**
     * Immediately replays the last stored result of the current run, if it has reported one. A
     * null listener throws NullPointerException.
     */
    public void setBackupListener(BackupListener backupListener) {
        this.backupListener = backupListener;
        if (backupResult != null) {
            backupListener.onResult(backupResult, backupMessage);
        }
    }

    /**
     * Works like setBackupListener: a stored restore result is sent at once, and a null listener
     * then throws NullPointerException.
     */
    public void setRestoreListener(RestoreListener restoreListener) {
        this.restoreListener = restoreListener;
        if (restoreResult != null) {
            restoreListener.onResult(restoreResult, restoreMessage);
        }
    }

    @Override
    public void onResult(BackupStatus status, String msg) {
        // The status is stored before the switch, so a null status is recorded and then throws
        // NullPointerException in the switch before any listener hears of it.
        backupResult = status;
        backupMessage = msg;

        switch (status) {
            case BACKUP_ERROR:
                break;
            case BACKUP_DONE:
                break;
        }

        if (backupListener != null) {
            backupListener.onResult(status, msg);
        }
    }

    @Override
    public void onResult(RestoreStatus status, String msg) {
        restoreResult = status;
        restoreMessage = msg;

        switch (status) {
            case RESTORE_ERROR:
                break;
            case RESTORE_DONE:
                break;
        }

        if (restoreListener != null) {
            restoreListener.onResult(status, msg);
        }
    }
}
