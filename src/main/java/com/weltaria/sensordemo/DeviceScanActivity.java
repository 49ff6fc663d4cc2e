/*
 * Lists the beacons that ScannerService has found, starts that service once the scan and location
 * permissions are granted, and opens a dialog of a beacon's stored readings when its row is
 * tapped. The list holds no data of its own: its data source reads ScannerService.instance at each
 * bind. While the screen is resumed, the service's static onBeaconsChanged hook points at the
 * adapter's notifyDataSetChanged, so every change the service reports redraws the rows.
 * Permissions are checked in onCreate and again after the request is answered, and the service is
 * started only when all of them are granted.
 */
package com.weltaria.sensordemo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltaria.kbeaconlib2.KBeacon;
import com.weltaria.sensordemo.database.AppDatabase;
import com.weltaria.sensordemo.database.BeaconReading;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceScanActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult, so only the answer to this screen's own request can
     * start the scanner.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    private LeDeviceRecyclerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The list reads the service's beacons on each bind and keeps no copy of them.
        LeDeviceRecyclerAdapter.ListDataSource beacons = new LeDeviceRecyclerAdapter.ListDataSource() {
            @Override
            public KBeacon getBeaconDevice(int position) {
                // Both methods read the service's live list at call time, so the count and the
                // items always come from the same list that the service appends to.
                return ScannerService.instance == null ? null : ScannerService.instance.getBeacons().get(position);
            }

            @Override
            public int getCount() {
                // Zero rows while no service is running, so the list stays empty until the service
                // started by startScanner sets instance.
                return ScannerService.instance == null ? 0 : ScannerService.instance.getBeacons().size();
            }
        };
        mAdapter = new LeDeviceRecyclerAdapter(beacons, this);
        // Set before the list creates its rows, which capture the listener.
        mAdapter.setOnItemClickListener(position -> showHistory(beacons.getBeaconDevice(position).getMac()));

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        // On a first launch without grants this only asks; startScanner then runs from
        // onRequestPermissionsResult.
        if (hasPermissions()) {
            startScanner();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions(), REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the resumed screen is hooked in. The immediate refresh picks up beacons found while
        // the screen was paused, when no hook was set.
        ScannerService.onBeaconsChanged = mAdapter::notifyDataSetChanged;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Cleared before pausing, so the service stops calling into this screen's adapter while
        // the screen is not shown.
        ScannerService.onBeaconsChanged = null;
        super.onPause();
    }

    /**
     * BLUETOOTH_SCAN is a runtime permission only from API S on, so below S only fine location is
     * asked for.
     */
    private static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * One missing permission is enough to return false.
     */
    private boolean hasPermissions() {
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The real grant state is checked, not grantResults, so a partial grant does not start the
        // scanner; after a refusal nothing asks again until the next onCreate.
        if (requestCode == REQUEST_PERMISSIONS && hasPermissions()) {
            startScanner();
        }
    }

    private void startScanner() {
        // A started service, not a bound one: ScannerService.onBind returns null.
        startService(new Intent(this, ScannerService.class));
    }

    // Lê o histórico fora da thread principal e mostra num diálogo simples
    private void showHistory(String mac) {
        AppDatabase db = AppDatabase.getInstance(this);
        db.getQueryExecutor().execute(() -> {
            // Each reading becomes one line: day/month hour:minute:second, then the temperature
            // with ℃ and the humidity with %.
            List<BeaconReading> history = db.beaconReadingDao().getHistoryForDevice(mac);
            // SimpleDateFormat keeps state while it formats, so a new one is made for each call
            // here, off the main thread.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());
            StringBuilder text = new StringBuilder();
            for (BeaconReading reading : history) {
                text.append(sdf.format(new Date(reading.timestamp)))
                        .append("  ").append(reading.temperature).append("℃")
                        .append("  ").append(reading.humidity).append("%\n");
            }
            // The dialog is built back on the main thread. An empty history shows the no_data
            // string instead of an empty message.
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(mac)
                    .setMessage(history.isEmpty() ? getString(R.string.no_data) : text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
