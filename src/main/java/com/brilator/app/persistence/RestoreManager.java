/*
 * Restores study files and the database from a tar archive in the layout BackupManager writes, on
 * a background thread, and reports phases and progress to a RestoreListener. RestoreTask first
 * unpacks every regular entry into a temporary folder on external storage. Then, for internal and
 * external studies in turn, it deletes the live folder and copies the unpacked tree in its place.
 * Finally it replaces the database file with the unpacked database.db. Any failure after the space
 * check removes the temp folder and ends with RESTORE_ERROR, and the final status reaches the
 * listener through onPostExecute.
 */
package com.brilator.app.persistence;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

import app.files.FileUtil;
import app.files.Logger;

public class RestoreManager {

    private static final String LOG_TAG = "com.brilator.app.persistence.c";

    private final Context context;

    /**
     * Creates a new RestoreManager
     * @param context The Application Context
     */
    public RestoreManager(Context context){
        this.context = context;
    }

    /**
     * Restores the files and DB from a BrilaTor compatible Backup file
     * and Exposes its Status via a RestoreListener
     * @param backup the backup file to restore
     * @param restoreListener receives the status and progress of the restore
     */
    public void restore(File backup, RestoreListener restoreListener) {
        // The backup file is not checked here; a missing or unreadable file surfaces from the task
        // as RESTORE_ERROR when the tar stream fails to open.
        RestoreTask restoreTask = new RestoreTask(backup, context, restoreListener);
        restoreTask.execute();
    }

    private static class RestoreTask extends AsyncTask<Void, Void, RestoreStatus> {

        private final File backupFile;
        private final RestoreListener listener;
        private final String filesDir;
        private final String dbPath;

        RestoreTask(File backupFile, Context context, RestoreListener listener){
            this.backupFile = backupFile;
            this.listener = listener;
            this.filesDir = context.getFilesDir().toString();
            dbPath = context.getDatabasePath("vista-scan").getAbsolutePath();
        }

        @Override
        protected RestoreStatus doInBackground(Void... voids) {
            try {
                long sizeByte = backupFile.length();
                long sizeMB = sizeByte / 1024 / 1024;

                // The temp copy and the restored copy both need room, so usable space must exceed
                // twice the archive size: a 300 MB archive needs more than 600 MB free. Sizes are
                // truncated to whole MB, so an archive under 1 MB passes with any free space above
                // zero.
                if(Environment.getExternalStorageDirectory().getUsableSpace()/1024/1024 > (2 * sizeMB)) {
                    TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(backupFile));

                    // info is the archive size in whole MB.
                    listener.onResult(RestoreStatus.UNPACKING_BACKUP, Long.toString(sizeMB));

                    long totalRead = 0;

                    TarArchiveEntry currentEntry;
                    int i = 0;
                    while ((currentEntry = in.getNextTarEntry()) != null) {
                        if (i == 5) {
                            // Compares the summed sizes of written entries with the archive
                            // length, which also counts tar headers and padding, so the value
                            // stays below 100; 9 MB of entries in a 10 MB archive peaks near 90.
                            listener.onRestoreProgress((int) (100 * totalRead / sizeByte));
                            i = 0;
                        }

                        // Entries that would be written outside the temp folder are skipped
                        if (!currentEntry.isDirectory() && isInsideTarget(currentEntry.getName())) {
                            // Entries keep their archive paths, so internal/studies/...,
                            // external/studies/... and database.db land under BrilaTor/tmp in the
                            // layout the later steps read.
                            File outputFile = new File(new File(Environment.getExternalStorageDirectory(), "BrilaTor/tmp"), currentEntry.getName());
                            File parentDirectories = outputFile.getParentFile();

                            // Parent folders are made on demand because directory entries are
                            // skipped above.
                            if(!parentDirectories.exists()){
                                parentDirectories.mkdirs();
                            }

                            try (FileOutputStream output = new FileOutputStream(outputFile)) {
                                // The tar stream ends each read at the current entry's boundary,
                                // so only this entry's data is copied.
                                IOUtils.copy(in, output);
                            }
                            i++;
                            totalRead += currentEntry.getSize();
                        }
                    }
                    in.close();

                    String internalStudiesPath = filesDir + "/studies";
                    File internalStudies = new File(internalStudiesPath);

                    File externalStudies = new File(Environment.getExternalStorageDirectory(), "ImagingApp/studies");

                    File tmpInternalFiles = new File(Environment.getExternalStorageDirectory(), "BrilaTor/tmp/internal/studies");
                    File tmpExternalFiles = new File(Environment.getExternalStorageDirectory(), "BrilaTor/tmp/external/studies");


                    // The live internal studies are deleted before copying; if the archive holds
                    // no internal studies folder, the app is left with none.
                    if(internalStudies.exists()){
                        if(!FileUtil.deleteFile(internalStudies)) {
                            Logger.logErrorMessage(LOG_TAG, "Could not delete internal exams");
                            deleteTempFolder();
                            return RestoreStatus.RESTORE_ERROR;
                        }
                    }

                    if(tmpInternalFiles.exists()) {
                        List<File> tmpInternalFilesList = new ArrayList<>();
                        FileUtil.collectFiles(tmpInternalFiles, tmpInternalFilesList);

                        listener.onResult(RestoreStatus.RESTORING_INTERNAL, Integer.toString(tmpInternalFilesList.size()));

                        i = 0;
                        int currentRestoredFile = 0;
                        for (File file : tmpInternalFilesList) {
                            if(i==5){
                                // Same five-file cadence as unpacking, computed before the current
                                // copy, so with 10 files only 50 is reported.
                                listener.onRestoreProgress(currentRestoredFile*100/tmpInternalFilesList.size());
                                i=0;
                            }
                            // Maps a temp path back to the live folder through the text after
                            // studies; .../tmp/internal/studies/a/b.dcm becomes
                            // filesDir/studies/a/b.dcm.
                            File newFile = new File(internalStudiesPath + file.getAbsolutePath().split("studies")[1]);
                            if(!FileUtil.copyFile(file, newFile)) {
                                Logger.logErrorMessage(LOG_TAG, "Could not restore internal exams");
                                deleteTempFolder();
                                return RestoreStatus.RESTORE_ERROR;
                            }
                            currentRestoredFile++;
                            i++;
                        }
                    }

                    // External studies follow the same delete-then-copy order, so internal studies
                    // are already replaced if this step fails.
                    if(externalStudies.exists()){
                        if(!FileUtil.deleteFile(externalStudies)){
                            Logger.logErrorMessage(LOG_TAG, "Could not delete external exams");
                            deleteTempFolder();
                            return RestoreStatus.RESTORE_ERROR;
                        }
                    }

                    if(tmpExternalFiles.exists()) {
                        List<File> tmpExternalFilesList = new ArrayList<>();
                        FileUtil.collectFiles(tmpExternalFiles, tmpExternalFilesList);

                        listener.onResult(RestoreStatus.RESTORING_EXTERNAL, Integer.toString(tmpExternalFilesList.size()));

                        i = 0;
                        int currentRestoredFile = 0;
                        for (File file : tmpExternalFilesList) {
                            if(i==5){
                                listener.onRestoreProgress(currentRestoredFile*100/tmpExternalFilesList.size());
                                i=0;
                            }
                            File newFile = new File(externalStudies.getPath() + file.getAbsolutePath().split("studies")[1]);
                            if(!FileUtil.copyFile(file, newFile)) {
                                Logger.logErrorMessage(LOG_TAG, "Could not restore external exams");
                                deleteTempFolder();
                                return RestoreStatus.RESTORE_ERROR;
                            }
                            currentRestoredFile++;
                            i++;
                        }
                    }

                    listener.onResult(RestoreStatus.RESTORING_DB, null);
                    BrilaTorDatabase.disableWriteAheadLogging();
                    // The database instance is closed before its file is deleted and replaced.
                    BrilaTorDatabase.closeInstance();
                    try {

                        File tempDB = new File(Environment.getExternalStorageDirectory(),"BrilaTor/tmp/database.db");
                        // The temp database is opened before the old one is deleted, so a missing
                        // database.db fails here and leaves the current database in place.
                        FileInputStream inputStream = new FileInputStream(tempDB);

                        File old = new File(dbPath);
                        if(old.exists()) {
                            if(!old.delete()){
                                Logger.logErrorMessage(LOG_TAG, "Cant find old DB!");
                                deleteTempFolder();
                                return RestoreStatus.RESTORE_ERROR;
                            }
                        }

                        File newDB = new File(dbPath);
                        FileOutputStream outputStream = new FileOutputStream(newDB);

                        FileChannel src = inputStream.getChannel();
                        FileChannel dst = outputStream.getChannel();
                        // Copies the whole temp file, starting at position 0, in one channel
                        // transfer.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();

                    } catch (IOException e) {
                        Logger.logError(LOG_TAG, "Error Restoring DB: " ,e);
                        deleteTempFolder();
                        return RestoreStatus.RESTORE_ERROR;
                    }

                    // A leftover temp folder is only logged; the restore still reports
                    // RESTORE_DONE.
                    if(!deleteTempFolder()){
                        Logger.logErrorMessage(LOG_TAG, "Error deleting temp folder");
                    }
                } else {
                    return RestoreStatus.NO_SPACE;
                }

            } catch (IOException e) {
                Logger.logError(LOG_TAG, "Error decompressing bk: " ,e);
                deleteTempFolder();
                return RestoreStatus.RESTORE_ERROR;
            }

            return RestoreStatus.RESTORE_DONE;
        }

        /**
         * Rejects any name with a .. path segment, so a/../../x is refused while a/..b/x is
         * allowed.
         */
        private static boolean isInsideTarget(String entryName) {
            for (String part : entryName.split("/")) {
                if (part.equals("..")) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns true when the temp folder is already absent, so every error path can call it
         * without checking first.
         */
        private boolean deleteTempFolder() {
            if(new File(Environment.getExternalStorageDirectory(), "BrilaTor/tmp").exists()) {
                return FileUtil.deleteFile(new File(Environment.getExternalStorageDirectory(), "BrilaTor/tmp"));
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(RestoreStatus restoreStatus) {
            // Unlike the backup, the final status always carries null as info.
            listener.onResult(restoreStatus, null);
        }
    }

    /**
     * RESTORE_DONE, NO_SPACE and RESTORE_ERROR are final results; UNPACKING_BACKUP,
     * RESTORING_INTERNAL, RESTORING_EXTERNAL and RESTORING_DB are phases sent while the task runs.
     */
    public enum RestoreStatus {
        RESTORE_ERROR,
        RESTORE_DONE,
        CALCULATING_SIZE,
        NO_SPACE,
        UNPACKING_BACKUP,
        RESTORING_INTERNAL,
        RESTORING_EXTERNAL,
        RESTORING_DB
    }

    /**
     * info holds the archive size in MB for UNPACKING_BACKUP and the file count for the two
     * RESTORING phases, and is null otherwise.
     */
    public interface RestoreListener {
        void onResult(RestoreStatus status, String info);
        void onRestoreProgress(int value);
    }
}
