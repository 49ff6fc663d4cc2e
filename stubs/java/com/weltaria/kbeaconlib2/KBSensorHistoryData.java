// Stand-in for the KBeacon library (com.weltaria.kbeaconlib2), which no registry serves: only the
// record type that HTSensorDataInterface names; nothing in the app reads a record.
package com.weltaria.kbeaconlib2;

public final class KBSensorHistoryData {
    private KBSensorHistoryData() {}

    public static class KBRecordBase {
    }
}
