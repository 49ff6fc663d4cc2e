/*
 * Room data-access interface for beacon_readings. Readings are inserted and read back oldest-first
 * while unsynced, rewritten with update, and deleted once they are synced and older than a cutoff.
 */
package com.weltaria.sensordemo.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface BeaconReadingDao {
    @Insert
    void insert(BeaconReading reading);

    /**
     * Newest first, capped at 100, so a device's older readings are not returned.
     */
    @Query("SELECT * FROM beacon_readings WHERE mac = :macAddress ORDER BY timestamp DESC LIMIT 100")
    List<BeaconReading> getHistoryForDevice(String macAddress);

    @Query("SELECT * FROM beacon_readings WHERE isSynced = 0 ORDER BY timestamp ASC")
    List<BeaconReading> getUnsyncedReadings(); // Readings not yet synced, oldest first

    @Update
    void update(BeaconReading reading);

    @Query("DELETE FROM beacon_readings WHERE isSynced = 1 AND timestamp < :timestampLimit")
    void deleteOldSyncedReadings(long timestampLimit); // Cleanup
}
