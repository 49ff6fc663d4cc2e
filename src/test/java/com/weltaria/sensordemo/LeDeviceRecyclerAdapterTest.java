/*
 * Checks how LeDeviceRecyclerAdapter binds a single row. A KBeaconScanner collects the beacon
 * built from a TestSupport scan record, a data source over that list feeds the adapter, and each
 * test reads the holder's views after one create and one bind. One record carries a name and
 * iBeacon, TLM and sensor packets, so every line is filled; the other carries none, so the packet
 * lines must be hidden and the fallback texts shown.
 */
package com.weltaria.sensordemo;

import static com.weltaria.sensordemo.TestSupport.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.weltaria.kbeaconlib2.KBeacon;
import com.weltaria.kbeaconlib2.KBeaconScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeDeviceRecyclerAdapterTest {

    /** The row that the adapter binds for the beacon that the stand-in makes of one scan record. */
    private static LeDeviceRecyclerAdapter.ViewHolder rowFor(byte[] record) {
        List<KBeacon> beacons = new ArrayList<>();
        // The scanner must be listening before deliver is called, or the list stays empty and the
        // bind at position 0 has no beacon.
        new KBeaconScanner((beacon, sensor) -> beacons.add(beacon)).startScanning();
        TestSupport.deliver(MAC, record);
        Context context = RuntimeEnvironment.getApplication();
        LeDeviceRecyclerAdapter adapter = new LeDeviceRecyclerAdapter(new LeDeviceRecyclerAdapter.ListDataSource() {
            @Override
            public KBeacon getBeaconDevice(int position) {
                return beacons.get(position);
            }

            @Override
            public int getCount() {
                return beacons.size();
            }
        }, context);
        // A plain FrameLayout is enough as the parent, since the test calls create and bind itself
        // and no RecyclerView is involved.
        LeDeviceRecyclerAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void rowShowsEveryPacketOfTheBeacon() {
        // The same sensor values as in the list-screen test, here with the flag set to true and
        // with iBeacon and TLM packets as well.
        LeDeviceRecyclerAdapter.ViewHolder row = rowFor(TestSupport.record("KBPro",
                TestSupport.iBeacon(), TestSupport.tlm(), TestSupport.sensor(2345, 5550, true, 87)));

        assertEquals("KBPro", row.deviceName.getText().toString());
        assertEquals("MAC: " + MAC, row.deviceMacAddr.getText().toString());
        assertEquals("RSSI: -60", row.rssiState.getText().toString());
        assertEquals("Battery: 87%", row.deviceBatteryPercent.getText().toString());
        assertEquals("UUID: e2c56db5-dffb-48d2-b060-d0f5a71096e0", row.deviceIBeaconUUID.getText().toString());
        assertEquals("Major: 10, Minor: 20", row.deviceIBeaconMajor.getText().toString());
        assertEquals("Voltage: 3000mV, Temperature: 21.5℃, advCount:1234, elapse:5678", row.deviceEddyTLM.getText().toString());
        assertEquals("Temperature: 23.45℃", row.txtDeviceItem1.getText().toString());
        assertEquals("Humidity: 55.5%", row.txtDeviceItemHum.getText().toString());
        assertEquals("Acceleration: x=1,y=-2,z=1000", row.txtDeviceItem2.getText().toString());
        // Only the prefix is checked, because the rest of the line contains a time.
        assertTrue(row.txtDeviceItem3.getText().toString().startsWith("TH:7 | Time:"));
        assertEquals(View.VISIBLE, row.llEddyTLM.getVisibility());
    }

    @Test
    public void beaconWithoutNameOrPacketsShowsUnknownAndHidesPacketLines() {
        // A record with no name and no packets at all.
        LeDeviceRecyclerAdapter.ViewHolder row = rowFor(TestSupport.record(null));

        assertEquals("Unknown", row.deviceName.getText().toString());
        assertEquals("Battery: 0%", row.deviceBatteryPercent.getText().toString());
        for (View line : new View[]{row.deviceIBeaconUUID, row.lliBeaconMajor, row.llEddyTLM,
                row.llSensorItem1, row.llSensorItemHum, row.llSensorItem2, row.llSensorItem3}) {
            assertEquals(View.GONE, line.getVisibility());
        }
    }
}
