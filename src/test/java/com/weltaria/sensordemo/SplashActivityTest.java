/*
 * Checks the splash screen's handoff. After its delay it opens the login screen, or the device
 * list when the DriverSession flag isLoggedIn is set. It also applies the theme stored in
 * BeaconGatewayPrefs when created.
 */
package com.weltaria.sensordemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private String screenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started at 2,900 ms but the next screen has by 3,000 ms, so the delay is
        // over 2.9 s and at most 3 s. peek leaves the intent in place for the get below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutSessionOpensLogin() {
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void loggedInOpensDeviceList() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DriverSession", Context.MODE_PRIVATE)
                .edit().putBoolean("isLoggedIn", true).commit();
        assertEquals(DeviceScanActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void savedDarkThemeIsApplied() {
        RuntimeEnvironment.getApplication().getSharedPreferences("BeaconGatewayPrefs", Context.MODE_PRIVATE)
                .edit().putInt("theme_mode", AppCompatDelegate.MODE_NIGHT_YES).commit();
        // create() alone is enough, so the stored theme is applied before the activity starts or
        // resumes.
        Robolectric.buildActivity(SplashActivity.class).create();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
