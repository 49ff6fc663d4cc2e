// Stand-in for the KBeacon library (com.weltaria.kbeaconlib2), which no registry serves: the
// advertisement packets that KBeacon parses, with only the members that the app calls.
package com.weltaria.kbeaconlib2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class KBAdvPackage {
    static final int ADV_TYPE_SENSOR = 1;
    static final int ADV_TYPE_EDDY_TLM = 3;
    static final int ADV_TYPE_IBEACON = 5;

    private KBAdvPackage() {}

    /** Apple manufacturer data: 02 15, UUID (16), major (2), minor (2), tx power (1), big-endian. */
    public static class KBAdvPacketIBeacon {
        private final String uuid;
        private final int majorID;
        private final int minorID;

        private KBAdvPacketIBeacon(ByteBuffer data) {
            uuid = new UUID(data.getLong(), data.getLong()).toString();
            majorID = data.getShort() & 0xFFFF;
            minorID = data.getShort() & 0xFFFF;
        }

        static KBAdvPacketIBeacon parse(byte[] data) {
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
                return null;
            }
            return new KBAdvPacketIBeacon(ByteBuffer.wrap(data, 2, 21));
        }

        public String getUuid() {
            return uuid;
        }

        public int getMajorID() {
            return majorID;
        }

        public int getMinorID() {
            return minorID;
        }
    }

    /**
     * Eddystone service data: 20, version (1), battery mV (2), temperature (2, signed 8.8 fixed
     * point), advertising count (4), seconds count (4), big-endian.
     */
    public static class KBAdvPacketEddyTLM {
        private final int batteryLevel;
        private final float temperature;
        private final long advCount;
        private final long secCount;

        private KBAdvPacketEddyTLM(ByteBuffer data) {
            batteryLevel = data.getShort(2) & 0xFFFF;
            temperature = data.getShort(4) / 256f;
            advCount = data.getInt(6) & 0xFFFFFFFFL;
            secCount = data.getInt(10) & 0xFFFFFFFFL;
        }

        static KBAdvPacketEddyTLM parse(byte[] data) {
            if (data == null || data.length < 14 || data[0] != 0x20) {
                return null;
            }
            return new KBAdvPacketEddyTLM(ByteBuffer.wrap(data));
        }

        public int getBatteryLevel() {
            return batteryLevel;
        }

        public float getTemperature() {
            return temperature;
        }

        public long getAdvCount() {
            return advCount;
        }

        public long getSecCount() {
            return secCount;
        }
    }

    /**
     * Sensor service data (UUID 0x181A), little-endian: flags (1: bit 0 temperature, bit 1
     * humidity, bit 2 acceleration), battery percent (1), temperature (2, signed, 0.01 C), humidity
     * (2, 0.01 %), acceleration x, y, z (2 each, signed), new TH record count (2).
     */
    public static class KBAdvPacketSensor {
        final int batteryPercent;
        private final Float temperature;
        private final Float humidity;
        private final KBAccSensorValue accSensor;
        private final int newTHRecordNum;
        private final long lastReceiveTime = System.currentTimeMillis();

        private KBAdvPacketSensor(ByteBuffer data) {
            int flags = data.get(0);
            batteryPercent = data.get(1) & 0xFF;
            temperature = (flags & 1) != 0 ? data.getShort(2) / 100f : null;
            humidity = (flags & 2) != 0 ? (data.getShort(4) & 0xFFFF) / 100f : null;
            accSensor = (flags & 4) != 0 ? new KBAccSensorValue(data.getShort(6), data.getShort(8), data.getShort(10)) : null;
            newTHRecordNum = data.getShort(12) & 0xFFFF;
        }

        static KBAdvPacketSensor parse(byte[] data) {
            if (data == null || data.length < 14) {
                return null;
            }
            return new KBAdvPacketSensor(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        }

        public Float getTemperature() {
            return temperature;
        }

        public Float getHumidity() {
            return humidity;
        }

        public KBAccSensorValue getAccSensor() {
            return accSensor;
        }

        public int getNewTHRecordNum() {
            return newTHRecordNum;
        }

        public long getLastReceiveTime() {
            return lastReceiveTime;
        }
    }

    public static class KBAccSensorValue {
        public final short xAis;
        public final short yAis;
        public final short zAis;

        KBAccSensorValue(short xAis, short yAis, short zAis) {
            this.xAis = xAis;
            this.yAis = yAis;
            this.zAis = zAis;
        }
    }
}
