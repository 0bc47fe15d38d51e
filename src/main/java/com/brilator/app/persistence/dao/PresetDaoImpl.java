/*
 * Stores and reads ScanConfig presets in the presets table of a Room database. Inserts and deletes
 * each go through an adapter built once in the constructor and run inside a transaction, which
 * endTransaction rolls back if the adapter throws. Reads look up column indexes by name and build
 * each ScanConfig from its nine-argument constructor, then set uid, probe type, main gain and
 * dynamic range through setters. The TGC array is the one field whose form changes: it is written
 * as a JSON string through IntArrayJson and parsed back on every read. observeAll keeps its
 * statement for the life of its LiveData, while the other reads free theirs before returning.
 */
package com.brilator.app.persistence.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brilator.app.persistence.entity.ScanConfig;
import com.brilator.app.persistence.util.IntArrayJson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps ScanConfig to the presets table. The mapping is fixed by position at each bind and by
 * column name at each read.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PresetDaoImpl implements PresetDao {
    // Shared by every method here: DBUtil.query runs reads on it, insert and delete open
    // transactions on it, and observeAll uses its invalidation tracker.
    private final RoomDatabase __db;

    // Built once and reused by every insert call; it binds all thirteen columns of a ScanConfig.
    private final EntityInsertionAdapter<ScanConfig> __insertionAdapterOfScanConfig;

    private final EntityDeletionOrUpdateAdapter<ScanConfig> __deletionAdapterOfScanConfig;

    public PresetDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfScanConfig = new EntityInsertionAdapter<ScanConfig>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets an id of 0 get a fresh uid from SQLite. Any other value
                // keeps its uid, and INSERT OR REPLACE overwrites an existing row with that uid.
                return "INSERT OR REPLACE INTO `presets`(`uid`,`probe_type`,`name`,`depth`,`freq`,`high_voltage`,`flip_horizontal`,`flip_vertical`,`tgc_array`,`steering_angle`,`focus`,`main_gain`,`dynamic_range`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanConfig value) {
                // Positions follow the column list.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getProbeType());
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                stmt.bindLong(4, value.getDepth());
                stmt.bindLong(5, value.getFrequency());
                stmt.bindLong(6, value.getHighVoltage());
                // The flip values are written as plain integers straight from their getters, and
                // the reads below take them back with getInt, with no conversion either way.
                stmt.bindLong(7, value.getFlipHorizontal());
                stmt.bindLong(8, value.getFlipVertical());
                final String _tmp;
                // IntArrayJson.toJsonString turns the TGC array into the text stored in tgc_array,
                // and every read below passes that text to IntArrayJson.parseIntArray, so the two
                // must agree on the format. A null result is stored as SQL NULL.
                _tmp = IntArrayJson.toJsonString(value.getTgcArray());
                if (_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp);
                }
                stmt.bindLong(10, value.getSteeringAngle());
                stmt.bindLong(11, value.getFocus());
                stmt.bindLong(12, value.getMainGain());
                stmt.bindLong(13, value.getDynamicRange());
            }
        };
        // Deletion matches on uid alone, taken from getId; every other field of the passed
        // object is ignored.
        this.__deletionAdapterOfScanConfig = new EntityDeletionOrUpdateAdapter<ScanConfig>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `presets` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanConfig value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    // The insert runs in a transaction that endTransaction rolls back when insertAndReturnId
    // throws before setTransactionSuccessful. The method returns the rowid SQLite reports for the
    // written row; nothing here copies it back into scanConfig, so a preset saved with id 0 keeps
    // id 0 on the caller's object.
    @Override
    public long insert(ScanConfig scanConfig) {
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfScanConfig.insertAndReturnId(scanConfig);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    // The delete runs inside a transaction that rolls back if handle throws. A uid with no stored
    // row changes nothing and raises no error.
    @Override
    public void delete(ScanConfig config) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfScanConfig.handle(config);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Returns LiveData that reloads the whole presets table off the main thread when it becomes
    // active and after every change to that table. An empty table posts an empty list, not null,
    // and with no ORDER BY the list follows SQLite's scan order.
    @Override
    public LiveData<List<ScanConfig>> observeAll() {
        final String _sql = "SELECT * FROM presets";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"presets"}, new Callable<List<ScanConfig>>() {
            @Override
            public List<ScanConfig> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfProbeType = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
                    final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "freq");
                    final int _cursorIndexOfHighVoltage = CursorUtil.getColumnIndexOrThrow(_cursor, "high_voltage");
                    final int _cursorIndexOfFlipHorizontal = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_horizontal");
                    final int _cursorIndexOfFlipVertical = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_vertical");
                    final int _cursorIndexOfTgcArray = CursorUtil.getColumnIndexOrThrow(_cursor, "tgc_array");
                    final int _cursorIndexOfSteeringAngle = CursorUtil.getColumnIndexOrThrow(_cursor, "steering_angle");
                    final int _cursorIndexOfFocus = CursorUtil.getColumnIndexOrThrow(_cursor, "focus");
                    final int _cursorIndexOfMainGain = CursorUtil.getColumnIndexOrThrow(_cursor, "main_gain");
                    final int _cursorIndexOfDynamicRange = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamic_range");
                    // The list is presized to the full row count, because this query has no
                    // paging.
                    final List<ScanConfig> _result = new ArrayList<ScanConfig>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ScanConfig _item;
                        final int[] _tmpTgcArray;
                        final String _tmp;
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final int _tmpDepth;
                        _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
                        final int _tmpFrequency;
                        _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                        final int _tmpHighVoltage;
                        _tmpHighVoltage = _cursor.getInt(_cursorIndexOfHighVoltage);
                        final int _tmpFlipHorizontal;
                        _tmpFlipHorizontal = _cursor.getInt(_cursorIndexOfFlipHorizontal);
                        final int _tmpFlipVertical;
                        _tmpFlipVertical = _cursor.getInt(_cursorIndexOfFlipVertical);
                        _tmp = _cursor.getString(_cursorIndexOfTgcArray);
                        _tmpTgcArray = IntArrayJson.parseIntArray(_tmp);
                        final int _tmpSteeringAngle;
                        _tmpSteeringAngle = _cursor.getInt(_cursorIndexOfSteeringAngle);
                        final int _tmpFocus;
                        _tmpFocus = _cursor.getInt(_cursorIndexOfFocus);
                        // The nine constructor arguments are positional: name, depth, frequency,
                        // high voltage, horizontal flip, vertical flip, TGC array, steering angle,
                        // then focus. Swapping two int arguments still compiles and puts values
                        // into the wrong fields. The uid, probe type, main gain and dynamic range
                        // are not constructor arguments and are set afterwards.
                        _item = new ScanConfig(_tmpName,_tmpDepth,_tmpFrequency,_tmpHighVoltage,_tmpFlipHorizontal,_tmpFlipVertical,_tmpTgcArray,_tmpSteeringAngle,_tmpFocus);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final int _tmpProbeType;
                        _tmpProbeType = _cursor.getInt(_cursorIndexOfProbeType);
                        _item.setProbeType(_tmpProbeType);
                        final int _tmpMainGain;
                        _tmpMainGain = _cursor.getInt(_cursorIndexOfMainGain);
                        _item.setMainGain(_tmpMainGain);
                        final int _tmpDynamicRange;
                        _tmpDynamicRange = _cursor.getInt(_cursorIndexOfDynamicRange);
                        _item.setDynamicRange(_tmpDynamicRange);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The statement goes back to the pool only when this callable is garbage collected, so
            // it stays acquired for the life of the LiveData.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Blocking lookup that returns a new ScanConfig for the matching row, or null when no preset
    // has that uid. The cursor and the pooled statement are freed in finally, even when a column
    // lookup throws.
    @Override
    public ScanConfig findByUid(long uid) {
        final String _sql = "SELECT * FROM presets WHERE uid IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // getColumnIndexOrThrow throws if the table lacks any of these thirteen columns, so a
            // renamed column fails here at the first read instead of being read as a wrong value.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfProbeType = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_type");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
            final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "freq");
            final int _cursorIndexOfHighVoltage = CursorUtil.getColumnIndexOrThrow(_cursor, "high_voltage");
            final int _cursorIndexOfFlipHorizontal = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_horizontal");
            final int _cursorIndexOfFlipVertical = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_vertical");
            final int _cursorIndexOfTgcArray = CursorUtil.getColumnIndexOrThrow(_cursor, "tgc_array");
            final int _cursorIndexOfSteeringAngle = CursorUtil.getColumnIndexOrThrow(_cursor, "steering_angle");
            final int _cursorIndexOfFocus = CursorUtil.getColumnIndexOrThrow(_cursor, "focus");
            final int _cursorIndexOfMainGain = CursorUtil.getColumnIndexOrThrow(_cursor, "main_gain");
            final int _cursorIndexOfDynamicRange = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamic_range");
            final ScanConfig _result;
            if (_cursor.moveToFirst()) {
                final int[] _tmpTgcArray;
                final String _tmp;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final int _tmpDepth;
                _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                final int _tmpHighVoltage;
                _tmpHighVoltage = _cursor.getInt(_cursorIndexOfHighVoltage);
                final int _tmpFlipHorizontal;
                _tmpFlipHorizontal = _cursor.getInt(_cursorIndexOfFlipHorizontal);
                final int _tmpFlipVertical;
                _tmpFlipVertical = _cursor.getInt(_cursorIndexOfFlipVertical);
                _tmp = _cursor.getString(_cursorIndexOfTgcArray);
                _tmpTgcArray = IntArrayJson.parseIntArray(_tmp);
                final int _tmpSteeringAngle;
                _tmpSteeringAngle = _cursor.getInt(_cursorIndexOfSteeringAngle);
                final int _tmpFocus;
                _tmpFocus = _cursor.getInt(_cursorIndexOfFocus);
                _result = new ScanConfig(_tmpName,_tmpDepth,_tmpFrequency,_tmpHighVoltage,_tmpFlipHorizontal,_tmpFlipVertical,_tmpTgcArray,_tmpSteeringAngle,_tmpFocus);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final int _tmpProbeType;
                _tmpProbeType = _cursor.getInt(_cursorIndexOfProbeType);
                _result.setProbeType(_tmpProbeType);
                final int _tmpMainGain;
                _tmpMainGain = _cursor.getInt(_cursorIndexOfMainGain);
                _result.setMainGain(_tmpMainGain);
                final int _tmpDynamicRange;
                _tmpDynamicRange = _cursor.getInt(_cursorIndexOfDynamicRange);
                _result.setDynamicRange(_tmpDynamicRange);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns every preset whose probe_type equals the given int as one unpaged list; when nothing
    // matches the list is empty, not null. The rows are read once, and later changes to the table
    // are not followed.
    @Override
    public List<ScanConfig> findByProbeType(int probeType) {
        // IS acts like = here because a bound int is never NULL, so rows whose probe_type is NULL
        // are never returned.
        final String _sql = "SELECT * FROM presets WHERE probe_type IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, probeType);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfProbeType = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_type");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
            final int _cursorIndexOfFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "freq");
            final int _cursorIndexOfHighVoltage = CursorUtil.getColumnIndexOrThrow(_cursor, "high_voltage");
            final int _cursorIndexOfFlipHorizontal = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_horizontal");
            final int _cursorIndexOfFlipVertical = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_vertical");
            final int _cursorIndexOfTgcArray = CursorUtil.getColumnIndexOrThrow(_cursor, "tgc_array");
            final int _cursorIndexOfSteeringAngle = CursorUtil.getColumnIndexOrThrow(_cursor, "steering_angle");
            final int _cursorIndexOfFocus = CursorUtil.getColumnIndexOrThrow(_cursor, "focus");
            final int _cursorIndexOfMainGain = CursorUtil.getColumnIndexOrThrow(_cursor, "main_gain");
            final int _cursorIndexOfDynamicRange = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamic_range");
            final List<ScanConfig> _result = new ArrayList<ScanConfig>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ScanConfig _item;
                final int[] _tmpTgcArray;
                final String _tmp;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final int _tmpDepth;
                _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
                final int _tmpFrequency;
                _tmpFrequency = _cursor.getInt(_cursorIndexOfFrequency);
                final int _tmpHighVoltage;
                _tmpHighVoltage = _cursor.getInt(_cursorIndexOfHighVoltage);
                final int _tmpFlipHorizontal;
                _tmpFlipHorizontal = _cursor.getInt(_cursorIndexOfFlipHorizontal);
                final int _tmpFlipVertical;
                _tmpFlipVertical = _cursor.getInt(_cursorIndexOfFlipVertical);
                _tmp = _cursor.getString(_cursorIndexOfTgcArray);
                _tmpTgcArray = IntArrayJson.parseIntArray(_tmp);
                final int _tmpSteeringAngle;
                _tmpSteeringAngle = _cursor.getInt(_cursorIndexOfSteeringAngle);
                final int _tmpFocus;
                _tmpFocus = _cursor.getInt(_cursorIndexOfFocus);
                _item = new ScanConfig(_tmpName,_tmpDepth,_tmpFrequency,_tmpHighVoltage,_tmpFlipHorizontal,_tmpFlipVertical,_tmpTgcArray,_tmpSteeringAngle,_tmpFocus);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpProbeType;
                _tmpProbeType = _cursor.getInt(_cursorIndexOfProbeType);
                _item.setProbeType(_tmpProbeType);
                final int _tmpMainGain;
                _tmpMainGain = _cursor.getInt(_cursorIndexOfMainGain);
                _item.setMainGain(_tmpMainGain);
                final int _tmpDynamicRange;
                _tmpDynamicRange = _cursor.getInt(_cursorIndexOfDynamicRange);
                _item.setDynamicRange(_tmpDynamicRange);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
