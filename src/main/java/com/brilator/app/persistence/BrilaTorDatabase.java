/*
 * Defines the app's Room database with patient, study and preset DAOs, keeps one shared instance,
 * and upgrades the presets table from schema version 1 to 2. closeInstance and
 * disableWriteAheadLogging act on that static instance and do nothing to a database when none
 * exists.
 */
package com.brilator.app.persistence;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.files.Logger;

import com.brilator.app.persistence.dao.PatientDao;
import com.brilator.app.persistence.dao.PresetDao;
import com.brilator.app.persistence.dao.StudyDao;

public abstract class BrilaTorDatabase extends RoomDatabase {
    static final androidx.room.migration.Migration MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            Cursor cursor = db.query("PRAGMA table_info(`presets`)");
            int numOfTableInfo = cursor.getCount();
            cursor.close();

            // Only a presets table still in the old 8-column layout is migrated
            if (numOfTableInfo == 8) {
                // SQLite needs a default to add a NOT NULL column, so old rows get probe_type 1
                // and 0 in the other four.
                db.execSQL("ALTER TABLE presets ADD COLUMN probe_type INTEGER DEFAULT 1 NOT NULL");
                db.execSQL("ALTER TABLE presets ADD COLUMN steering_angle INTEGER DEFAULT 0 NOT NULL");
                db.execSQL("ALTER TABLE presets ADD COLUMN focus INTEGER DEFAULT 0 NOT NULL");
                db.execSQL("ALTER TABLE presets ADD COLUMN main_gain INTEGER DEFAULT 0 NOT NULL");
                db.execSQL("ALTER TABLE presets ADD COLUMN dynamic_range INTEGER DEFAULT 0 NOT NULL");

                // Change Flip values
                db.execSQL("UPDATE presets SET flip_vertical = -1 WHERE flip_vertical = 1");
                db.execSQL("UPDATE presets SET flip_vertical = 1 WHERE flip_vertical = 0");
                db.execSQL("UPDATE presets SET flip_vertical = 0 WHERE flip_vertical = -1");

                Logger.logDebug(TAG, "Migrating DB from version: " + startVersion + " to " + endVersion);
            }
        }
    };

    private static final String TAG = "BrilaTorDatabase";

    public abstract PatientDao patientDao();

    public abstract PresetDao presetDao();

    public abstract StudyDao studyDao();

    private static BrilaTorDatabase INSTANCE;

    public static synchronized BrilaTorDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the shared instance from holding the caller's own
            // context.
            RoomDatabase.Builder<BrilaTorDatabase> builder = Room.databaseBuilder(context.getApplicationContext(),
                    BrilaTorDatabase.class, "vista-scan");
            builder.addMigrations(MIGRATION_1_2);
            builder.allowMainThreadQueries();
            INSTANCE = builder.build();
            // An empty transaction opens the database now, so creation or migration runs inside
            // this call.
            INSTANCE.beginTransaction();
            INSTANCE.endTransaction();
        }

        return INSTANCE;
    }

    /**
     * INSTANCE is cleared even when close() is skipped, so the next getInstance builds a fresh
     * database.
     */
    static synchronized void closeInstance() {
        if (null != INSTANCE && INSTANCE.isOpen()) {
            INSTANCE.close();
        }

        INSTANCE = null;
    }

    static void disableWriteAheadLogging() {
        // Skips when write-ahead logging is already off.
        if (null != INSTANCE && INSTANCE.getOpenHelper().getWritableDatabase().isWriteAheadLoggingEnabled()) {
            INSTANCE.getOpenHelper().getWritableDatabase().disableWriteAheadLogging();
        }
    }
}
