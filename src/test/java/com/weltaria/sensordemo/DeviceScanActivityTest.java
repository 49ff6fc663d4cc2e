/*
 * Drives DeviceScanActivity under Robolectric together with a real ScannerService built from the
 * Intent that the screen started, feeding advertisements through TestSupport.deliver and cloud
 * posts to a local HTTP receiver. Each test begins with permissions granted and the list created.
 * The teardown destroys both and resets the database, so stored readings do not carry over between
 * tests. Background work is awaited by queueing an empty task on the service's single database
 * thread, and main-thread work by idling the main Looper, in that order.
 */
package com.weltaria.sensordemo;

import static com.weltaria.sensordemo.TestSupport.MAC;
import static com.weltaria.sensordemo.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {
    private ActivityController<DeviceScanActivity> screen;
    private ServiceController<ScannerService> service;
    private RecyclerView list;

    @Before
    public void openListWithPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before setup, so onCreate starts the scanner directly at
        // any API level.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        list = screen.get().findViewById(R.id.recyclerview);
        // The activity only asks for the service; the test builds the service itself from that
        // Intent and runs onCreate and onStartCommand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScannerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ScannerService.class, started).create().startCommand(0, 1);
    }

    @After
    public void close() throws Exception {
        // The screen goes first, so its onPause clears onBeaconsChanged before the service is
        // destroyed.
        screen.pause().stop().destroy();
        service.destroy();
        TestSupport.resetDatabase();
    }

    private void drainService() throws Exception {
        // The empty task finishes only after every insert or sync queued before it, because
        // dbExecutor has a single thread.
        service.get().dbExecutor.submit(() -> null).get();
    }

    private String text(int row, int id) {
        // Rows exist only once the list has been laid out, so callers idle the main looper first.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private String historyShownOnClick(int row) throws Exception {
        // The wait ends only when the click has opened a new dialog; that dialog appears only
        // after the history query off the main thread and the post back to it.
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(row).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listShowsFoundBeaconAndThenItsSendTime() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = TestSupport.receiver(200, bodies);
        try {
            // The service reads server_url at each sync, so saving it after the service has
            // started is enough.
            screen.get().getSharedPreferences("BeaconGatewayPrefs", Context.MODE_PRIVATE).edit()
                    .putString("server_url", TestSupport.url(server)).commit();
            TestSupport.deliver(MAC, record("KBPro", TestSupport.sensor(2345, 5550, false, 87)));
            // Runs the posted redraw, so the new row is bound.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getChildCount());
            assertEquals("KBPro", text(0, R.id.beacon_name));
            assertEquals("MAC: " + MAC, text(0, R.id.beacon_mac_address));
            assertEquals("Waiting...", text(0, R.id.tv_last_sync_time));

            // Advancing the main clock by SYNC_INTERVAL fires syncTask, which only queues the
            // sync. The drain then waits for the POST, and the next idle runs the redraw that the
            // sync posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            drainService();
            shadowOf(Looper.getMainLooper()).idle();
            // One POST carries every unsynced reading.
            assertEquals(1, bodies.size());
            assertTrue(text(0, R.id.tv_last_sync_time).startsWith("Sent: "));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clickOnRowShowsStoredHistoryOrNoData() throws Exception {
        // The first beacon sends a sensor packet, so one reading is stored; the second sends only
        // an iBeacon packet, so it gets a row but no reading.
        TestSupport.deliver(MAC, record("KBPro", TestSupport.sensor(2345, 5550, false, 87)));
        TestSupport.deliver("AA:BB:CC:DD:EE:02", record("Quiet", TestSupport.iBeacon()));
        drainService();
        shadowOf(Looper.getMainLooper()).idle();

        String history = historyShownOnClick(0);
        assertTrue(history, history.contains("23.45℃") && history.contains("55.5%"));
        // The second beacon has no stored readings, so its dialog shows the no_data string.
        assertEquals("No data", historyShownOnClick(1));
    }

    @Test
    public void withoutPermissionsAsksFirstAndStartsScanningOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying this one permission is enough for hasPermissions to fail.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // No service may start before the request is answered.
        assertNull(shadowOf(app).getNextStartedService());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_SCAN));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The permission is granted first and the callback is called directly; the activity
        // rechecks the real grant state, so the results array passed here does not decide the
        // outcome.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ScannerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsMenuOpensSettings() {
        shadowOf(screen.get()).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
