/*
 * Runs as a started service that gets every advertisement from KBeaconScanner, keeps one list
 * entry per beacon for the list screen, and turns each advertisement that carries a temperature or
 * a humidity into a stored BeaconReading with battery, acceleration and the last GPS position.
 * Inserts and the once-a-minute cloud sync both go through one single-thread executor, so a sync
 * sees every insert queued before it. The static instance and onBeaconsChanged fields link the
 * service to DeviceScanActivity: the activity reads the beacons through instance, and the service
 * calls the hook on the main thread after each advertisement and after each successful sync.
 */
package com.weltaria.sensordemo;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.weltaria.kbeaconlib2.KBAdvPackage.KBAccSensorValue;
import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketSensor;
import com.weltaria.kbeaconlib2.KBeacon;
import com.weltaria.kbeaconlib2.KBeaconScanner;
import com.weltaria.sensordemo.database.AppDatabase;
import com.weltaria.sensordemo.database.BeaconReading;
import com.weltaria.sensordemo.database.BeaconReadingDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans the beacons, stores each sensor reading with the phone's location, sounds the alarm
 * outside the temperature limits of the settings and sends the stored readings to the cloud.
 */
public class ScannerService extends Service {

    private static final String TAG = "ScannerService";
    /**
     * One sync per minute. syncTask reposts itself, so the first sync comes a minute after
     * onCreate.
     */
    private static final long SYNC_INTERVAL = 60 * 1000L;
    /**
     * Cut-off for deleteOldSyncedReadings after a successful sync: now minus 7·24·60·60·1000 =
     * 604,800,000 ms.
     */
    private static final long KEEP_SYNCED = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Used while no server_url has been saved in BeaconGatewayPrefs.
     */
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/readings";

    // Set while the service runs; the list screen reads its beacons and sync times through it.
    public static ScannerService instance;
    // Told on the main thread whenever the beacons or their sync times change.
    public static Runnable onBeaconsChanged;

    private final List<KBeacon> beacons = new ArrayList<>();
    /**
     * Written on the database thread in syncReadings and read from other threads through
     * getUltimoEnvioTime, hence the concurrent map.
     */
    private final Map<String, Long> ultimoEnvio = new ConcurrentHashMap<>();
    /**
     * Main-thread handler: it times the sync loop and brings notifications back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private KBeaconScanner scanner;
    private BeaconReadingDao dao;
    // One thread, so inserts and syncs run in the order they were asked for.
    final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    private ToneGenerator toneGenerator;

    /**
     * On the main thread this only queues the sync and schedules itself again. A slow sync does
     * not push back the schedule, but the next sync waits in the executor queue behind it.
     */
    private final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            dbExecutor.execute(ScannerService.this::syncReadings);
            handler.postDelayed(this, SYNC_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dao = AppDatabase.getInstance(this).beaconReadingDao();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        // Every advertisement the scanner reports goes to onBeaconFound.
        scanner = new KBeaconScanner(this::onBeaconFound);
        scanner.startScanning();
        handler.postDelayed(syncTask, SYNC_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // The loop is stopped before the executor shuts down, so no sync is queued to an executor
        // that would reject it.
        handler.removeCallbacks(syncTask);
        scanner.stopScanning();
        toneGenerator.release();
        // shutdown lets queued inserts and a running sync finish but takes no new tasks.
        dbExecutor.shutdown();
        // Cleared so that the list screen shows no rows once the service is gone.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The latest state of each beacon found, in the order found. */
    public List<KBeacon> getBeacons() {
        // The live list itself: the adapter reads it on each bind, so new beacons show up without
        // copying.
        return beacons;
    }

    /** When this MAC's readings were last sent to the cloud, or null if never. */
    public Long getUltimoEnvioTime(String mac) {
        return ultimoEnvio.get(mac);
    }

    private void onBeaconFound(KBeacon beacon, KBAdvPacketSensor sensor) {
        // Each beacon is added once, by KBeacon equality; later advertisements from it only
        // trigger a redraw.
        if (!beacons.contains(beacon)) {
            beacons.add(beacon);
        }
        // The list is redrawn for every advertisement, with or without sensor data, so a beacon
        // without a sensor packet still appears.
        notifyBeaconsChanged();
        // Nothing is stored unless the packet has a temperature or a humidity. A humidity-only
        // packet is stored with a null temperature and never sounds the alarm.
        if (sensor == null || (sensor.getTemperature() == null && sensor.getHumidity() == null)) {
            return;
        }
        checkTemperatureAlarm(sensor.getTemperature());

        KBAccSensorValue acc = sensor.getAccSensor();
        // Stored as one text value x,y,z, for example 1,-2,1000; null when the packet has no
        // acceleration.
        String acceleration = acc == null ? null : acc.xAis + "," + acc.yAis + "," + acc.zAis;
        // Null without the location permission or without a last known GPS position; the reading
        // then has null latitude and longitude.
        Location location = getLastLocation();
        // The phone's clock stamps the reading, not the beacon's.
        BeaconReading reading = new BeaconReading(beacon.getMac(), System.currentTimeMillis(),
                sensor.getTemperature(), sensor.getHumidity(), beacon.getBatteryPercent(), acceleration,
                location == null ? null : location.getLatitude(),
                location == null ? null : location.getLongitude());
        // The insert runs on the single database thread, in order with the syncs.
        dbExecutor.execute(() -> dao.insert(reading));
    }

    private void checkTemperatureAlarm(Float temperature) {
        // Read at each reading, so what SettingsActivity saves applies at once.
        SharedPreferences prefs = getSharedPreferences("BeaconGatewayPrefs", MODE_PRIVATE);
        // Sound is on by default, and a null temperature never sounds the alarm.
        if (temperature == null || !prefs.getBoolean("enable_sound", true)) {
            return;
        }
        // The defaults of -50 and 50 apply until the settings save other limits. The limits
        // themselves are allowed: with a maximum of 8.0, a reading of 8.0 is silent and 8.1 beeps
        // for 1000 ms.
        if (temperature < prefs.getFloat("min_temp", -50.0f) || temperature > prefs.getFloat("max_temp", 50.0f)) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1000);
        }
    }

    /**
     * Only the GPS provider's cached position is used and no new one is requested, so the result
     * can be old or null.
     */
    private Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private void notifyBeaconsChanged() {
        // Null while no list screen is resumed; nothing is redrawn then.
        if (onBeaconsChanged != null) {
            onBeaconsChanged.run();
        }
    }

    /** Off the main thread: sends the unsynced readings; on a 2xx answer marks them synced. */
    private void syncReadings() {
        // All unsynced readings go in one POST. An empty result ends the sync without any network
        // call.
        List<BeaconReading> readings = dao.getUnsyncedReadings();
        if (readings.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (BeaconReading reading : readings) {
                // wrap turns a null field into JSONObject.NULL, so the key is still sent as a JSON
                // null and not dropped.
                array.put(new JSONObject()
                        .put("mac", JSONObject.wrap(reading.mac))
                        .put("timestamp", reading.timestamp)
                        .put("temperature", JSONObject.wrap(reading.temperature))
                        .put("humidity", JSONObject.wrap(reading.humidity))
                        .put("battery", reading.battery)
                        .put("acceleration", JSONObject.wrap(reading.acceleration))
                        .put("latitude", JSONObject.wrap(reading.latitude))
                        .put("longitude", JSONObject.wrap(reading.longitude)));
            }
            // Read at each sync, so an address saved in the settings applies from the next run on.
            String serverUrl = getSharedPreferences("BeaconGatewayPrefs", MODE_PRIVATE)
                    .getString("server_url", DEFAULT_SERVER_URL);
            // A malformed address throws MalformedURLException, which is an IOException, so it is
            // logged like a network failure and the readings stay unsynced.
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            int responseCode;
            try {
                // Ten-second limits stop an unresponsive server from holding the single database
                // thread for long, which would also hold back every insert.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(array.toString().getBytes(StandardCharsets.UTF_8));
                }
                responseCode = connection.getResponseCode();
            } finally {
                // disconnect runs even when the write fails; the exception still reaches the catch
                // below.
                connection.disconnect();
            }
            // Any status outside 200–299 (for example 500, since 500 / 100 = 5) leaves the
            // readings for the next run.
            if (responseCode / 100 != 2) {
                Log.w(TAG, "Cloud answered " + responseCode + "; readings go again next time");
                return;
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Cloud sync failed; readings go again next time", e);
            return;
        }
        // Reached only after a 2xx answer. No insert can run between the query and these updates,
        // because both run on the same thread, and every MAC sent gets this same send time.
        long now = System.currentTimeMillis();
        for (BeaconReading reading : readings) {
            reading.isSynced = true;
            dao.update(reading);
            ultimoEnvio.put(reading.mac, now);
        }
        // Old synced readings are pruned only after a successful send.
        dao.deleteOldSyncedReadings(now - KEEP_SYNCED);
        // Posted to the main thread because the hook redraws the adapter; this redraw shows the
        // new send times.
        handler.post(this::notifyBeaconsChanged);
    }
}
