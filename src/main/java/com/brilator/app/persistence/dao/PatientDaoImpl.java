/*
 * Implements PatientDao over a Room database whose patients table holds one ScanRecord per row.
 * Writes go through one insertion adapter, built in the constructor and run inside a transaction.
 * Reads acquire a RoomSQLiteQuery, bind its arguments and copy cursor columns, found by name, into
 * ScanRecord setters. The one-shot lookups close their cursor and release the statement before
 * returning. The paged methods return factories whose data sources share one bound statement and
 * run it in LIMIT/OFFSET pages, and observeByUid rereads its row whenever the patients table
 * changes. Birth dates pass through DateUtils as text, and sex is stored as an integer char code.
 */
package com.brilator.app.persistence.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brilator.app.persistence.entity.ScanRecord;
import com.brilator.app.persistence.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PatientDaoImpl implements PatientDao {
    // Shared by every method here: DBUtil.query runs reads on it, insert opens transactions on it,
    // and observeByUid and the paged data sources use it to watch the patients table for changes.
    private final RoomDatabase __db;

    // Built once and reused by every insert call; it binds a ScanRecord into the INSERT OR REPLACE
    // statement below.
    private final EntityInsertionAdapter<ScanRecord> __insertionAdapterOfScanRecord;

    private final EntityDeletionOrUpdateAdapter<ScanRecord> __deletionAdapterOfScanRecord;

    public PatientDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfScanRecord = new EntityInsertionAdapter<ScanRecord>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a record id of 0 into NULL for uid, while any nonzero id is
                // written as given. OR REPLACE removes any existing row that conflicts on a unique
                // column, such as that uid, before inserting, so saving a record that already has
                // a stored id overwrites that row.
                return "INSERT OR REPLACE INTO `patients`(`uid`,`id_number`,`first_name`,`last_name`,`birth_date`,`sex`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanRecord value) {
                // Bind positions follow the column list above. Reordering either side swaps fields
                // without any error.
                stmt.bindLong(1, value.getId());
                if (value.getIdNumber() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getIdNumber());
                }
                if (value.getFirstName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getLastName());
                }
                final String _tmp;
                // Whatever text DateUtils.formatDate produces here is what every read below hands
                // to DateUtils.parseDate, so the two must agree on the format; a null result is
                // stored as SQL NULL.
                _tmp = DateUtils.formatDate(value.getBirthDate());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                if (value.getSex() == null) {
                    stmt.bindNull(6);
                } else {
                    // The sex is stored as its char code, so 'F' becomes 70. Reads cast the
                    // integer back to char.
                    stmt.bindLong(6, value.getSex().charValue());
                }
            }
        };
        this.__deletionAdapterOfScanRecord = new EntityDeletionOrUpdateAdapter<ScanRecord>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `patients` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanRecord value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    // The single insert runs in its own transaction. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the write
    // back. The value returned is the rowid SQLite reports for the written row, and nothing here
    // copies it back into scanRecord.
    @Override
    public long insert(ScanRecord scanRecord) {
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfScanRecord.insertAndReturnId(scanRecord);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // Blocking lookup that returns a new ScanRecord for the matching row, or null when no patient
    // has that uid.
    @Override
    public ScanRecord findByUid(long uid) {
        // IS acts like = here because a bound long is never NULL. acquire takes a pooled statement
        // with one argument slot, which is why the finally block must release it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM patients WHERE  uid IS ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Columns are found by name, so the column order of SELECT * does not matter;
            // getColumnIndexOrThrow throws if the table lacks any of these six columns.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "id_number");
            final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
            final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
            final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birth_date");
            final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
            final ScanRecord _result;
            // Only the first row is read; any further rows are ignored.
            if (_cursor.moveToFirst()) {
                final Character _tmpSex;
                _result = new ScanRecord();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final String _tmpIdNumber;
                _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
                _result.setIdNumber(_tmpIdNumber);
                final String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                _result.setFirstName(_tmpFirstName);
                final String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                _result.setLastName(_tmpLastName);
                final Date _tmpBirthDate;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfBirthDate);
                _tmpBirthDate = DateUtils.parseDate(_tmp);
                _result.setBirthDate(_tmpBirthDate);
                // The isNull check keeps a stored NULL as a null Character. Without it, getInt
                // would return 0 and produce the char with code 0.
                if (_cursor.isNull(_cursorIndexOfSex)) {
                    _tmpSex = null;
                } else {
                    _tmpSex = (char)_cursor.getInt(_cursorIndexOfSex);
                }
                _result.setSex(_tmpSex);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing and releasing in finally, rather than on the return path, also frees the
            // cursor and statement when a column lookup or setter throws.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns a factory, not rows. Each create() call gives a new LimitOffsetDataSource that runs
    // this query one page at a time with LIMIT and OFFSET, and every such data source shares the
    // one statement acquired below. Each data source watches the patients table, so a write there
    // invalidates it and the pager asks the factory for a new one.
    @Override
    public DataSource.Factory<Integer, ScanRecord> loadAllPatients() {
        // COLLATE NOCASE folds only ASCII letters, so "b" and "B" sort together while accented
        // letters keep their own case. NULL last names sort first, and rows with equal last names
        // have no set order.
        final String _sql = "SELECT * FROM patients ORDER BY last_name COLLATE NOCASE ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new DataSource.Factory<Integer, ScanRecord>() {
            @Override
            public LimitOffsetDataSource<ScanRecord> create() {
                return new LimitOffsetDataSource<ScanRecord>(__db, _statement, false, "patients") {
                    @Override
                    protected List<ScanRecord> convertRows(Cursor cursor) {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(cursor, "id_number");
                        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(cursor, "first_name");
                        final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(cursor, "last_name");
                        final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(cursor, "birth_date");
                        final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(cursor, "sex");
                        // getCount presizes the list to the number of rows in the page; an empty
                        // page yields an empty list.
                        final List<ScanRecord> _result = new ArrayList<ScanRecord>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final ScanRecord _item;
                            final Character _tmpSex;
                            _item = new ScanRecord();
                            final long _tmpId;
                            _tmpId = cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                            final String _tmpIdNumber;
                            _tmpIdNumber = cursor.getString(_cursorIndexOfIdNumber);
                            _item.setIdNumber(_tmpIdNumber);
                            final String _tmpFirstName;
                            _tmpFirstName = cursor.getString(_cursorIndexOfFirstName);
                            _item.setFirstName(_tmpFirstName);
                            final String _tmpLastName;
                            _tmpLastName = cursor.getString(_cursorIndexOfLastName);
                            _item.setLastName(_tmpLastName);
                            final Date _tmpBirthDate;
                            final String _tmp;
                            _tmp = cursor.getString(_cursorIndexOfBirthDate);
                            _tmpBirthDate = DateUtils.parseDate(_tmp);
                            _item.setBirthDate(_tmpBirthDate);
                            if (cursor.isNull(_cursorIndexOfSex)) {
                                _tmpSex = null;
                            } else {
                                _tmpSex = (char)cursor.getInt(_cursorIndexOfSex);
                            }
                            _item.setSex(_tmpSex);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    // The keyword is bound now, when the factory is made, so every data source this factory
    // creates searches for that same keyword; searching for a different keyword needs a new call.
    // With no ORDER BY, the page order is whatever order SQLite returns.
    @Override
    public DataSource.Factory<Integer, ScanRecord> searchByName(String keyword) {
        // '%' || ? || '%' lets LIKE match the keyword anywhere in the name: keyword "an" gives the
        // pattern %an%, which matches "Tanner" in either name column. SQLite LIKE ignores ASCII
        // case by default. Any % or _ inside the keyword acts as a wildcard, and an empty keyword
        // gives %%, which matches every row whose first or last name is not NULL.
        final String _sql = "SELECT * FROM patients WHERE  first_name LIKE  '%' || ? || '%' OR last_name LIKE '%' || ? || '%' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The same keyword fills both placeholders, the first for first_name and the second for
        // last_name. A null keyword makes both patterns NULL, and LIKE against NULL is never true,
        // so the search then returns no rows.
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        _argIndex = 2;
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        return new DataSource.Factory<Integer, ScanRecord>() {
            @Override
            public LimitOffsetDataSource<ScanRecord> create() {
                return new LimitOffsetDataSource<ScanRecord>(__db, _statement, false, "patients") {
                    @Override
                    protected List<ScanRecord> convertRows(Cursor cursor) {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(cursor, "id_number");
                        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(cursor, "first_name");
                        final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(cursor, "last_name");
                        final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(cursor, "birth_date");
                        final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(cursor, "sex");
                        final List<ScanRecord> _result = new ArrayList<ScanRecord>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final ScanRecord _item;
                            final Character _tmpSex;
                            _item = new ScanRecord();
                            final long _tmpId;
                            _tmpId = cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                            final String _tmpIdNumber;
                            _tmpIdNumber = cursor.getString(_cursorIndexOfIdNumber);
                            _item.setIdNumber(_tmpIdNumber);
                            final String _tmpFirstName;
                            _tmpFirstName = cursor.getString(_cursorIndexOfFirstName);
                            _item.setFirstName(_tmpFirstName);
                            final String _tmpLastName;
                            _tmpLastName = cursor.getString(_cursorIndexOfLastName);
                            _item.setLastName(_tmpLastName);
                            final Date _tmpBirthDate;
                            final String _tmp;
                            _tmp = cursor.getString(_cursorIndexOfBirthDate);
                            _tmpBirthDate = DateUtils.parseDate(_tmp);
                            _item.setBirthDate(_tmpBirthDate);
                            if (cursor.isNull(_cursorIndexOfSex)) {
                                _tmpSex = null;
                            } else {
                                _tmpSex = (char)cursor.getInt(_cursorIndexOfSex);
                            }
                            _item.setSex(_tmpSex);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    // Follows the same binding and paging rules as searchByName but matches against id_number
    // alone. Keyword "12" gives %12%, which matches any ID number containing "12"; a null keyword
    // matches no rows.
    @Override
    public DataSource.Factory<Integer, ScanRecord> searchByIdNumber(String keyword) {
        final String _sql = "SELECT * FROM patients WHERE  id_number LIKE '%' || ? || '%' ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (keyword == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keyword);
        }
        return new DataSource.Factory<Integer, ScanRecord>() {
            @Override
            public LimitOffsetDataSource<ScanRecord> create() {
                return new LimitOffsetDataSource<ScanRecord>(__db, _statement, false, "patients") {
                    @Override
                    protected List<ScanRecord> convertRows(Cursor cursor) {
                        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
                        final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(cursor, "id_number");
                        final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(cursor, "first_name");
                        final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(cursor, "last_name");
                        final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(cursor, "birth_date");
                        final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(cursor, "sex");
                        final List<ScanRecord> _result = new ArrayList<ScanRecord>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final ScanRecord _item;
                            final Character _tmpSex;
                            _item = new ScanRecord();
                            final long _tmpId;
                            _tmpId = cursor.getLong(_cursorIndexOfId);
                            _item.setId(_tmpId);
                            final String _tmpIdNumber;
                            _tmpIdNumber = cursor.getString(_cursorIndexOfIdNumber);
                            _item.setIdNumber(_tmpIdNumber);
                            final String _tmpFirstName;
                            _tmpFirstName = cursor.getString(_cursorIndexOfFirstName);
                            _item.setFirstName(_tmpFirstName);
                            final String _tmpLastName;
                            _tmpLastName = cursor.getString(_cursorIndexOfLastName);
                            _item.setLastName(_tmpLastName);
                            final Date _tmpBirthDate;
                            final String _tmp;
                            _tmp = cursor.getString(_cursorIndexOfBirthDate);
                            _tmpBirthDate = DateUtils.parseDate(_tmp);
                            _item.setBirthDate(_tmpBirthDate);
                            if (cursor.isNull(_cursorIndexOfSex)) {
                                _tmpSex = null;
                            } else {
                                _tmpSex = (char)cursor.getInt(_cursorIndexOfSex);
                            }
                            _item.setSex(_tmpSex);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    // The LiveData runs the callable off the main thread when it becomes active, and again each
    // time the invalidation tracker reports a change anywhere in the patients table, even to rows
    // with other uids. It posts null while no row has this uid and posts the record once that row
    // is inserted.
    @Override
    public LiveData<ScanRecord> observeByUid(long uid) {
        final String _sql = "SELECT * FROM patients WHERE  uid IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        // The statement is bound once, here, and reused by every rerun of call(); only the cursor
        // is opened and closed on each run.
        return __db.getInvalidationTracker().createLiveData(new String[]{"patients"}, new Callable<ScanRecord>() {
            @Override
            public ScanRecord call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "id_number");
                    final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
                    final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
                    final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birth_date");
                    final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
                    final ScanRecord _result;
                    if (_cursor.moveToFirst()) {
                        final Character _tmpSex;
                        _result = new ScanRecord();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final String _tmpIdNumber;
                        _tmpIdNumber = _cursor.getString(_cursorIndexOfIdNumber);
                        _result.setIdNumber(_tmpIdNumber);
                        final String _tmpFirstName;
                        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        _result.setFirstName(_tmpFirstName);
                        final String _tmpLastName;
                        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        _result.setLastName(_tmpLastName);
                        final Date _tmpBirthDate;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfBirthDate);
                        _tmpBirthDate = DateUtils.parseDate(_tmp);
                        _result.setBirthDate(_tmpBirthDate);
                        if (_cursor.isNull(_cursorIndexOfSex)) {
                            _tmpSex = null;
                        } else {
                            _tmpSex = (char)_cursor.getInt(_cursorIndexOfSex);
                        }
                        _result.setSex(_tmpSex);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled statement goes back to the pool only when the garbage collector finalizes
            // this callable, so it stays bound for as long as the LiveData holds it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Counts exact matches, unlike the substring match in searchByIdNumber: "12" counts only rows
    // whose id_number is exactly "12". The count runs on the calling thread.
    @Override
    public int countByIdNumber(String idNumber) {
        // IS rather than = lets a null idNumber count the rows whose id_number is NULL. With =, a
        // comparison with NULL is never true and the count would be 0.
        final String _sql = "SELECT COUNT(*) FROM patients WHERE id_number IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (idNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, idNumber);
        }
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _result;
            // COUNT(*) always returns exactly one row, which holds 0 when nothing matches, so the
            // else branch is only a guard.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
