// Stand-in for the KBeacon library (com.weltaria.kbeaconlib2), which no registry serves: a beacon
// seen by KBeaconScanner, with only the members that the app calls.
package com.weltaria.kbeaconlib2;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketEddyTLM;
import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketIBeacon;
import com.weltaria.kbeaconlib2.KBAdvPackage.KBAdvPacketSensor;

import java.util.HashMap;
import java.util.Map;

public class KBeacon {
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final ParcelUuid EDDYSTONE_UUID = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid SENSOR_UUID = ParcelUuid.fromString("0000181a-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private String name;
    private int rssi;
    private int batteryPercent;
    private final Map<Integer, Object> advPackets = new HashMap<>();

    KBeacon(String mac) {
        this.mac = mac;
    }

    /** Takes in one scan result; returns the sensor packet that it carried, or null. */
    KBAdvPacketSensor update(ScanResult result) {
        rssi = result.getRssi();
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return null;
        }
        if (record.getDeviceName() != null) {
            name = record.getDeviceName();
        }
        KBAdvPacketIBeacon iBeacon = KBAdvPacketIBeacon.parse(record.getManufacturerSpecificData(APPLE_COMPANY_ID));
        if (iBeacon != null) {
            advPackets.put(KBAdvPackage.ADV_TYPE_IBEACON, iBeacon);
        }
        KBAdvPacketEddyTLM tlm = KBAdvPacketEddyTLM.parse(record.getServiceData(EDDYSTONE_UUID));
        if (tlm != null) {
            advPackets.put(KBAdvPackage.ADV_TYPE_EDDY_TLM, tlm);
        }
        KBAdvPacketSensor sensor = KBAdvPacketSensor.parse(record.getServiceData(SENSOR_UUID));
        if (sensor != null) {
            advPackets.put(KBAdvPackage.ADV_TYPE_SENSOR, sensor);
            batteryPercent = sensor.batteryPercent;
        }
        return sensor;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    /** The latest packet of this type (1 sensor, 3 Eddystone TLM, 5 iBeacon), or null. */
    public Object getAdvPacketByType(int advType) {
        return advPackets.get(advType);
    }
}
