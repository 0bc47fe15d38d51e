/*
 * Writes a timestamped tar archive of the app's study files and its database to external storage
 * on a background thread, and reports each phase and a percentage progress to a BackupListener.
 * startBackup fixes the target folder and a name taken from the current time, then BackupTask does
 * the work. It makes sure the folder exists, collects the files under the internal and external
 * studies folders and checks free space. It then archives the external studies, the internal
 * studies and the database, in that order. Any failure closes the stream, deletes the partial
 * archive and ends with BACKUP_ERROR, and the final status and file name reach the listener
 * through onPostExecute.
 */
package com.brilator.app.persistence;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import app.licensing.client.logging.Logger;
import app.files.FileUtil;

public class BackupManager {

    private static final String LOG_TAG = "com.brilator.app.persistence.b";

    /**
     * Formats the start time to second precision and becomes the archive's base name, so two
     * backups started within the same second target the same file.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);

    private final Context context;

    /**
     * Creates a new BackupManager
     * @param context The Application Context
     */
    public BackupManager(Context context){
        this.context = context;
    }

    /**
     * Creates a Backup File with all Exams and the Database currently present
     * on the application and exposes its status by a BackupListener
     *  @param backupListener receives the status and progress of the backup
     */
    public void startBackup(BackupListener backupListener) {
        // A new task is built per call, and the name comes from the time of this call rather than
        // from when the task starts running.
        BackupTask task = new BackupTask(new File(Environment.getExternalStorageDirectory(), "BrilaTor/backup"),
                DATE_FORMAT.format(new Date()), context, backupListener);
        task.execute();
    }

    /**
     * Runs the backup off the main thread; the database and files paths are read from the Context
     * in the constructor, so the task keeps no Context of its own.
     */
    private static class BackupTask extends AsyncTask<Void, Void, BackupStatus> {

        private final File backupDir;
        private final String fileName;
        private final BackupListener listener;
        private final String dbPath;
        private String filesDir;

        BackupTask(File backupDir, String fileName, Context context, BackupListener listener){
            this.backupDir = backupDir;
            this.fileName = fileName;
            this.listener = listener;
            dbPath = context.getDatabasePath("vista-scan").getAbsolutePath();
            filesDir = context.getFilesDir().toString();
        }


        @Override
        protected BackupStatus doInBackground(Void... voids) {
            List<File> externalFiles;
            List<File> internalFiles;
            boolean backupdirCreated = false;

            // An existing folder counts as usable; if mkdirs returns false the task skips
            // everything and returns BACKUP_ERROR at the end.
            if(!backupDir.exists()){
                backupdirCreated = backupDir.mkdirs();
            } else {
                backupdirCreated = true;
            }

            if(backupdirCreated) {
                File backup = new File(backupDir, this.fileName + ".tar");
                TarArchiveOutputStream out = null;

                try {
                    // Opening the stream creates or truncates the archive file, so from here every
                    // exit that is not BACKUP_DONE closes the stream and deletes the file.
                    out = new TarArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(backup)));
                } catch (FileNotFoundException e) {
                    Logger.logError(LOG_TAG, BackupTask.class.getName(), e);
                    return BackupStatus.BACKUP_ERROR;
                }

                // POSIX long-file mode lets entry names exceed the classic tar name-length limit,
                // which deep study paths can reach.
                out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                // Phase statuses are sent from the worker thread, unlike the final status, which
                // AsyncTask delivers on the main thread through onPostExecute.
                listener.onResult(BackupStatus.COUNTING_FILES, null);
                internalFiles = new ArrayList<>();
                FileUtil.collectFiles(new File(filesDir + "/studies"), internalFiles);

                externalFiles = new ArrayList<>();
                FileUtil.collectFiles(new File(Environment.getExternalStorageDirectory().toString() + "/ImagingApp/studies"), externalFiles);

                listener.onResult(BackupStatus.CALCULATING_SIZE, null);
                int totalSizeMb = FileUtil.totalSizeMb(internalFiles) + FileUtil.totalSizeMb(externalFiles);

                // Free space must exceed the study files plus a 100 MB margin; for example 250 MB
                // of studies needs more than 350 MB usable. The database size is not part of the
                // sum.
                if (Environment.getExternalStorageDirectory().getUsableSpace() / 1024 / 1024 > totalSizeMb + 100) {

                    listener.onResult(BackupStatus.BACKING_UP_EXTERNAL , Integer.toString(externalFiles.size()));
                    // External studies go in first under the external/ prefix, and internal ones
                    // under internal/; the restore reads exactly these folders back.
                    boolean unsuccessful = !addFilesToArchive(externalFiles, out, "external", "studies", (progress) -> listener.onProgress(progress));
                    if(unsuccessful){
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        deleteIfExists(backup);
                        return BackupStatus.BACKUP_ERROR;
                    }

                    listener.onResult(BackupStatus.BACKING_UP_INTERNAL , Integer.toString(internalFiles.size()));
                    unsuccessful = !addFilesToArchive(internalFiles, out, "internal", "studies", (progress) -> listener.onProgress(progress));
                    if(unsuccessful){
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        deleteIfExists(backup);
                        return BackupStatus.BACKUP_ERROR;
                    }

                    listener.onResult(BackupStatus.BACKING_UP_DB, null);
                    // Called just before the database file is copied, once all study files are
                    // already in the archive.
                    BrilaTorDatabase.disableWriteAheadLogging();

                    // The database is stored as a single top-level entry named database.db, which
                    // is where the restore looks for it.
                    unsuccessful = !addFileToArchive(new File(dbPath), "database.db", out);
                    if (unsuccessful) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        deleteIfExists(backup);
                        return BackupStatus.BACKUP_ERROR;
                    }

                    try {
                        // Closing writes the tar trailer, so a failure here still leaves an
                        // incomplete archive and is treated as an error.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        deleteIfExists(backup);
                        return BackupStatus.BACKUP_ERROR;
                    }
                    return BackupStatus.BACKUP_DONE;
                } else {
                    try {
                        // Not enough space: the empty archive created above is closed and removed
                        // before reporting NO_SPACE.
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    deleteIfExists(backup);
                    return BackupStatus.NO_SPACE;
                }
            }

            // Reached only when the backup folder could not be created.
            return BackupStatus.BACKUP_ERROR;
        }


        private void deleteIfExists(File file) {
            if(file.exists()) file.delete();
        }

        /**
         * Copies one file into the archive in 2 KB chunks under the given entry name; the entry
         * header takes its size from the file's length when the entry is built. Any IOException is
         * logged and turned into false.
         */
        private boolean addFileToArchive(File dbFile, String dbFileName, TarArchiveOutputStream out) {
            try {
                out.putArchiveEntry(new TarArchiveEntry(dbFile, dbFileName));
                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(dbFile));

                int count;
                byte[] data = new byte[2048];
                while ((count = origin.read(data)) != -1) {
                    try {
                        out.write(data, 0, count);
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
                out.closeArchiveEntry();

                origin.close();
                out.flush();
            } catch (IOException e) {
                Logger.logError(LOG_TAG, BackupTask.class.getName(), e);
                return false;
            }
            return true;
        }


        /**
         * Stores each file under prefix/lastDirToSave plus the path part after lastDirToSave; with
         * internal and studies, .../files/studies/a/b.dcm splits into .../files/ and /a/b.dcm and
         * becomes internal/studies/a/b.dcm. Stops at the first failing file and returns false.
         */
        private boolean addFilesToArchive(List<File> files, TarArchiveOutputStream out, String prefix, String lastDirToSave, ProgressListener listener) {
            int totalFiles = files.size(), currentFile = 0, i = 0;
            for(File file : files) {
                // Progress is reported every 5 files
                if(i == 5) {
                    // The percentage is taken before the current file is written, so it lags: with
                    // 20 files the reports are 25, 50 and 75, and 100 is never sent. Reaching here
                    // needs at least five files, so totalFiles is never zero.
                    listener.reportProgress(100 * (currentFile) / totalFiles);
                    i = 0;
                }
                String[] splitFileName = file.getAbsolutePath().split(lastDirToSave);
                String fileName = prefix + "/" + lastDirToSave + splitFileName[1];
                try {
                    out.putArchiveEntry(new TarArchiveEntry(file, fileName));
                    BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file));

                    int count;
                    byte[] data = new byte[2048];
                    while ((count = origin.read(data)) != -1) {
                        try {
                            out.write(data, 0, count);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                    out.closeArchiveEntry();

                    origin.close();
                    out.flush();
                    currentFile++;
                    i++;
                } catch (IOException e) {
                    Logger.logError(LOG_TAG, BackupTask.class.getName(), e);
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(BackupStatus backupStatus) {
            // The info for the final status is always the archive's base name without the .tar
            // extension.
            listener.onResult(backupStatus, fileName);
        }

        private interface ProgressListener {
            void reportProgress(int progress);
        }
    }


    /**
     * A successful run emits COUNTING_FILES, CALCULATING_SIZE, BACKING_UP_EXTERNAL,
     * BACKING_UP_INTERNAL and BACKING_UP_DB, then one of BACKUP_DONE, NO_SPACE or BACKUP_ERROR as
     * the final result.
     */
    public enum BackupStatus {
        COUNTING_FILES,
        CALCULATING_SIZE,
        BACKUP_DONE,
        NO_SPACE,
        BACKING_UP_INTERNAL,
        BACKING_UP_EXTERNAL,
        BACKING_UP_DB,
        BACKUP_ERROR
    }

    /**
     * info carries the file count for the two BACKING_UP phases, the archive name with the final
     * status, and null otherwise; onProgress receives percentages.
     */
    public interface BackupListener {
        void onResult(BackupStatus status, String info);
        void onProgress(int value);
    }
}
