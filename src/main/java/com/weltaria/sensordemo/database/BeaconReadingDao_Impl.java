/*
 * Implements BeaconReadingDao on top of a RoomDatabase. The constructor prepares an insert
 * adapter, an update adapter and a reusable delete statement. Each method either binds
 * BeaconReading fields to SQL parameters or maps cursor rows back into fields. Writes run inside a
 * begin, mark-successful, end transaction, so a thrown exception rolls the change back. Reads
 * close the cursor and release the pooled query in finally. Parameter indexes in the bind methods
 * must match the column lists in the SQL strings, and booleans are stored as 0 or 1.
 */
package com.weltaria.sensordemo.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BeaconReadingDao_Impl implements BeaconReadingDao {
  private final RoomDatabase __db;

  // Holds the INSERT text and the per-entity binding that insert uses for each call.
  private final EntityInsertionAdapter<BeaconReading> __insertionAdapterOfBeaconReading;

  // Binds every column plus the id for the WHERE clause. A row whose id matches nothing is left
  // unchanged.
  private final EntityDeletionOrUpdateAdapter<BeaconReading> __updateAdapterOfBeaconReading;

  // Reused DELETE statement. It must be acquired before use and released afterwards, including
  // when execution throws.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldSyncedReadings;

  public BeaconReadingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBeaconReading = new EntityInsertionAdapter<BeaconReading>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `beacon_readings` (`id`,`mac`,`timestamp`,`temperature`,`humidity`,`battery`,`acceleration`,`latitude`,`longitude`,`isSynced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, BeaconReading value) {
        // Indexes 1 to 10 follow the column list in the SQL. Reordering either side swaps values
        // between columns without any error.
        stmt.bindLong(1, value.id);
        if (value.mac == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mac);
        }
        stmt.bindLong(3, value.timestamp);
        if (value.temperature == null) {
          stmt.bindNull(4);
        } else {
          // The Float is widened to double for binding. Reads use getFloat, so the value comes
          // back at float precision.
          stmt.bindDouble(4, value.temperature);
        }
        if (value.humidity == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.humidity);
        }
        // battery is a primitive, so it is never null and is always bound as a number.
        stmt.bindLong(6, value.battery);
        if (value.acceleration == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.acceleration);
        }
        if (value.latitude == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.longitude);
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The isSynced = 0 and
        // isSynced = 1 queries rely on this encoding.
        _tmp = value.isSynced ? 1 : 0;
        stmt.bindLong(10, _tmp);
      }
    };
    this.__updateAdapterOfBeaconReading = new EntityDeletionOrUpdateAdapter<BeaconReading>(__db) {
      @Override
      protected String createQuery() {
        // Rewrites every column, including id, from the entity's current state. The trailing
        // parameter selects the row.
        return "UPDATE OR ABORT `beacon_readings` SET `id` = ?,`mac` = ?,`timestamp` = ?,`temperature` = ?,`humidity` = ?,`battery` = ?,`acceleration` = ?,`latitude` = ?,`longitude` = ?,`isSynced` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, BeaconReading value) {
        stmt.bindLong(1, value.id);
        if (value.mac == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mac);
        }
        stmt.bindLong(3, value.timestamp);
        if (value.temperature == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.temperature);
        }
        if (value.humidity == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.humidity);
        }
        stmt.bindLong(6, value.battery);
        if (value.acceleration == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.acceleration);
        }
        if (value.latitude == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindDouble(8, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.longitude);
        }
        final int _tmp;
        _tmp = value.isSynced ? 1 : 0;
        stmt.bindLong(10, _tmp);
        // Parameter 11 is the WHERE id. An entity still at id 0 matches no row added through
        // insert, because that path never stores id 0.
        stmt.bindLong(11, value.id);
      }
    };
    this.__preparedStmtOfDeleteOldSyncedReadings = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM beacon_readings WHERE isSynced = 1 AND timestamp < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BeaconReading reading) {
    // Rejects this blocking call when a suspending transaction is open on the database.
    __db.assertNotSuspendingTransaction();
    // The transaction makes the insert atomic. If it throws, setTransactionSuccessful is skipped
    // and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBeaconReading.insert(reading);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final BeaconReading reading) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one entity. The affected-row count is discarded, so a
      // missing row goes unreported.
      __updateAdapterOfBeaconReading.handle(reading);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteOldSyncedReadings(final long timestampLimit) {
    __db.assertNotSuspendingTransaction();
    // The shared compiled statement is taken here and handed back in the outer finally, even if
    // binding succeeds and the delete then throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldSyncedReadings.acquire();
    int _argIndex = 1;
    // Only rows strictly older than the limit are deleted. With a limit of 1000, a synced row at
    // 999 is deleted and one at 1000 is kept; unsynced rows are kept at any age.
    _stmt.bindLong(_argIndex, timestampLimit);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOldSyncedReadings.release(_stmt);
    }
  }

  @Override
  public List<BeaconReading> getUnsyncedReadings() {
    final String _sql = "SELECT * FROM beacon_readings WHERE isSynced = 0 ORDER BY timestamp ASC";
    // The pooled query takes zero arguments. It is released only after the cursor closes, which
    // the finally block handles.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws here
      // instead of reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "humidity");
      final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
      final int _cursorIndexOfAcceleration = CursorUtil.getColumnIndexOrThrow(_cursor, "acceleration");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      // Presized to the row count. No matching rows gives an empty list, never null.
      final List<BeaconReading> _result = new ArrayList<BeaconReading>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconReading _item;
        _item = new BeaconReading();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // Nullable columns are checked with isNull, so a SQL NULL becomes a Java null rather than
        // a default such as 0.
        if (_cursor.isNull(_cursorIndexOfMac)) {
          _item.mac = null;
        } else {
          _item.mac = _cursor.getString(_cursorIndexOfMac);
        }
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfTemperature)) {
          _item.temperature = null;
        } else {
          _item.temperature = _cursor.getFloat(_cursorIndexOfTemperature);
        }
        if (_cursor.isNull(_cursorIndexOfHumidity)) {
          _item.humidity = null;
        } else {
          _item.humidity = _cursor.getFloat(_cursorIndexOfHumidity);
        }
        // timestamp and battery are read without a null check because their fields are primitives.
        _item.battery = _cursor.getInt(_cursorIndexOfBattery);
        if (_cursor.isNull(_cursorIndexOfAcceleration)) {
          _item.acceleration = null;
        } else {
          _item.acceleration = _cursor.getString(_cursorIndexOfAcceleration);
        }
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _item.latitude = null;
        } else {
          _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _item.longitude = null;
        } else {
          _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSynced);
        // Any nonzero stored value reads as true, matching the 1/0 encoding used when binding.
        _item.isSynced = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BeaconReading> getHistoryForDevice(final String macAddress) {
    final String _sql = "SELECT * FROM beacon_readings WHERE mac = ? ORDER BY timestamp DESC LIMIT 100";
    // One argument slot, filled by the device address below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null address binds NULL. Because mac = NULL is never true in SQL, the result is an empty
    // list, not the rows that lack a mac.
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
      final int _cursorIndexOfHumidity = CursorUtil.getColumnIndexOrThrow(_cursor, "humidity");
      final int _cursorIndexOfBattery = CursorUtil.getColumnIndexOrThrow(_cursor, "battery");
      final int _cursorIndexOfAcceleration = CursorUtil.getColumnIndexOrThrow(_cursor, "acceleration");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      // Holds at most 100 entries because of the LIMIT, ordered newest first.
      final List<BeaconReading> _result = new ArrayList<BeaconReading>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BeaconReading _item;
        _item = new BeaconReading();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMac)) {
          _item.mac = null;
        } else {
          _item.mac = _cursor.getString(_cursorIndexOfMac);
        }
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        if (_cursor.isNull(_cursorIndexOfTemperature)) {
          _item.temperature = null;
        } else {
          _item.temperature = _cursor.getFloat(_cursorIndexOfTemperature);
        }
        if (_cursor.isNull(_cursorIndexOfHumidity)) {
          _item.humidity = null;
        } else {
          _item.humidity = _cursor.getFloat(_cursorIndexOfHumidity);
        }
        _item.battery = _cursor.getInt(_cursorIndexOfBattery);
        if (_cursor.isNull(_cursorIndexOfAcceleration)) {
          _item.acceleration = null;
        } else {
          _item.acceleration = _cursor.getString(_cursorIndexOfAcceleration);
        }
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _item.latitude = null;
        } else {
          _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _item.longitude = null;
        } else {
          _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSynced);
        _item.isSynced = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, on success or on exception.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns no custom type converters, since every field maps to a built-in SQLite type: int,
  // long, String, Float, Double or boolean stored as an integer.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
