/*
 * Supplies AppDatabase's Room plumbing by hand. The open helper creates the beacon_readings table,
 * checks on each open that the existing table has exactly the expected columns, and passes Room's
 * create, open and destructive-migration events on to the registered callbacks. The CREATE
 * statement and the column list in onValidateSchema must describe the same table, and the identity
 * hash written into room_master_table must equal the first hash given to RoomOpenHelper, or Room
 * rejects the file when it opens. The DAO is created lazily, once per database, and shared by all
 * threads.
 */
package com.weltaria.sensordemo.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Room implementation of AppDatabase, written in the style of Room's generated code (the
 * annotation processor is not run, as it would write a second BeaconReadingDao_Impl).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile BeaconReadingDao _beaconReadingDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate version 1 must agree with version = 1 in AppDatabase's @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // mac, temperature, humidity, acceleration, latitude and longitude accept null; timestamp,
        // battery and isSynced are NOT NULL, and isSynced is stored as 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `beacon_readings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mac` TEXT, `timestamp` INTEGER NOT NULL, `temperature` REAL, `humidity` REAL, `battery` INTEGER NOT NULL, `acceleration` TEXT, `latitude` REAL, `longitude` REAL, `isSynced` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Same string as the first hash passed to RoomOpenHelper below; Room compares the two on
        // open to tell whether the file matches this schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f1b1b0f4b0a3a7f2bd5f0b6b47a3c21')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Called when Room rebuilds the file without a migration. Every stored reading is lost,
        // and the callbacks are told through onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `beacon_readings`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stored before the tracker is set up and before the callbacks run, so both work on the
        // open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Each Column gives name, type, NOT NULL flag and primary-key position: only id has
        // position 1, and the flags mirror the CREATE statement above.
        final HashMap<String, TableInfo.Column> _columnsBeaconReadings = new HashMap<String, TableInfo.Column>(10);
        _columnsBeaconReadings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("mac", new TableInfo.Column("mac", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("temperature", new TableInfo.Column("temperature", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("humidity", new TableInfo.Column("humidity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("battery", new TableInfo.Column("battery", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("acceleration", new TableInfo.Column("acceleration", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconReadings.put("isSynced", new TableInfo.Column("isSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconReadings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconReadings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconReadings = new TableInfo("beacon_readings", _columnsBeaconReadings, _foreignKeysBeaconReadings, _indicesBeaconReadings);
        // Reads the table as SQLite actually holds it. Any difference in type, nullability or key
        // fails the open, with both shapes in the message.
        final TableInfo _existingBeaconReadings = TableInfo.read(db, "beacon_readings");
        if (!_infoBeaconReadings.equals(_existingBeaconReadings)) {
          return new RoomOpenHelper.ValidationResult(false, "beacon_readings(com.weltaria.sensordemo.database.BeaconReading).\n"
                  + " Expected:\n" + _infoBeaconReadings + "\n"
                  + " Found:\n" + _existingBeaconReadings);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6f1b1b0f4b0a3a7f2bd5f0b6b47a3c21", "b1f0c1e3a5e4f2d9c8b7a6f5e4d3c2b1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // beacon_readings is the only table observed for changes; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "beacon_readings");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, like the DAO queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `beacon_readings`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint after the delete, then VACUUM to shrink the file; VACUUM cannot run
      // inside a transaction, so it is skipped while one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BeaconReadingDao beaconReadingDao() {
    // Double-checked creation on the volatile field gives one BeaconReadingDao_Impl per database,
    // even when two threads ask at once.
    if (_beaconReadingDao != null) {
      return _beaconReadingDao;
    } else {
      synchronized(this) {
        if(_beaconReadingDao == null) {
          _beaconReadingDao = new BeaconReadingDao_Impl(this);
        }
        return _beaconReadingDao;
      }
    }
  }
}
