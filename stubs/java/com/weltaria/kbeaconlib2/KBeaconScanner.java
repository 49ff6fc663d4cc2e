// Stand-in for the KBeacon library (com.weltaria.kbeaconlib2), which no registry serves: scans
// through Android's BluetoothLeScanner and turns each result into the KBeacon of its MAC.
package com.weltaria.kbeaconlib2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketSensor;

import java.util.HashMap;
import java.util.Map;

public class KBeaconScanner {

    public interface Listener {
        /** On the main thread; sensorPacket is the sensor packet that this result carried, or null. */
        void onBeaconFound(KBeacon beacon, KBAdvPacketSensor sensorPacket);
    }

    private final Map<String, KBeacon> beacons = new HashMap<>();
    private final Listener listener;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            KBeacon beacon = beacons.get(mac);
            if (beacon == null) {
                beacon = new KBeacon(mac);
                beacons.put(mac, beacon);
            }
            listener.onBeaconFound(beacon, beacon.update(result));
        }
    };

    public KBeaconScanner(Listener listener) {
        this.listener = listener;
    }

    /** Does nothing when the phone has no Bluetooth LE scanner, or Bluetooth is off. */
    public void startScanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScanning() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
