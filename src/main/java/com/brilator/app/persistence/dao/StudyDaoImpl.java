/*
 * Stores study rows in the SQLite table studies through a Room database, reads one back by uid,
 * and pages through studies joined with their patients. The constructor prepares an insertion
 * adapter whose bind step maps a FileRecord onto ten columns. insert runs that adapter inside a
 * transaction, and findByUid maps a single row back using the same column names. The three listing
 * methods share one joined SELECT and differ only in a filter on patient name or study day and in
 * ordering. Each listing returns a factory whose data sources turn every cursor row into a
 * RecordBundle holding a FileRecord and a ScanRecord. Dates are stored as text in both directions
 * through DateUtils, so the stored format is whatever formatDate writes and parseDate reads.
 */
package com.brilator.app.persistence.dao;

import android.database.Cursor;

import androidx.paging.DataSource;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brilator.app.persistence.entity.FileRecord;
import com.brilator.app.persistence.entity.RecordBundle;
import com.brilator.app.persistence.entity.ScanRecord;
import com.brilator.app.persistence.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements StudyDao against the studies and patients tables. Its only state is the database
 * handle and one insertion adapter, both final and set in the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StudyDaoImpl implements StudyDao {
    // This is the database that every transaction, query and paging data source in the class runs
    // against. The listing factories capture it, so their pages load from this same database.
    private final RoomDatabase __db;

    // Writes a FileRecord into studies using the SQL and bindings defined in the constructor.
    // insert is its only caller in this class.
    private final EntityInsertionAdapter<FileRecord> __insertionAdapterOfStudyEntity;

    // No SQL runs here. The adapters only supply their SQL text and their bindings when they are
    // later used.
    public StudyDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // createQuery supplies the INSERT text, and bind fills its ten placeholders from one
        // FileRecord.
        this.__insertionAdapterOfStudyEntity = new EntityInsertionAdapter<FileRecord>(__db) {
            @Override
            public String createQuery() {
                // Through nullif, an id of 0 goes into uid as NULL, so 0 is never stored as a
                // literal key; any other value is written as the uid. OR REPLACE overwrites a
                // conflicting row instead of failing the insert.
                return "INSERT OR REPLACE INTO `studies`(`uid`,`study_id`,`patient_id`,`probe_id`,`accession_number`,`performs_physician`,`referring_physician`,`study_description`,`name`,`date`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            // Called once for each record written. A null string becomes SQL NULL, not the text
            // null. The id and patient id go through bindLong with no null branch.
            @Override
            public void bind(SupportSQLiteStatement stmt, FileRecord value) {
                // Binding positions follow the column list in createQuery() one for one. Reordering
                // either side shifts every value into another column.
                stmt.bindLong(1, value.getId());

                if (value.getStudyId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getStudyId());
                }

                // patient_id is the key that all three listing queries join to the patient uid. A
                // study whose value matches no patient drops out of every listing.
                stmt.bindLong(3, value.getPatientId());

                if (value.getProbeId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getProbeId());
                }

                if (value.getAccessionNumber() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAccessionNumber());
                }

                if (value.getPerformingPhysician() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPerformingPhysician());
                }

                if (value.getReferringPhysician() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getReferringPhysician());
                }

                if (value.getStudyDescription() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getStudyDescription());
                }

                if (value.getName() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getName());
                }

                // The creation time is stored as the text that formatDate returns, and every
                // reader in this class turns it back with parseDate, so the two must stay inverse.
                // A null result from formatDate is stored as NULL.
                final String _tmp;
                _tmp = DateUtils.formatDate(value.getCreatedAt());
                if (_tmp == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp);
                }
            }
        };
        // The deletion adapter is created but never stored.
        new EntityDeletionOrUpdateAdapter<FileRecord>(__db) {
            // Deletes by uid alone. bind supplies only the record's id, so no other field of the
            // record affects which row is removed.
            @Override
            public String createQuery() {
                return "DELETE FROM `studies` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FileRecord value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    // Inserts or replaces one study and returns the row id that insertAndReturnId reports for it.
    // The caller needs this value when the record's id was 0, because that id was bound as NULL
    // rather than stored.
    @Override
    public long insert(FileRecord studyEntity) {
        // The single statement runs inside a transaction. If it throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the work back.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfStudyEntity.insertAndReturnId(studyEntity);
            // Success must be marked before returning. Without this line, endTransaction in the
            // finally block would roll the insert back even though a row id had been returned.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs on every path, so the transaction is always closed, whether it commits or rolls
            // back.
            __db.endTransaction();
        }
    }

    // Returns the study whose uid equals the argument, or null when there is none. Only the first
    // cursor row is mapped, so any later rows with the same uid would not be read.
    @Override
    public FileRecord findByUid(long uid) {
        // IS acts like = here because a bound long is never NULL. The two operators differ only in
        // that IS also treats NULL as equal to NULL.
        final String _sql = "SELECT * FROM studies where uid IS ?";
        // Takes a query object from Room's pool with room for one argument. It is given back with
        // release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        // The query runs at once. The cursor is closed in finally on both the found and the
        // not-found paths.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Columns are looked up by name, so the order SELECT * returns them in does not
            // matter.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_id");
            final int _cursorIndexOfPatientId = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_id");
            final int _cursorIndexOfProbeId = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_id");
            final int _cursorIndexOfAccessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "accession_number");
            final int _cursorIndexOfPerformingPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "performs_physician");
            final int _cursorIndexOfReferringPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "referring_physician");
            final int _cursorIndexOfStudyDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "study_description");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final FileRecord _result;
            // moveToFirst returns false on an empty result, which leads to the null branch.
            if (_cursor.moveToFirst()) {
                _result = new FileRecord();
                // Text columns come back from getString as null when the column is NULL. uid and
                // patient_id are read as longs.
                _result.setId(_cursor.getLong(_cursorIndexOfUid));
                _result.setStudyId(_cursor.getString(_cursorIndexOfStudyId));
                final long _tmpPatientId;
                _tmpPatientId = _cursor.getLong(_cursorIndexOfPatientId);
                _result.setPatientId(_tmpPatientId);
                _result.setProbeId(_cursor.getString(_cursorIndexOfProbeId));
                _result.setAccessionNumber(_cursor.getString(_cursorIndexOfAccessionNumber));
                _result.setPerformingPhysician(_cursor.getString(_cursorIndexOfPerformingPhysician));
                _result.setReferringPhysician(_cursor.getString(_cursorIndexOfReferringPhysician));
                _result.setStudyDescription(_cursor.getString(_cursorIndexOfStudyDescription));
                _result.setName(_cursor.getString(_cursorIndexOfName));
                final String _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
                // parseDate receives the stored text as it is, including null when the date column
                // is NULL. What it returns in that case is decided by DateUtils.
                _result.setCreatedAt(DateUtils.parseDate(_tmpCreatedAt));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Both calls run even if mapping throws, so no cursor is left open and the pooled
            // query always returns for reuse.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns a paging factory over every study that has a matching patient, with the newest date
    // first. Each create() builds a LimitOffsetDataSource, which loads pages by adding LIMIT and
    // OFFSET to the query. That source is invalidated when the studies or patients table changes,
    // so a paged list reloads after a write to either table.
    @Override
    public DataSource.Factory<Integer, RecordBundle> loadAllStudies() {
        // Both tables are renamed column by column with study_ and patient_ prefixes because they
        // share names such as uid, and convertRows looks columns up by these aliases. The INNER
        // JOIN drops any study whose patient_id matches no patient uid. DATETIME turns the stored
        // text into a sortable timestamp. A date it cannot read becomes NULL, which SQLite sorts
        // lowest, so with DESC those rows come last.
        final String _sql = " SELECT * FROM  (SELECT uid AS study_uid, patient_id AS study_patient_id, study_id AS study_study_id, date AS study_date,  study_description AS study_study_description, accession_number AS study_accession_number, name AS study_name,  performs_physician AS study_performs_physician, referring_physician AS study_referring_physician, probe_id AS study_probe_id  FROM studies) AS studies  INNER JOIN  (SELECT uid AS patient_uid, first_name AS patient_first_name, last_name AS patient_last_name,  birth_date AS patient_birth_date, sex AS patient_sex, id_number AS patient_id_number FROM patients ) AS patients  ON studies.study_patient_id = patients.patient_uid  ORDER BY DATETIME(study_date) DESC";
        // The query has no placeholders, so it takes zero arguments. This one statement is
        // captured by every data source the factory creates.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The paging library calls this factory again whenever it needs a fresh data source, for
        // example after an invalidation.
        return new DataSource.Factory<Integer, RecordBundle>() {
            @Override
            public LimitOffsetDataSource<RecordBundle> create() {
                // These two table names decide which writes invalidate the source. If the query
                // ever reads another table, that table must be added to this list.
                return new LimitOffsetDataSource<RecordBundle>(__db, _statement, false, "studies", "patients") {
                    @Override
                    protected List<RecordBundle> convertRows(final Cursor _cursor) {
                        // Indexes are resolved once per page, before the row loop. A missing alias
                        // throws rather than reading some other column.
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "study_uid");
                        final int _cursorIndexOfPatientUid = CursorUtil.getColumnIndexOrThrow(_cursor, "study_patient_id");
                        final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_study_id");
                        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "study_date");
                        final int _cursorIndexOfStudyDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "study_study_description");
                        final int _cursorIndexOfAccessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "study_accession_number");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "study_name");
                        final int _cursorIndexOfPerformsPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "study_performs_physician");
                        final int _cursorIndexOfReferringPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "study_referring_physician");
                        final int _cursorIndexOfProbeId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_probe_id");

                        // patient_uid is a separate alias from study_patient_id, even though the
                        // join condition makes the two equal on every row.
                        final int _cursorIndexOfUid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_uid");
                        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_first_name");
                        final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_last_name");
                        final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_birth_date");
                        final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_sex");
                        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_id_number");
                        // getCount sizes the list to the number of rows in this page, so the list
                        // does not need to grow while it fills.
                        final List<RecordBundle> _result = new ArrayList<RecordBundle>(_cursor.getCount());
                        // The cursor starts before its first row, so moveToNext visits each row of
                        // the page exactly once.
                        while (_cursor.moveToNext()) {
                            final FileRecord _tmpStudy;
                            // A study is built when at least one of its ten columns is non-NULL.
                            // Only an all-NULL set leaves study null, and the bundle is still
                            // added to the list.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfPatientUid) && _cursor.isNull(_cursorIndexOfStudyId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfStudyDescription) && _cursor.isNull(_cursorIndexOfAccessionNumber) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfPerformsPhysician) && _cursor.isNull(_cursorIndexOfReferringPhysician) && _cursor.isNull(_cursorIndexOfProbeId))) {
                                // Under this INNER JOIN, study_patient_id equals a patient uid and
                                // therefore cannot be NULL. So the study branch is always taken
                                // for rows from these queries.
                                _tmpStudy = new FileRecord();
                                // The setters run in alias order, not in table order. Each index
                                // comes from the lookups above, so the order of these calls has no
                                // effect on the result.
                                _tmpStudy.setId(_cursor.getLong(_cursorIndexOfUid));

                                final long _tmpPatientId;
                                _tmpPatientId = _cursor.getLong(_cursorIndexOfPatientUid);
                                _tmpStudy.setPatientId(_tmpPatientId);

                                _tmpStudy.setStudyId(_cursor.getString(_cursorIndexOfStudyId));

                                final String _tmpCreatedAt;
                                _tmpCreatedAt = _cursor.getString(_cursorIndexOfDate);
                                // The study date goes through the same parseDate call as in
                                // findByUid, so both methods produce the same value from one
                                // stored text.
                                _tmpStudy.setCreatedAt(DateUtils.parseDate(_tmpCreatedAt));
                                _tmpStudy.setStudyDescription(_cursor.getString(_cursorIndexOfStudyDescription));
                                _tmpStudy.setAccessionNumber(_cursor.getString(_cursorIndexOfAccessionNumber));
                                _tmpStudy.setName(_cursor.getString(_cursorIndexOfName));
                                _tmpStudy.setPerformingPhysician(_cursor.getString(_cursorIndexOfPerformsPhysician));
                                _tmpStudy.setReferringPhysician(_cursor.getString(_cursorIndexOfReferringPhysician));
                                _tmpStudy.setProbeId(_cursor.getString(_cursorIndexOfProbeId));
                            } else {
                                _tmpStudy = null;
                            }


                            // In the same way, patient_uid equals study_patient_id on every joined
                            // row and is never NULL. So the patient branch is taken too, and
                            // neither half of a bundle from these queries is null.
                            final ScanRecord _tmpPatient;
                            // The same rule applies to the patient half: when all six patient
                            // columns are NULL, patient is null.
                            if (!(_cursor.isNull(_cursorIndexOfUid_1) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfBirthDate) && _cursor.isNull(_cursorIndexOfSex) && _cursor.isNull(_cursorIndexOfIdNumber))) {
                                _tmpPatient = new ScanRecord();

                                final long _tmpId;
                                _tmpId = _cursor.getLong(_cursorIndexOfUid_1);
                                _tmpPatient.setId(_tmpId);
                                _tmpPatient.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
                                _tmpPatient.setLastName(_cursor.getString(_cursorIndexOfLastName));
                                final String _tmpDate;
                                _tmpDate = _cursor.getString(_cursorIndexOfBirthDate);
                                _tmpPatient.setBirthDate(DateUtils.parseDate(_tmpDate));

                                // sex stays nullable. A NULL column gives a null Character, and
                                // only a value that is present goes through the integer read.
                                final Character _tmpSex;
                                Character _tmpDefaultedNonNullSex;
                                if (_cursor.isNull(_cursorIndexOfSex)) {
                                    _tmpSex = null;
                                } else {
                                    // The column's integer is cast to the char with that code
                                    // point, so for example 65 becomes 'A'. The cast keeps only
                                    // the low 16 bits.
                                    _tmpDefaultedNonNullSex = (char) _cursor.getInt(_cursorIndexOfSex);
                                    _tmpSex = _tmpDefaultedNonNullSex;
                                }
                                _tmpPatient.setSex(_tmpSex);
                                _tmpPatient.setIdNumber(_cursor.getString(_cursorIndexOfIdNumber));
                            } else {
                                _tmpPatient = null;
                            }
                            final RecordBundle _item;
                            // A new bundle is made for each row, and its two public fields are
                            // assigned directly.
                            _item = new RecordBundle();
                            _item.study = _tmpStudy;
                            _item.patient = _tmpPatient;
                            // Bundles are added in cursor order, so the page keeps the ORDER BY of
                            // the query.
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    // Pages the studies whose patient's first or last name contains the given text, with no
    // declared order. A null name makes both LIKE expressions NULL, so no patient matches and the
    // result is empty. An empty string gives the pattern '%%', which matches every patient whose
    // name column is not NULL.
    @Override
    public DataSource.Factory<Integer, RecordBundle> searchByName(String patientName) {
        // Filtering happens in the patients subquery before the join, so only matching patients
        // are joined to their studies. SQLite's LIKE ignores ASCII case, so 'ab' matches 'xAby'
        // and 'ABC'. A % or _ inside the given text acts as a wildcard.
        final String _sql = " SELECT * FROM  (SELECT uid AS study_uid, patient_id AS study_patient_id, study_id AS study_study_id, date AS study_date,  study_description AS study_study_description, accession_number AS study_accession_number, name AS study_name,  performs_physician AS study_performs_physician, referring_physician AS study_referring_physician, probe_id AS study_probe_id  FROM studies) AS studies  INNER JOIN  (SELECT uid AS patient_uid, first_name AS patient_first_name, last_name AS patient_last_name,  birth_date AS patient_birth_date, sex AS patient_sex, id_number AS patient_id_number FROM patients WHERE first_name LIKE  '%' || ? || '%' OR last_name LIKE '%' || ? || '%') AS patients  ON studies.study_patient_id = patients.patient_uid ";
        // The query takes two arguments because the name appears twice in the SQL, once for each
        // LIKE.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Argument 1 feeds the LIKE on first_name.
        if (patientName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, patientName);
        }
        // Argument 2 feeds the LIKE on last_name with the same value, so a single string searches
        // both columns.
        _argIndex = 2;
        if (patientName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, patientName);
        }
        // The arguments are bound once, above. Every data source this factory creates runs the
        // statement with that same name.
        return new DataSource.Factory<Integer, RecordBundle>() {
            @Override
            public LimitOffsetDataSource<RecordBundle> create() {
                // The invalidation tables are the same as in loadAllStudies, so a change to either
                // table reloads the search results.
                return new LimitOffsetDataSource<RecordBundle>(__db, _statement, false, "studies", "patients") {
                    @Override
                    protected List<RecordBundle> convertRows(final Cursor _cursor) {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "study_uid");
                        final int _cursorIndexOfPatientUid = CursorUtil.getColumnIndexOrThrow(_cursor, "study_patient_id");
                        final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_study_id");
                        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "study_date");
                        final int _cursorIndexOfStudyDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "study_study_description");
                        final int _cursorIndexOfAccessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "study_accession_number");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "study_name");
                        final int _cursorIndexOfPerformsPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "study_performs_physician");
                        final int _cursorIndexOfReferringPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "study_referring_physician");
                        final int _cursorIndexOfProbeId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_probe_id");

                        final int _cursorIndexOfUid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_uid");
                        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_first_name");
                        final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_last_name");
                        final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_birth_date");
                        final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_sex");
                        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_id_number");
                        // Row mapping from here on is the same as in loadAllStudies. Any change to
                        // the alias list in one of the three queries has to be made in all of
                        // them.
                        final List<RecordBundle> _result = new ArrayList<RecordBundle>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final FileRecord _tmpStudy;
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfPatientUid) && _cursor.isNull(_cursorIndexOfStudyId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfStudyDescription) && _cursor.isNull(_cursorIndexOfAccessionNumber) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfPerformsPhysician) && _cursor.isNull(_cursorIndexOfReferringPhysician) && _cursor.isNull(_cursorIndexOfProbeId))) {
                                _tmpStudy = new FileRecord();
                                _tmpStudy.setId(_cursor.getLong(_cursorIndexOfUid));

                                final long _tmpPatientId;
                                _tmpPatientId = _cursor.getLong(_cursorIndexOfPatientUid);
                                _tmpStudy.setPatientId(_tmpPatientId);

                                _tmpStudy.setStudyId(_cursor.getString(_cursorIndexOfStudyId));

                                final String _tmpCreatedAt;
                                _tmpCreatedAt = _cursor.getString(_cursorIndexOfDate);
                                _tmpStudy.setCreatedAt(DateUtils.parseDate(_tmpCreatedAt));
                                _tmpStudy.setStudyDescription(_cursor.getString(_cursorIndexOfStudyDescription));
                                _tmpStudy.setAccessionNumber(_cursor.getString(_cursorIndexOfAccessionNumber));
                                _tmpStudy.setName(_cursor.getString(_cursorIndexOfName));
                                _tmpStudy.setPerformingPhysician(_cursor.getString(_cursorIndexOfPerformsPhysician));
                                _tmpStudy.setReferringPhysician(_cursor.getString(_cursorIndexOfReferringPhysician));
                                _tmpStudy.setProbeId(_cursor.getString(_cursorIndexOfProbeId));
                            } else {
                                _tmpStudy = null;
                            }


                            final ScanRecord _tmpPatient;
                            if (!(_cursor.isNull(_cursorIndexOfUid_1) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfBirthDate) && _cursor.isNull(_cursorIndexOfSex) && _cursor.isNull(_cursorIndexOfIdNumber))) {
                                _tmpPatient = new ScanRecord();

                                final long _tmpId;
                                _tmpId = _cursor.getLong(_cursorIndexOfUid_1);
                                _tmpPatient.setId(_tmpId);
                                _tmpPatient.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
                                _tmpPatient.setLastName(_cursor.getString(_cursorIndexOfLastName));
                                final String _tmpDate;
                                _tmpDate = _cursor.getString(_cursorIndexOfBirthDate);
                                _tmpPatient.setBirthDate(DateUtils.parseDate(_tmpDate));

                                final Character _tmpSex;
                                Character _tmpDefaultedNonNullSex;
                                if (_cursor.isNull(_cursorIndexOfSex)) {
                                    _tmpSex = null;
                                } else {
                                    _tmpDefaultedNonNullSex = (char) _cursor.getInt(_cursorIndexOfSex);
                                    _tmpSex = _tmpDefaultedNonNullSex;
                                }
                                _tmpPatient.setSex(_tmpSex);
                                _tmpPatient.setIdNumber(_cursor.getString(_cursorIndexOfIdNumber));
                            } else {
                                _tmpPatient = null;
                            }
                            final RecordBundle _item;
                            // Each row yields one bundle. For example, a patient with three
                            // matching studies appears in three bundles, each holding its own
                            // ScanRecord object.
                            _item = new RecordBundle();
                            _item.study = _tmpStudy;
                            _item.patient = _tmpPatient;
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    // Pages the studies whose stored date falls on the given day, joined to their patients. Both
    // the argument and the stored date text must be in a form that SQLite's DATE can read, such as
    // year-month-day with an optional time. A study whose stored text DATE cannot read never
    // matches.
    @Override
    public DataSource.Factory<Integer, RecordBundle> searchByDate(String date) {
        // Only the calendar day is compared: DATE drops the time, so a date carrying a time of
        // day still matches every study on that day. Unlike loadAllStudies, this query has no
        // ORDER BY.
        final String _sql = " SELECT * FROM  (SELECT uid AS study_uid, patient_id AS study_patient_id, study_id AS study_study_id, date AS study_date,  study_description AS study_study_description, accession_number AS study_accession_number, name AS study_name,  performs_physician AS study_performs_physician, referring_physician AS study_referring_physician, probe_id AS study_probe_id  FROM studies WHERE DATE(date) == DATE(?)) AS studies  INNER JOIN  (SELECT uid AS patient_uid, first_name AS patient_first_name, last_name AS patient_last_name,  birth_date AS patient_birth_date, sex AS patient_sex, id_number AS patient_id_number FROM patients ) AS patients  ON studies.study_patient_id = patients.patient_uid ";
        // The query takes one argument, for the single DATE(?).
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null or unparseable date makes DATE(?) NULL, so the comparison is never true and
        // the result is empty.
        if (date == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, date);
        }
        // The factory captures the bound statement, so the day is fixed for every data source it
        // creates. Searching a different day needs a new call.
        return new DataSource.Factory<Integer, RecordBundle>() {
            @Override
            public LimitOffsetDataSource<RecordBundle> create() {
                // Reloads on writes to studies or patients, so a study newly inserted for this day
                // appears once the source is invalidated.
                return new LimitOffsetDataSource<RecordBundle>(__db, _statement, false, "studies", "patients") {
                    @Override
                    protected List<RecordBundle> convertRows(final Cursor _cursor) {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "study_uid");
                        final int _cursorIndexOfPatientUid = CursorUtil.getColumnIndexOrThrow(_cursor, "study_patient_id");
                        final int _cursorIndexOfStudyId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_study_id");
                        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "study_date");
                        final int _cursorIndexOfStudyDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "study_study_description");
                        final int _cursorIndexOfAccessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "study_accession_number");
                        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "study_name");
                        final int _cursorIndexOfPerformsPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "study_performs_physician");
                        final int _cursorIndexOfReferringPhysician = CursorUtil.getColumnIndexOrThrow(_cursor, "study_referring_physician");
                        final int _cursorIndexOfProbeId = CursorUtil.getColumnIndexOrThrow(_cursor, "study_probe_id");

                        final int _cursorIndexOfUid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_uid");
                        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_first_name");
                        final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_last_name");
                        final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_birth_date");
                        final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_sex");
                        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "patient_id_number");
                        // When no study falls on the day, getCount is 0 and an empty list is
                        // returned.
                        final List<RecordBundle> _result = new ArrayList<RecordBundle>(_cursor.getCount());
                        while (_cursor.moveToNext()) {
                            final FileRecord _tmpStudy;
                            // The study is built from the study_ aliases, the same way as in the
                            // other two listings.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfPatientUid) && _cursor.isNull(_cursorIndexOfStudyId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfStudyDescription) && _cursor.isNull(_cursorIndexOfAccessionNumber) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfPerformsPhysician) && _cursor.isNull(_cursorIndexOfReferringPhysician) && _cursor.isNull(_cursorIndexOfProbeId))) {
                                _tmpStudy = new FileRecord();
                                _tmpStudy.setId(_cursor.getLong(_cursorIndexOfUid));

                                final long _tmpPatientId;
                                _tmpPatientId = _cursor.getLong(_cursorIndexOfPatientUid);
                                _tmpStudy.setPatientId(_tmpPatientId);

                                _tmpStudy.setStudyId(_cursor.getString(_cursorIndexOfStudyId));

                                final String _tmpCreatedAt;
                                _tmpCreatedAt = _cursor.getString(_cursorIndexOfDate);
                                _tmpStudy.setCreatedAt(DateUtils.parseDate(_tmpCreatedAt));
                                _tmpStudy.setStudyDescription(_cursor.getString(_cursorIndexOfStudyDescription));
                                _tmpStudy.setAccessionNumber(_cursor.getString(_cursorIndexOfAccessionNumber));
                                _tmpStudy.setName(_cursor.getString(_cursorIndexOfName));
                                _tmpStudy.setPerformingPhysician(_cursor.getString(_cursorIndexOfPerformsPhysician));
                                _tmpStudy.setReferringPhysician(_cursor.getString(_cursorIndexOfReferringPhysician));
                                _tmpStudy.setProbeId(_cursor.getString(_cursorIndexOfProbeId));
                            } else {
                                _tmpStudy = null;
                            }


                            final ScanRecord _tmpPatient;
                            if (!(_cursor.isNull(_cursorIndexOfUid_1) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfBirthDate) && _cursor.isNull(_cursorIndexOfSex) && _cursor.isNull(_cursorIndexOfIdNumber))) {
                                _tmpPatient = new ScanRecord();

                                final long _tmpId;
                                _tmpId = _cursor.getLong(_cursorIndexOfUid_1);
                                _tmpPatient.setId(_tmpId);
                                _tmpPatient.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
                                _tmpPatient.setLastName(_cursor.getString(_cursorIndexOfLastName));
                                final String _tmpDate;
                                _tmpDate = _cursor.getString(_cursorIndexOfBirthDate);
                                _tmpPatient.setBirthDate(DateUtils.parseDate(_tmpDate));

                                final Character _tmpSex;
                                Character _tmpDefaultedNonNullSex;
                                if (_cursor.isNull(_cursorIndexOfSex)) {
                                    _tmpSex = null;
                                } else {
                                    // Uses the same code-point cast as the other listings, so a
                                    // stored sex value reads back identically whichever query
                                    // returned the row.
                                    _tmpDefaultedNonNullSex = (char) _cursor.getInt(_cursorIndexOfSex);
                                    _tmpSex = _tmpDefaultedNonNullSex;
                                }
                                _tmpPatient.setSex(_tmpSex);
                                _tmpPatient.setIdNumber(_cursor.getString(_cursorIndexOfIdNumber));
                            } else {
                                _tmpPatient = null;
                            }
                            final RecordBundle _item;
                            _item = new RecordBundle();
                            _item.study = _tmpStudy;
                            _item.patient = _tmpPatient;
                            _result.add(_item);
                        }
                        // Bundles come in the order the unordered query produced them, and SQLite
                        // does not promise that order will stay the same between runs.
                        return _result;
                    }
                };
            }
        };
    }
}
