/*
 * Builds the concrete schema for version 2 of the database: it creates the patients, studies and
 * presets tables on a fresh install, checks after a migration that each table matches the expected
 * layout, and hands out one lazily built DAO per type. createOpenHelper wraps a RoomOpenHelper
 * delegate in the SQLite helper made by the configured factory, so creation, migration checks and
 * opening all pass through that delegate. On open the delegate stores the database and starts the
 * invalidation tracker, which watches the three tables. clearAllTables empties all three in one
 * transaction and then compacts the file.
 */
package com.brilator.app.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.brilator.app.persistence.dao.PatientDao;
import com.brilator.app.persistence.dao.PatientDaoImpl;
import com.brilator.app.persistence.dao.PresetDao;
import com.brilator.app.persistence.dao.PresetDaoImpl;
import com.brilator.app.persistence.dao.StudyDao;
import com.brilator.app.persistence.dao.StudyDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class BrilaTorDatabase_Impl extends BrilaTorDatabase {
  /**
   * Volatile so that threads reading without the lock see a fully built DAO once its accessor has
   * published it inside the synchronized block.
   */
  private volatile PatientDao _patientDao;

  private volatile StudyDao _studyDao;

  private volatile PresetDao _presetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version this delegate builds and checks; a version 1 file is brought up by
    // BrilaTorDatabase.MIGRATION_1_2 before validateMigration runs.
    final RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `patients` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_number` TEXT, `first_name` TEXT, `last_name` TEXT, `birth_date` TEXT, `sex` INTEGER)");
        // Two patients can't share a non-null id_number; SQLite treats NULLs as distinct, so any
        // number of patients may leave it null.
        db.execSQL("CREATE UNIQUE INDEX `index_patients_id_number` ON `patients` (`id_number`)");
        // patient_id is required but has no foreign key, so the database itself doesn't check that
        // the patient row exists or remove studies along with it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `studies` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `study_id` TEXT, `patient_id` INTEGER NOT NULL, `probe_id` TEXT, `accession_number` TEXT, `performs_physician` TEXT, `referring_physician` TEXT, `study_description` TEXT, `name` TEXT, `date` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `presets` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `probe_type` INTEGER NOT NULL, `name` TEXT, `depth` INTEGER NOT NULL, `freq` INTEGER NOT NULL, `high_voltage` INTEGER NOT NULL, `flip_horizontal` INTEGER NOT NULL, `flip_vertical` INTEGER NOT NULL, `tgc_array` TEXT, `steering_angle` INTEGER NOT NULL, `focus` INTEGER NOT NULL, `main_gain` INTEGER NOT NULL, `dynamic_range` INTEGER NOT NULL)");
        // Holds a single row, id 42, with the schema's identity hash, which RoomOpenHelper reads
        // on open to compare with the hash it was given.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to RoomOpenHelper below; change both together or
        // neither.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3c63bb231ddb86b2e96f068e6f9a968e\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the three entity tables are dropped; room_master_table stays.
        db.execSQL("DROP TABLE IF EXISTS `patients`");
        db.execSQL("DROP TABLE IF EXISTS `studies`");
        db.execSQL("DROP TABLE IF EXISTS `presets`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        // mCallbacks may be null, and then no callbacks run.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker init and the callbacks run, so all see it assigned.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        // Each Column gives name, type, whether it is NOT NULL, and its position in the primary
        // key, 0 meaning not part of it; uid is position 1, the single key column.
        final HashMap<String, TableInfo.Column> _columnsPatients = new HashMap<String, TableInfo.Column>(6);
        _columnsPatients.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsPatients.put("id_number", new TableInfo.Column("id_number", "TEXT", false, 0));
        _columnsPatients.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0));
        _columnsPatients.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0));
        _columnsPatients.put("birth_date", new TableInfo.Column("birth_date", "TEXT", false, 0));
        _columnsPatients.put("sex", new TableInfo.Column("sex", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPatients = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPatients = new HashSet<TableInfo.Index>(1);
        // The unique index on id_number is part of the expected layout, so a migrated file without
        // it fails the check below.
        _indicesPatients.add(new TableInfo.Index("index_patients_id_number", true, Arrays.asList("id_number")));
        final TableInfo _infoPatients = new TableInfo("patients", _columnsPatients, _foreignKeysPatients, _indicesPatients);
        final TableInfo _existingPatients = TableInfo.read(db, "patients");
        // TableInfo.read takes the layout from the live file; any difference in columns, keys or
        // indices throws, and the open fails instead of running on a wrong schema.
        if (! _infoPatients.equals(_existingPatients)) {
          throw new IllegalStateException("Migration didn't properly handle patients(com.brilator.app.persistence.entities.PatientEntity).\n"
                  + " Expected:\n" + _infoPatients + "\n"
                  + " Found:\n" + _existingPatients);
        }
        final HashMap<String, TableInfo.Column> _columnsStudies = new HashMap<String, TableInfo.Column>(10);
        _columnsStudies.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsStudies.put("study_id", new TableInfo.Column("study_id", "TEXT", false, 0));
        _columnsStudies.put("patient_id", new TableInfo.Column("patient_id", "INTEGER", true, 0));
        _columnsStudies.put("probe_id", new TableInfo.Column("probe_id", "TEXT", false, 0));
        _columnsStudies.put("accession_number", new TableInfo.Column("accession_number", "TEXT", false, 0));
        _columnsStudies.put("performs_physician", new TableInfo.Column("performs_physician", "TEXT", false, 0));
        _columnsStudies.put("referring_physician", new TableInfo.Column("referring_physician", "TEXT", false, 0));
        _columnsStudies.put("study_description", new TableInfo.Column("study_description", "TEXT", false, 0));
        _columnsStudies.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsStudies.put("date", new TableInfo.Column("date", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStudies = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStudies = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStudies = new TableInfo("studies", _columnsStudies, _foreignKeysStudies, _indicesStudies);
        final TableInfo _existingStudies = TableInfo.read(db, "studies");
        if (! _infoStudies.equals(_existingStudies)) {
          throw new IllegalStateException("Migration didn't properly handle studies(com.brilator.app.persistence.entities.StudyEntity).\n"
                  + " Expected:\n" + _infoStudies + "\n"
                  + " Found:\n" + _existingStudies);
        }
        // Columns are compared by name, not position, so a migrated presets table with the five
        // new columns at the end still matches the fresh layout, where probe_type comes second. If
        // the migration was skipped because presets didn't have 8 columns, probe_type is missing
        // and the check below throws.
        final HashMap<String, TableInfo.Column> _columnsPresets = new HashMap<String, TableInfo.Column>(13);
        _columnsPresets.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsPresets.put("probe_type", new TableInfo.Column("probe_type", "INTEGER", true, 0));
        _columnsPresets.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPresets.put("depth", new TableInfo.Column("depth", "INTEGER", true, 0));
        _columnsPresets.put("freq", new TableInfo.Column("freq", "INTEGER", true, 0));
        _columnsPresets.put("high_voltage", new TableInfo.Column("high_voltage", "INTEGER", true, 0));
        _columnsPresets.put("flip_horizontal", new TableInfo.Column("flip_horizontal", "INTEGER", true, 0));
        _columnsPresets.put("flip_vertical", new TableInfo.Column("flip_vertical", "INTEGER", true, 0));
        _columnsPresets.put("tgc_array", new TableInfo.Column("tgc_array", "TEXT", false, 0));
        _columnsPresets.put("steering_angle", new TableInfo.Column("steering_angle", "INTEGER", true, 0));
        _columnsPresets.put("focus", new TableInfo.Column("focus", "INTEGER", true, 0));
        _columnsPresets.put("main_gain", new TableInfo.Column("main_gain", "INTEGER", true, 0));
        _columnsPresets.put("dynamic_range", new TableInfo.Column("dynamic_range", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPresets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPresets = new TableInfo("presets", _columnsPresets, _foreignKeysPresets, _indicesPresets);
        final TableInfo _existingPresets = TableInfo.read(db, "presets");
        if (! _infoPresets.equals(_existingPresets)) {
          throw new IllegalStateException("Migration didn't properly handle presets(com.brilator.app.persistence.entities.PresetEntity).\n"
                  + " Expected:\n" + _infoPresets + "\n"
                  + " Found:\n" + _existingPresets);
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }
    }, "3c63bb231ddb86b2e96f068e6f9a968e", "ebe81ab98e2cac34dd743dca48b3e240");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(openHelper);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The helper from the configured factory calls back into RoomOpenHelper, which routes create,
    // upgrade and open to the delegate above.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No views or shadow tables exist, so both maps stay empty and only the three entity tables
    // are tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "patients","studies","presets");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes share one transaction: without setTransactionSuccessful, as when a
      // delete throws, endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `patients`");
      _db.execSQL("DELETE FROM `studies`");
      _db.execSQL("DELETE FROM `presets`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves write-ahead log pages into the main file so VACUUM can compact it;
      // VACUUM fails inside a transaction, so it is skipped while an outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: the first caller builds the DAO under the database lock, and
   * later callers return the same object without locking.
   */
  @Override
  public PatientDao patientDao() {
    if (_patientDao != null) {
      return _patientDao;
    } else {
      synchronized(this) {
        if(_patientDao == null) {
          _patientDao = new PatientDaoImpl(this);
        }
        return _patientDao;
      }
    }
  }

  /**
   * Same lazy pattern as patientDao, one StudyDaoImpl per database.
   */
  @Override
  public StudyDao studyDao() {
    if (_studyDao != null) {
      return _studyDao;
    } else {
      synchronized(this) {
        if(_studyDao == null) {
          _studyDao = new StudyDaoImpl(this);
        }
        return _studyDao;
      }
    }
  }

  /**
   * Same lazy pattern, one PresetDaoImpl per database.
   */
  @Override
  public PresetDao presetDao() {
    if (_presetDao != null) {
      return _presetDao;
    } else {
      synchronized(this) {
        if(_presetDao == null) {
          _presetDao = new PresetDaoImpl(this);
        }
        return _presetDao;
      }
    }
  }
}
