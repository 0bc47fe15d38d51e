package com.brilator.app.persistence;

import androidx.room.g;
import androidx.room.l;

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
  private volatile PatientDao _patientDao;

  private volatile StudyDao _studyDao;

  private volatile PresetDao _presetDao;

  @Override
  protected a.o.a.c_2 a(androidx.room.a_2 configuration) {
    final l openHelper = new l(configuration, new l.a_2(2) {
      @Override
      public void a(a.o.a.b_2 db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `patients` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id_number` TEXT, `first_name` TEXT, `last_name` TEXT, `birth_date` TEXT, `sex` INTEGER)");
        // The unique index rejects a second patient with the same id_number. Rows with a NULL
        // id_number never collide, since SQLite treats NULLs as distinct.
        db.execSQL("CREATE UNIQUE INDEX `index_patients_id_number` ON `patients` (`id_number`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `studies` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `study_id` TEXT, `patient_id` INTEGER NOT NULL, `probe_id` TEXT, `accession_number` TEXT, `performs_physician` TEXT, `referring_physician` TEXT, `study_description` TEXT, `name` TEXT, `date` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `presets` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `probe_type` INTEGER NOT NULL, `name` TEXT, `depth` INTEGER NOT NULL, `freq` INTEGER NOT NULL, `high_voltage` INTEGER NOT NULL, `flip_horizontal` INTEGER NOT NULL, `flip_vertical` INTEGER NOT NULL, `tgc_array` TEXT, `steering_angle` INTEGER NOT NULL, `focus` INTEGER NOT NULL, `main_gain` INTEGER NOT NULL, `dynamic_range` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash string passed to l below, so change both together or
        // neither.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3c63bb231ddb86b2e96f068e6f9a968e\")");
      }

      @Override
      public void b(a.o.a.b_2 db) {
        // Only the three entity tables are dropped; room_master_table is left in place.
        db.execSQL("DROP TABLE IF EXISTS `patients`");
        db.execSQL("DROP TABLE IF EXISTS `studies`");
        db.execSQL("DROP TABLE IF EXISTS `presets`");
      }

      @Override
      protected void c(a.o.a.b_2 db) {
        // g may be null, and then no callbacks run.
        if (g != null) {
          for (int _i = 0, _size = g.size(); _i < _size; _i++) {
            g.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(a.o.a.b_2 db) {
        // a_4 is set before the outer a(db) and the callbacks run, so they all see it assigned.
        a_4 = db;
        BrilaTorDatabase_Impl.this.a(db);
        if (g != null) {
          for (int _i = 0, _size = g.size(); _i < _size; _i++) {
            g.get(_i).b(db);
          }
        }
      }

      @Override
      public void f(a.o.a.b_2 db) {
        androidx.room.r.b_2.a(db);
      }

      @Override
      protected void g(a.o.a.b_2 db) {
        // Map sizes match each table's column count: 6, 10 and 13. A column added to a CREATE
        // statement above needs an entry here too, or the comparison below throws.
        final HashMap<String, androidx.room.r.c_2.a_2> _columnsPatients = new HashMap<String, androidx.room.r.c_2.a_2>(6);
        // The boolean is true exactly where the CREATE statement says NOT NULL, uid included, and
        // only uid has 1 as its last argument.
        _columnsPatients.put("uid", new androidx.room.r.c_2.a_2("uid", "INTEGER", true, 1));
        _columnsPatients.put("id_number", new androidx.room.r.c_2.a_2("id_number", "TEXT", false, 0));
        _columnsPatients.put("first_name", new androidx.room.r.c_2.a_2("first_name", "TEXT", false, 0));
        _columnsPatients.put("last_name", new androidx.room.r.c_2.a_2("last_name", "TEXT", false, 0));
        _columnsPatients.put("birth_date", new androidx.room.r.c_2.a_2("birth_date", "TEXT", false, 0));
        _columnsPatients.put("sex", new androidx.room.r.c_2.a_2("sex", "INTEGER", false, 0));
        final HashSet<androidx.room.r.c_2.b_2> _foreignKeysPatients = new HashSet<androidx.room.r.c_2.b_2>(0);
        final HashSet<androidx.room.r.c_2.d_2> _indicesPatients = new HashSet<androidx.room.r.c_2.d_2>(1);
        _indicesPatients.add(new androidx.room.r.c_2.d_2("index_patients_id_number", true, Arrays.asList("id_number")));
        final androidx.room.r.c_2 _infoPatients = new androidx.room.r.c_2("patients", _columnsPatients, _foreignKeysPatients, _indicesPatients);
        // Any difference in the live table, a missing unique index included, raises
        // IllegalStateException with both layouts in the message.
        final androidx.room.r.c_2 _existingPatients = androidx.room.r.c_2.a(db, "patients");
        if (! _infoPatients.equals(_existingPatients)) {
          throw new IllegalStateException("Migration didn't properly handle patients(com.brilator.app.persistence.entities.PatientEntity).\n"
                  + " Expected:\n" + _infoPatients + "\n"
                  + " Found:\n" + _existingPatients);
        }
        final HashMap<String, androidx.room.r.c_2.a_2> _columnsStudies = new HashMap<String, androidx.room.r.c_2.a_2>(10);
        _columnsStudies.put("uid", new androidx.room.r.c_2.a_2("uid", "INTEGER", true, 1));
        _columnsStudies.put("study_id", new androidx.room.r.c_2.a_2("study_id", "TEXT", false, 0));
        _columnsStudies.put("patient_id", new androidx.room.r.c_2.a_2("patient_id", "INTEGER", true, 0));
        _columnsStudies.put("probe_id", new androidx.room.r.c_2.a_2("probe_id", "TEXT", false, 0));
        _columnsStudies.put("accession_number", new androidx.room.r.c_2.a_2("accession_number", "TEXT", false, 0));
        _columnsStudies.put("performs_physician", new androidx.room.r.c_2.a_2("performs_physician", "TEXT", false, 0));
        _columnsStudies.put("referring_physician", new androidx.room.r.c_2.a_2("referring_physician", "TEXT", false, 0));
        _columnsStudies.put("study_description", new androidx.room.r.c_2.a_2("study_description", "TEXT", false, 0));
        _columnsStudies.put("name", new androidx.room.r.c_2.a_2("name", "TEXT", false, 0));
        _columnsStudies.put("date", new androidx.room.r.c_2.a_2("date", "TEXT", false, 0));
        final HashSet<androidx.room.r.c_2.b_2> _foreignKeysStudies = new HashSet<androidx.room.r.c_2.b_2>(0);
        final HashSet<androidx.room.r.c_2.d_2> _indicesStudies = new HashSet<androidx.room.r.c_2.d_2>(0);
        final androidx.room.r.c_2 _infoStudies = new androidx.room.r.c_2("studies", _columnsStudies, _foreignKeysStudies, _indicesStudies);
        final androidx.room.r.c_2 _existingStudies = androidx.room.r.c_2.a(db, "studies");
        if (! _infoStudies.equals(_existingStudies)) {
          throw new IllegalStateException("Migration didn't properly handle studies(com.brilator.app.persistence.entities.StudyEntity).\n"
                  + " Expected:\n" + _infoStudies + "\n"
                  + " Found:\n" + _existingStudies);
        }
        // 13 columns: the 8 of the old presets layout plus the 5 that MIGRATION_1_2 adds, all NOT
        // NULL, which is why those five are true below.
        final HashMap<String, androidx.room.r.c_2.a_2> _columnsPresets = new HashMap<String, androidx.room.r.c_2.a_2>(13);
        _columnsPresets.put("uid", new androidx.room.r.c_2.a_2("uid", "INTEGER", true, 1));
        _columnsPresets.put("probe_type", new androidx.room.r.c_2.a_2("probe_type", "INTEGER", true, 0));
        _columnsPresets.put("name", new androidx.room.r.c_2.a_2("name", "TEXT", false, 0));
        _columnsPresets.put("depth", new androidx.room.r.c_2.a_2("depth", "INTEGER", true, 0));
        _columnsPresets.put("freq", new androidx.room.r.c_2.a_2("freq", "INTEGER", true, 0));
        _columnsPresets.put("high_voltage", new androidx.room.r.c_2.a_2("high_voltage", "INTEGER", true, 0));
        _columnsPresets.put("flip_horizontal", new androidx.room.r.c_2.a_2("flip_horizontal", "INTEGER", true, 0));
        _columnsPresets.put("flip_vertical", new androidx.room.r.c_2.a_2("flip_vertical", "INTEGER", true, 0));
        _columnsPresets.put("tgc_array", new androidx.room.r.c_2.a_2("tgc_array", "TEXT", false, 0));
        _columnsPresets.put("steering_angle", new androidx.room.r.c_2.a_2("steering_angle", "INTEGER", true, 0));
        _columnsPresets.put("focus", new androidx.room.r.c_2.a_2("focus", "INTEGER", true, 0));
        _columnsPresets.put("main_gain", new androidx.room.r.c_2.a_2("main_gain", "INTEGER", true, 0));
        _columnsPresets.put("dynamic_range", new androidx.room.r.c_2.a_2("dynamic_range", "INTEGER", true, 0));
        final HashSet<androidx.room.r.c_2.b_2> _foreignKeysPresets = new HashSet<androidx.room.r.c_2.b_2>(0);
        final HashSet<androidx.room.r.c_2.d_2> _indicesPresets = new HashSet<androidx.room.r.c_2.d_2>(0);
        final androidx.room.r.c_2 _infoPresets = new androidx.room.r.c_2("presets", _columnsPresets, _foreignKeysPresets, _indicesPresets);
        final androidx.room.r.c_2 _existingPresets = androidx.room.r.c_2.a(db, "presets");
        if (! _infoPresets.equals(_existingPresets)) {
          throw new IllegalStateException("Migration didn't properly handle presets(com.brilator.app.persistence.entities.PresetEntity).\n"
                  + " Expected:\n" + _infoPresets + "\n"
                  + " Found:\n" + _existingPresets);
        }
      }

      @Override
      public void e(a.o.a.b_2 db) {
      }
    }, "3c63bb231ddb86b2e96f068e6f9a968e", "ebe81ab98e2cac34dd743dca48b3e240");
    final a.o.a.c_2.b_2.a_2 _sqliteConfigBuilder = a.o.a.c_2.b_2.a(configuration.b);
    _sqliteConfigBuilder.a(configuration.c);
    _sqliteConfigBuilder.a(openHelper);
    final a.o.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    return configuration.a.a(_sqliteConfig);
  }

  @Override
  protected g d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // All three tables are named here, and a new table must be listed too.
    return new g(this, _shadowTablesMap, _viewTables, "patients","studies","presets");
  }

  @Override
  public PatientDao patientDao() {
    // Double-checked creation. The volatile field lets the unlocked read see a fully built DAO,
    // and the lock ensures only one PatientDaoImpl is made per database object.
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

  @Override
  public StudyDao studyDao() {
    // Same double-checked pattern, so at most one StudyDaoImpl exists per database object.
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

  @Override
  public PresetDao presetDao() {
    // Same double-checked pattern, so at most one PresetDaoImpl exists per database object.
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
