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
 * Maps ScanConfig to the presets table. Its accessor names differ from the column names, so the
 * mapping is fixed by position at each bind and by name at each read.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PresetDaoImpl implements PresetDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ScanConfig> __insertionAdapterOfScanConfig;

    private final EntityDeletionOrUpdateAdapter<ScanConfig> __deletionAdapterOfScanConfig;

    public PresetDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfScanConfig = new EntityInsertionAdapter<ScanConfig>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets a sequence of 0 get a fresh uid from SQLite. Any other value
                // keeps its uid, and INSERT OR REPLACE overwrites an existing row with that uid.
                return "INSERT OR REPLACE INTO `presets`(`uid`,`probe_type`,`name`,`depth`,`freq`,`high_voltage`,`flip_horizontal`,`flip_vertical`,`tgc_array`,`steering_angle`,`focus`,`main_gain`,`dynamic_range`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanConfig value) {
                // Positions follow the column list: uid from getSequence, probe_type from getMode,
                // name from getHost, depth from getPort, freq from getTimeout, and high_voltage
                // from getDepth. Then come flip_horizontal from getCount, flip_vertical from
                // getLimit, tgc_array from getSizes, steering_angle from getIndex, focus from
                // getTotal, main_gain from getFlags, and dynamic_range from getWidth.
                stmt.bindLong(1, value.getSequence());
                stmt.bindLong(2, value.getMode());
                if (value.getHost() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getHost());
                }
                stmt.bindLong(4, value.getPort());
                stmt.bindLong(5, value.getTimeout());
                stmt.bindLong(6, value.getDepth());
                stmt.bindLong(7, value.getCount());
                stmt.bindLong(8, value.getLimit());
                final String _tmp;
                // The int array is stored as one JSON text column; a null result is written as SQL
                // NULL.
                _tmp = IntArrayJson.toJsonString(value.getSizes());
                if (_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp);
                }
                stmt.bindLong(10, value.getIndex());
                stmt.bindLong(11, value.getTotal());
                stmt.bindLong(12, value.getFlags());
                stmt.bindLong(13, value.getWidth());
            }
        };
        // Deletion matches on uid alone, taken from getSequence; every other field of the passed
        // object is ignored.
        this.__deletionAdapterOfScanConfig = new EntityDeletionOrUpdateAdapter<ScanConfig>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `presets` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ScanConfig value) {
                stmt.bindLong(1, value.getSequence());
            }
        };
    }

    // The transaction ties the insert to its returned id. If the insert throws, endTransaction
    // rolls it back.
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

    // A config whose uid has no row deletes nothing and raises no error. The affected-row count
    // from handle is not passed back to the caller.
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

    // Every preset, with no WHERE or ORDER BY, so order is left to SQLite. The list is re-emitted
    // on any change to presets.
    @Override
    public LiveData<List<ScanConfig>> observeAll() {
        final String _sql = "SELECT * FROM presets";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"presets"}, new Callable<List<ScanConfig>>() {
            @Override
            public List<ScanConfig> call() throws Exception {
                // Runs on every invalidation, so only the cursor is closed here; the statement is
                // reused.
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_type");
                    final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
                    final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freq");
                    final int _cursorIndexOfLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "high_voltage");
                    final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_horizontal");
                    final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_vertical");
                    final int _cursorIndexOfSizes = CursorUtil.getColumnIndexOrThrow(_cursor, "tgc_array");
                    final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "steering_angle");
                    final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "focus");
                    final int _cursorIndexOfTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "main_gain");
                    final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamic_range");
                    final List<ScanConfig> _result = new ArrayList<ScanConfig>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ScanConfig _item;
                        final int[] _tmpSizes;
                        final String _tmp;
                        final String _tmpSummary;
                        _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
                        final int _tmpDepth;
                        _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
                        final int _tmpCount;
                        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                        final int _tmpLimit;
                        _tmpLimit = _cursor.getInt(_cursorIndexOfLimit);
                        final int _tmpIndex;
                        _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
                        final int _tmpTotal;
                        _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
                        _tmp = _cursor.getString(_cursorIndexOfSizes);
                        // tgc_array is read back from JSON text through IntArrayJson.
                        _tmpSizes = IntArrayJson.parseIntArray(_tmp);
                        final int _tmpFlags;
                        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                        final int _tmpWidth;
                        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                        // The constructor takes name, depth, freq, high_voltage, flip_horizontal,
                        // flip_vertical, tgc_array, steering_angle and focus, in that order. uid,
                        // probe_type, main_gain and dynamic_range are set afterwards through
                        // setters.
                        _item = new ScanConfig(_tmpSummary,_tmpDepth,_tmpCount,_tmpLimit,_tmpIndex,_tmpTotal,_tmpSizes,_tmpFlags,_tmpWidth);
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _item.setSequence(_tmpId);
                        final int _tmpMode;
                        _tmpMode = _cursor.getInt(_cursorIndexOfMode);
                        _item.setMode(_tmpMode);
                        final int _tmpFlags1;
                        // main_gain goes to setFlags and dynamic_range to setWidth, matching bind
                        // positions 12 and 13 on insert.
                        _tmpFlags1 = _cursor.getInt(_cursorIndexOfTimeout);
                        _item.setFlags(_tmpFlags1);
                        final int _tmpWidth1;
                        _tmpWidth1 = _cursor.getInt(_cursorIndexOfHost);
                        _item.setWidth(_tmpWidth1);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The statement serves every re-run, so it goes back to the pool only when this
            // Callable is garbage-collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // Returns null when no preset has this uid. Only the first matching row is read, and the
    // pooled statement is released in finally.
    @Override
    public ScanConfig findByUid(long uid) {
        final String _sql = "SELECT * FROM presets WHERE uid IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_type");
            final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freq");
            final int _cursorIndexOfLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "high_voltage");
            final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_horizontal");
            final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_vertical");
            final int _cursorIndexOfSizes = CursorUtil.getColumnIndexOrThrow(_cursor, "tgc_array");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "steering_angle");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "focus");
            final int _cursorIndexOfTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "main_gain");
            final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamic_range");
            final ScanConfig _result;
            if (_cursor.moveToFirst()) {
                final int[] _tmpSizes;
                final String _tmp;
                final String _tmpSummary;
                _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
                final int _tmpDepth;
                _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                final int _tmpLimit;
                _tmpLimit = _cursor.getInt(_cursorIndexOfLimit);
                final int _tmpIndex;
                _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
                final int _tmpTotal;
                _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
                _tmp = _cursor.getString(_cursorIndexOfSizes);
                _tmpSizes = IntArrayJson.parseIntArray(_tmp);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                _result = new ScanConfig(_tmpSummary,_tmpDepth,_tmpCount,_tmpLimit,_tmpIndex,_tmpTotal,_tmpSizes,_tmpFlags,_tmpWidth);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setSequence(_tmpId);
                final int _tmpMode;
                _tmpMode = _cursor.getInt(_cursorIndexOfMode);
                _result.setMode(_tmpMode);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfTimeout);
                _result.setFlags(_tmpFlags1);
                final int _tmpWidth1;
                _tmpWidth1 = _cursor.getInt(_cursorIndexOfHost);
                _result.setWidth(_tmpWidth1);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Exact match on probe_type. The result is an empty list, never null, when nothing matches.
    @Override
    public List<ScanConfig> findByProbeType(int probeType) {
        final String _sql = "SELECT * FROM presets WHERE probe_type IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, probeType);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "probe_type");
            final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDepth = CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "freq");
            final int _cursorIndexOfLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "high_voltage");
            final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_horizontal");
            final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "flip_vertical");
            final int _cursorIndexOfSizes = CursorUtil.getColumnIndexOrThrow(_cursor, "tgc_array");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "steering_angle");
            final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "focus");
            final int _cursorIndexOfTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "main_gain");
            final int _cursorIndexOfHost = CursorUtil.getColumnIndexOrThrow(_cursor, "dynamic_range");
            // Sized to the row count so the list does not regrow.
            final List<ScanConfig> _result = new ArrayList<ScanConfig>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ScanConfig _item;
                final int[] _tmpSizes;
                final String _tmp;
                final String _tmpSummary;
                _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
                final int _tmpDepth;
                _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                final int _tmpLimit;
                _tmpLimit = _cursor.getInt(_cursorIndexOfLimit);
                final int _tmpIndex;
                _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
                final int _tmpTotal;
                _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
                _tmp = _cursor.getString(_cursorIndexOfSizes);
                _tmpSizes = IntArrayJson.parseIntArray(_tmp);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                final int _tmpWidth;
                _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
                _item = new ScanConfig(_tmpSummary,_tmpDepth,_tmpCount,_tmpLimit,_tmpIndex,_tmpTotal,_tmpSizes,_tmpFlags,_tmpWidth);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setSequence(_tmpId);
                final int _tmpMode;
                _tmpMode = _cursor.getInt(_cursorIndexOfMode);
                _item.setMode(_tmpMode);
                final int _tmpFlags1;
                _tmpFlags1 = _cursor.getInt(_cursorIndexOfTimeout);
                _item.setFlags(_tmpFlags1);
                final int _tmpWidth1;
                _tmpWidth1 = _cursor.getInt(_cursorIndexOfHost);
                _item.setWidth(_tmpWidth1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
