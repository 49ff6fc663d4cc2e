/*
 * Exercises ScannerService inside Robolectric. Scan results are pushed through the registered LE
 * scan callbacks, readings are checked in the app's Room database, alarm tones are counted through
 * ShadowToneGenerator, and the upload runs against a loopback HTTP receiver. Database work runs on
 * the service's own executor, so every check of stored rows goes through onDb, which also acts as
 * a barrier behind earlier writes. Each test gets a fresh service, and teardown closes and clears
 * the database singleton.
 */
package com.weltaria.sensordemo;

import static com.weltaria.sensordemo.TestSupport.MAC;
import static com.weltaria.sensordemo.TestSupport.record;
import static com.weltaria.sensordemo.TestSupport.sensor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weltaria.sensordemo.database.AppDatabase;
import com.weltaria.sensordemo.database.BeaconReading;
import com.weltaria.sensordemo.database.BeaconReadingDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {
    private static final String OTHER_MAC = "AA:BB:CC:DD:EE:02";
    /**
     * One day in milliseconds, 86,400,000, used to place rows 1 and 8 days in the past.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private ServiceController<ScannerService> controller;
    private ScannerService service;
    private BeaconReadingDao dao;
    private HttpServer server;
    /**
     * The receiver's handler adds to this list on the HTTP server's thread while the test reads
     * it, hence a thread-safe list.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) delivers one start with no flags and start id 1. The tests then
        // expect a scan callback to be registered, because deliver only reaches callbacks that
        // already exist.
        controller = Robolectric.buildService(ScannerService.class).create().startCommand(0, 1);
        service = controller.get();
        dao = AppDatabase.getInstance(app).beaconReadingDao();
    }

    @After
    public void stopService() throws Exception {
        // The empty task is a barrier: queued database writes finish before the service is
        // destroyed and the database is closed.
        onDb(() -> null);
        controller.destroy();
        if (server != null) {
            server.stop(0);
        }
        TestSupport.resetDatabase();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("BeaconGatewayPrefs", Context.MODE_PRIVATE);
    }

    /** Runs on the service's database thread, after all that it was given before. */
    private <T> T onDb(Callable<T> work) throws Exception {
        return service.dbExecutor.submit(work).get();
    }

    @Test
    public void sensorReadingIsStoredWithLocationAndBeaconListed() throws Exception {
        // Granting fine location before the fix is simulated lets the stored reading carry a
        // position; without the grant, the next test gets null for both fields.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.55);
        location.setLongitude(-46.63);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);

        // An iBeacon-only frame puts the device in the beacon list but stores no reading, as the
        // empty history shows.
        TestSupport.deliver(MAC, record("KBPro", TestSupport.iBeacon()));
        assertEquals(1, service.getBeacons().size());
        assertTrue(onDb(() -> dao.getHistoryForDevice(MAC)).isEmpty());

        // sensor(2345, 5550, true, 87) sets flags 1|2|4 = 7, so temperature 2345 / 100 = 23.45,
        // humidity 5550 / 100 = 55.5 and the fixed acceleration 1, -2, 1000 are all present.
        TestSupport.deliver(MAC, record("KBPro", sensor(2345, 5550, true, 87)));
        List<BeaconReading> stored = onDb(() -> dao.getHistoryForDevice(MAC));
        assertEquals(1, stored.size());
        BeaconReading reading = stored.get(0);
        assertEquals(MAC, reading.mac);
        assertEquals(23.45f, reading.temperature, 0);
        assertEquals(55.5f, reading.humidity, 0);
        assertEquals(87, reading.battery);
        assertEquals("1,-2,1000", reading.acceleration);
        assertEquals(-23.55, reading.latitude, 0);
        assertEquals(-46.63, reading.longitude, 0);
        // Seeing the same MAC a second time keeps a single entry in the list.
        assertEquals(1, service.getBeacons().size());
        assertEquals(MAC, service.getBeacons().get(0).getMac());
    }

    @Test
    public void withoutLocationPermissionReadingHasNoPosition() throws Exception {
        // Only flag bit 0 is set, so humidity and acceleration stay absent; a null name writes no
        // name AD structure.
        TestSupport.deliver(MAC, record(null, sensor(2000, null, false, 50)));

        BeaconReading reading = onDb(() -> dao.getHistoryForDevice(MAC)).get(0);
        assertNull(reading.latitude);
        assertNull(reading.longitude);
        assertNull(reading.humidity);
        assertNull(reading.acceleration);
    }

    @Test
    public void temperatureOutsideLimitsSoundsAlarmWhenSoundIsOn() {
        // With limits 2 to 8, a value of 500 hundredths is 5.00 degrees, inside the range, so no
        // tone plays. 900 (9.00) is above and 100 (1.00) is below, giving two tones. enable_sound
        // is not stored yet, so sound counts as on.
        prefs().edit().putFloat("min_temp", 2f).putFloat("max_temp", 8f).commit();
        TestSupport.deliver(MAC, record(null, sensor(500, null, false, 50)));
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

        TestSupport.deliver(MAC, record(null, sensor(900, null, false, 50)));
        TestSupport.deliver(MAC, record(null, sensor(100, null, false, 50)));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());

        // With sound off, no tone plays even for a reading that is still out of range.
        prefs().edit().putBoolean("enable_sound", false).commit();
        TestSupport.deliver(MAC, record(null, sensor(900, null, false, 50)));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    /**
     * Points the service at a fresh receiver, advances the main looper's clock by 60 s so that a
     * sync scheduled within that time fires, then drains the database executor before the test
     * asserts.
     */
    private void runSync(int status) throws Exception {
        server = TestSupport.receiver(status, bodies);
        prefs().edit().putString("server_url", TestSupport.url(server)).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        onDb(() -> null);
    }

    @Test
    public void syncSendsUnsyncedReadingsAndMarksThem() throws Exception {
        long now = System.currentTimeMillis();
        // Both OLD rows are already synced. The sync is expected to purge the 8-day-old row and
        // keep the 1-day-old one, so the retention cutoff lies between those ages.
        BeaconReading old = new BeaconReading("OLD", now - 8 * DAY, 20f, 30f, 90, null, null, null);
        BeaconReading recent = new BeaconReading("OLD", now - DAY, 20f, 30f, 90, null, null, null);
        old.isSynced = true;
        recent.isSynced = true;
        onDb(() -> {
            dao.insert(new BeaconReading(MAC, now, 21.5f, 40f, 80, "1,2,3", -23.5, -46.6));
            dao.insert(new BeaconReading(OTHER_MAC, now + 1, 22f, null, 70, null, null, null));
            dao.insert(old);
            dao.insert(recent);
            return null;
        });

        runSync(200);

        // One POST carries every unsynced reading as a single JSON array, oldest first: MAC at
        // now, then OTHER_MAC at now + 1.
        assertEquals(1, bodies.size());
        JSONArray sent = new JSONArray(bodies.get(0));
        assertEquals(2, sent.length());
        JSONObject first = sent.getJSONObject(0);
        assertEquals(MAC, first.getString("mac"));
        assertEquals(now, first.getLong("timestamp"));
        assertEquals(21.5, first.getDouble("temperature"), 0);
        assertEquals(40, first.getDouble("humidity"), 0);
        assertEquals(80, first.getInt("battery"));
        assertEquals("1,2,3", first.getString("acceleration"));
        assertEquals(-23.5, first.getDouble("latitude"), 0);
        assertEquals(-46.6, first.getDouble("longitude"), 0);
        // Only the reading fields are sent, never the row id or the sync flag.
        assertFalse(first.has("id") || first.has("isSynced"));
        assertEquals(OTHER_MAC, sent.getJSONObject(1).getString("mac"));
        // A null humidity goes out as JSON null instead of being left out.
        assertTrue(sent.getJSONObject(1).isNull("humidity"));

        assertTrue(onDb(dao::getUnsyncedReadings).isEmpty());
        // A last send time exists only for MACs that had a reading in the accepted upload.
        assertNotNull(service.getUltimoEnvioTime(MAC));
        assertNotNull(service.getUltimoEnvioTime(OTHER_MAC));
        assertNull(service.getUltimoEnvioTime("OLD"));
        List<BeaconReading> kept = onDb(() -> dao.getHistoryForDevice("OLD"));
        assertEquals(1, kept.size());
        assertEquals(now - DAY, kept.get(0).timestamp);
    }

    @Test
    public void failedSyncMarksNothing() throws Exception {
        onDb(() -> {
            dao.insert(new BeaconReading(MAC, System.currentTimeMillis(), 21.5f, 40f, 80, null, null, null));
            return null;
        });

        runSync(500);

        // The body still arrived, but after the 500 answer the reading stays unsynced and no send
        // time is recorded.
        assertEquals(1, bodies.size());
        assertEquals(1, onDb(dao::getUnsyncedReadings).size());
        assertNull(service.getUltimoEnvioTime(MAC));
    }
}
