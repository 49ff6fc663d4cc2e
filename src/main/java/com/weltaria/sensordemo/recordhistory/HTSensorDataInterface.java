/*
 * Gives indexed, read-only access to a sequence of sensor history records through a count and a
 * per-position lookup.
 */
package com.weltaria.sensordemo.recordhistory;

import com.weltaria.kbeaconlib2.KBSensorHistoryData.KBRecordBase;

public interface HTSensorDataInterface {
    int size();
    KBRecordBase get(int index);
}
