/*
 * Builds raw BLE advertisement bytes and delivers them as if a scanner had seen them. It also
 * gives the tests a loopback HTTP receiver and a way to reset the database singleton. A frame from
 * iBeacon, tlm or sensor is wrapped by record into AD structures, parsed by ScanRecord, and handed
 * by deliver to the callbacks held by Robolectric's LE scanner shadow, synchronously on the
 * caller's thread.
 */
package com.weltaria.sensordemo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weltaria.sensordemo.database.AppDatabase;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Scan records in the beacon stand-in's formats, delivered through Robolectric's LE scanner. */
final class TestSupport {
    static final String MAC = "AA:BB:CC:DD:EE:01";

    private TestSupport() {}

    /** One AD structure: length, type, data. */
    private static void ad(ByteArrayOutputStream out, int type, byte[] data) {
        // The length byte counts the type byte as well as the data, hence the + 1.
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    static byte[] iBeacon() {
        // 25 bytes: the 2-byte company id written little-endian, as ScanRecord reads manufacturer
        // data, then 02 15, the 16-byte UUID, major 10, minor 20 and tx power -59.
        return ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x004C).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x02).put((byte) 0x15).putLong(0xE2C56DB5DFFB48D2L).putLong(0xB060D0F5A71096E0L)
                .putShort((short) 10).putShort((short) 20).put((byte) -59).array();
    }

    static byte[] tlm() {
        // 16 bytes: the 16-bit service UUID little-endian, then the frame big-endian. 21 * 256 +
        // 128 = 5504, which is 21.5 degrees in 8.8 fixed point.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0xFEAA).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x20).put((byte) 0).putShort((short) 3000).putShort((short) (21 * 256 + 128))
                .putInt(1234).putInt(5678).array();
    }

    /** Sensor frame: temperature and humidity in hundredths, null leaves the flag clear. */
    static byte[] sensor(Integer temperature, Integer humidity, boolean acceleration, int battery) {
        // For example, sensor(2000, null, false, 50) gives flags 1, so only temperature is marked
        // present and the humidity slot holds 0.
        int flags = (temperature != null ? 1 : 0) | (humidity != null ? 2 : 0) | (acceleration ? 4 : 0);
        // The acceleration 1, -2, 1000 and a record count of 7 are always written, but the
        // acceleration is read only when flag bit 2 is set.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x181A)
                .put((byte) flags).put((byte) battery)
                .putShort((short) (temperature == null ? 0 : temperature)).putShort((short) (humidity == null ? 0 : humidity))
                .putShort((short) 1).putShort((short) -2).putShort((short) 1000).putShort((short) 7).array();
    }

    /** A scan record with the given name (or none) and each frame as manufacturer (iBeacon) or service data. */
    static byte[] record(String name, byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name != null) {
            ad(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        }
        for (byte[] frame : frames) {
            // Only the iBeacon frame starts with 0x4C, the low byte of its company id, so it
            // becomes manufacturer data (0xFF). The others start with the low byte of their
            // service UUID and become 16-bit service data (0x16). A name is written as type 0x09,
            // the complete local name.
            ad(out, frame[0] == 0x4C ? 0xFF : 0x16, frame);
        }
        return out.toByteArray();
    }

    /** Hands a scan result to every callback that scanning code registered. */
    static void deliver(String mac, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Signal strength -60 and timestamp 0 are fixed; if no callback is registered, the result
        // goes nowhere.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -60, 0L);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
            callback.onScanResult(1, result);
        }
    }

    /** A loopback receiver answering every POST with the status; bodies collects what it got. */
    static HttpServer receiver(int status, List<String> bodies) throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/readings", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A response length of -1 means no response body is sent.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/readings";
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give the five seconds; the looper is idled before each
        // check so that posted work has run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Each test has its own Application: forget the database opened for the last one. */
    static void resetDatabase() throws Exception {
        // INSTANCE is private, so it is read by reflection. The old database is closed before the
        // field is cleared, so no connection from this test stays open.
        Field field = AppDatabase.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        AppDatabase db = (AppDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
    }
}
