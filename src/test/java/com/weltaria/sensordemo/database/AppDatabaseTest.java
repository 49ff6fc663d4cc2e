/*
 * Tests the BeaconReadingDao queries directly on an in-memory Room database that is built fresh
 * for each test and closed after it. The tests pin three contracts: per-device history newest
 * first with every column round-tripped, unsynced readings oldest first with update clearing them
 * from that list, and purging of old synced rows with a strict time limit.
 */
package com.weltaria.sensordemo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    private AppDatabase db;
    private BeaconReadingDao dao;

    @Before
    public void openDatabase() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        dao = db.beaconReadingDao();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    /**
     * Rows from this helper differ only in MAC, time and sync flag, and have no acceleration or
     * position.
     */
    private BeaconReading insert(String mac, long timestamp, boolean synced) {
        BeaconReading reading = new BeaconReading(mac, timestamp, 20f, 50f, 90, null, null, null);
        reading.isSynced = synced;
        dao.insert(reading);
        return reading;
    }

    @Test
    public void historyIsPerMacNewestFirstWithEveryField() {
        dao.insert(new BeaconReading("A", 1000, 21.5f, 45.25f, 80, "1,-2,3", -23.5, -46.25));
        insert("A", 3000, false);
        insert("B", 2000, false);

        List<BeaconReading> history = dao.getHistoryForDevice("A");
        assertEquals(2, history.size());
        assertEquals(3000, history.get(0).timestamp);
        assertNull(history.get(0).acceleration);
        assertNull(history.get(0).latitude);
        BeaconReading first = history.get(1);
        assertEquals("A", first.mac);
        assertEquals(1000, first.timestamp);
        assertEquals(21.5f, first.temperature, 0);
        assertEquals(45.25f, first.humidity, 0);
        assertEquals(80, first.battery);
        assertEquals("1,-2,3", first.acceleration);
        assertEquals(-23.5, first.latitude, 0);
        assertEquals(-46.25, first.longitude, 0);
        // A null MAC gives an empty list, not an error.
        assertTrue(dao.getHistoryForDevice(null).isEmpty());
    }

    @Test
    public void unsyncedAreOldestFirstAndUpdateMarksThemSynced() {
        insert("A", 2000, false);
        insert("B", 1000, false);
        insert("C", 500, true);

        List<BeaconReading> unsynced = dao.getUnsyncedReadings();
        assertEquals(2, unsynced.size());
        assertEquals("B", unsynced.get(0).mac);
        // The object returned by the query is changed and written back; the next query no longer
        // lists B.
        unsynced.get(0).isSynced = true;
        dao.update(unsynced.get(0));

        unsynced = dao.getUnsyncedReadings();
        assertEquals(1, unsynced.size());
        assertEquals("A", unsynced.get(0).mac);
    }

    @Test
    public void deleteOldSyncedKeepsUnsyncedAndTheOneAtTheLimit() {
        insert("A", 999, true);
        insert("A", 1000, true);
        insert("A", 500, false);

        // With limit 1000, the synced row at 999 is deleted, the synced row at exactly 1000 is
        // kept, and the unsynced row at 500 is kept although it is older.
        dao.deleteOldSyncedReadings(1000);

        List<BeaconReading> left = dao.getHistoryForDevice("A");
        assertEquals(2, left.size());
        assertEquals(1000, left.get(0).timestamp);
        assertEquals(500, left.get(1).timestamp);
    }
}
