/*
 * Declares the app's Room database, with one table of BeaconReading rows, and hands out a single
 * shared instance. It is built lazily from the application context, so the first caller's activity
 * or service is not held by it.
 */
package com.weltaria.sensordemo.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {BeaconReading.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase INSTANCE;

    public abstract BeaconReadingDao beaconReadingDao();

    // Opened once for the whole app; Room refuses queries on the main thread.
    public static AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "beacon_readings.db").build();
                }
            }
        }
        return INSTANCE;
    }
}
