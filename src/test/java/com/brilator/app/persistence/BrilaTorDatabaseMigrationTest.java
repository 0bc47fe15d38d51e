/*
 * Writes a version-1 SQLite file by hand at the path the app's database uses, including Room's
 * bookkeeping table, then opens it through BrilaTorDatabase so that the registered migration runs,
 * and checks that rows survive and presets change as expected. A second test inserts rows through
 * the DAOs and checks that entities read twice, and empty ones built fresh, are equal and share a
 * hash. closeDatabase runs before and after each test, so every test reopens the singleton on the
 * current file.
 */
package com.brilator.app.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.ScanConfig;
import com.brilator.app.persistence.entity.ScanRecord;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A version-1 database file is opened through the app and migrated to version 2; rows read back
 * compare and hash as equal.
 */
@RunWith(RobolectricTestRunner.class)
public class BrilaTorDatabaseMigrationTest {

    @Before
    @After
    public void closeDatabase() {
        BrilaTorDatabase.closeInstance();
    }

    @Test
    public void version1FileIsMigratedOnOpen() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name has to be the one getInstance opens, since the migration only runs on that
        // file.
        File file = context.getDatabasePath("vista-scan");
        file.getParentFile().mkdirs();
        // Version 1: patients and studies as in version 2, presets without the five columns that
        // MIGRATION_1_2 adds.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE `patients` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_number` TEXT, `first_name` TEXT, `last_name` TEXT, `birth_date` TEXT, `sex` INTEGER)");
        v1.execSQL("CREATE UNIQUE INDEX `index_patients_id_number` ON `patients` (`id_number`)");
        v1.execSQL("CREATE TABLE `studies` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `study_id` TEXT, `patient_id` INTEGER NOT NULL, `probe_id` TEXT, `accession_number` TEXT, `performs_physician` TEXT, `referring_physician` TEXT, `study_description` TEXT, `name` TEXT, `date` TEXT)");
        v1.execSQL("CREATE TABLE `presets` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `depth` INTEGER NOT NULL, `freq` INTEGER NOT NULL, `high_voltage` INTEGER NOT NULL, `flip_horizontal` INTEGER NOT NULL, `flip_vertical` INTEGER NOT NULL, `tgc_array` TEXT)");
        // Room's own bookkeeping table is created as well, as a file made by Room would have it.
        v1.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        v1.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, 'version-1')");
        // sex is stored as an integer, and the assertion below reads it back as the Character 'F'.
        v1.execSQL("INSERT INTO patients VALUES (1, 'A-17', 'Ann', 'Smith', '1980-05-17 00:00:00', 70)");
        v1.execSQL("INSERT INTO studies VALUES (1, 'folder-1', 1, 'PROBE NAME', 'ACC-9', 'Dr. Who', 'Dr. Ref', 'Liver', '', '2020-03-04 10:11:12')");
        v1.execSQL("INSERT INTO presets VALUES (1, 'Abdomen', 4, 2, 1, 0, 0, '[1,2,3]')");
        v1.execSQL("INSERT INTO presets VALUES (2, 'Thyroid', 1, 3, 2, 1, 1, '[4,5,6]')");
        // The user_version set here is what Room compares with its schema version 2 when it picks
        // MIGRATION_1_2.
        v1.setVersion(1);
        // Closed so that Room alone holds the file when it opens it.
        v1.close();

        // Opening through the singleton runs the 1-to-2 migration before the first query.
        BrilaTorDatabase database = BrilaTorDatabase.getInstance(context);

        assertEquals(2, database.getOpenHelper().getReadableDatabase().getVersion());
        // patientDao returns ScanRecord and studyDao returns FileRecord, so the local names here
        // follow the tables and not the entity types.
        ScanRecord patient = database.patientDao().findByUid(1);
        assertEquals("A-17", patient.getIdNumber());
        assertEquals("Smith", patient.getLastName());
        assertEquals(Character.valueOf('F'), patient.getSex());
        FileRecord study = database.studyDao().findByUid(1);
        assertEquals("folder-1", study.getStudyId());
        assertEquals(1, study.getPatientId());
        assertEquals("ACC-9", study.getAccessionNumber());
        // Old presets become presets of probe type 1 with the new settings at 0, and their
        // vertical flip is inverted.
        List<ScanConfig> presets = database.presetDao().findByProbeType(1);
        assertEquals(2, presets.size());
        ScanConfig abdomen = database.presetDao().findByUid(1);
        ScanConfig thyroid = database.presetDao().findByUid(2);
        assertEquals("Abdomen", abdomen.getName());
        assertEquals(4, abdomen.getDepth());
        // Abdomen had flip_vertical 0 in version 1 and now reads 1; Thyroid goes from 1 to 0,
        // while flip_horizontal stays as it was.
        assertEquals(1, abdomen.getFlipVertical());
        assertEquals(0, thyroid.getFlipVertical());
        assertEquals(1, thyroid.getFlipHorizontal());
        // The tgc_array text [4,5,6] comes back as an int array.
        assertArrayEquals(new int[]{4, 5, 6}, thyroid.getTgcArray());
        // The four settings the migration added are checked together through their sum.
        assertEquals(0, thyroid.getSteeringAngle() + thyroid.getFocus() + thyroid.getMainGain() + thyroid.getDynamicRange());
    }

    @Test
    public void rowsReadTwiceAreEqualAndHashAlike() {
        BrilaTorDatabase database = BrilaTorDatabase.getInstance(RuntimeEnvironment.getApplication());
        // a patient saved with no sex chosen, and a preset
        long patient = database.patientDao().insert(new ScanRecord("A-18", "Bob", "Jones", new Date(0), null));
        long preset = database.presetDao().insert(new ScanConfig("Neck", 4, 2, 1, 0, 0, new int[]{1, 2, 3}, 0, 0));

        // Each findByUid builds a new object, so this equality comes from the entity's equals, not
        // from identity.
        assertEquals(database.patientDao().findByUid(patient), database.patientDao().findByUid(patient));
        // A HashSet of the two reads has size 1 only when equals and hashCode agree.
        assertEquals(1, new HashSet<>(Arrays.asList(database.patientDao().findByUid(patient),
                database.patientDao().findByUid(patient))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(database.presetDao().findByUid(preset),
                database.presetDao().findByUid(preset))).size());
        // not yet filled in: no name, no TGC array
        assertEquals(new ScanRecord(), new ScanRecord());
        assertEquals(new ScanConfig(), new ScanConfig());
    }
}
