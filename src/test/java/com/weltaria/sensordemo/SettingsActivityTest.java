/*
 * Checks the settings screen that edits the BeaconGatewayPrefs values: the temperature limits, the
 * alarm sound and the theme. Tests type into the fields and press save, then read the stored
 * preferences. A valid save writes all four keys and closes the screen; invalid input shows a
 * toast and writes nothing.
 */
package com.weltaria.sensordemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private EditText minTemp;
    private EditText maxTemp;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        minTemp = activity.findViewById(R.id.etMinTemp);
        maxTemp = activity.findViewById(R.id.etMaxTemp);
        prefs = activity.getSharedPreferences("BeaconGatewayPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The default night mode is static and process-wide, so choosing the dark theme would carry
     * into later tests without this reset.
     */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void freshStartShowsDefaults() {
        // With no saved preferences, the fields show the defaults -50 and 50 as float text, with
        // sound on and the light theme selected.
        assertEquals("-50.0", minTemp.getText().toString());
        assertEquals("50.0", maxTemp.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbEnableSound)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbThemeLight)).isChecked());
    }

    @Test
    public void validValuesAreSavedAndScreenCloses() {
        minTemp.setText("2");
        maxTemp.setText("8.5");
        ((CheckBox) activity.findViewById(R.id.cbEnableSound)).setChecked(false);
        ((RadioButton) activity.findViewById(R.id.rbThemeDark)).setChecked(true);
        activity.findViewById(R.id.btnSaveSettings).performClick();

        assertEquals(2f, prefs.getFloat("min_temp", 0), 0);
        assertEquals(8.5f, prefs.getFloat("max_temp", 0), 0);
        assertFalse(prefs.getBoolean("enable_sound", true));
        // The dark choice is stored as AppCompatDelegate's own MODE_NIGHT_YES value.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("theme_mode", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badValuesAreRefusedAndNothingSaved() {
        // Equal limits are refused, so the minimum must be strictly below the maximum.
        minTemp.setText("10");
        maxTemp.setText("10");
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("A mínima deve ser menor que a máxima!", ShadowToast.getTextOfLatestToast());

        // An empty field cannot be parsed and gives the other message.
        maxTemp.setText("");
        activity.findViewById(R.id.btnSaveSettings).performClick();
        assertEquals("Digite valores válidos!", ShadowToast.getTextOfLatestToast());

        // Neither refused save wrote any part of the values, and the screen stays open.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(activity.isFinishing());
    }
}
