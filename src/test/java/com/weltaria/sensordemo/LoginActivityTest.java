/*
 * Drives the login screen under Robolectric: each test starts with the e-mail field already
 * filled, presses the login button, and then checks the toast, the DriverSession preferences and
 * the next activity requested. A refusal must leave the session untouched and start nothing. A
 * success must store the login flag and e-mail, open the device list and finish the login screen.
 */
package com.weltaria.sensordemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;
    private SharedPreferences session;

    @Before
    public void openLogin() {
        // setup() runs the activity through create, start and resume, so its views and click
        // listeners exist before a test touches them.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        session = activity.getSharedPreferences("DriverSession", Context.MODE_PRIVATE);
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("driver@example.com");
    }

    @Test
    public void emptyPasswordIsRefused() {
        // Only the password is blank here, which shows that one empty field is enough for the
        // refusal.
        activity.findViewById(R.id.btnLogin).performClick();

        assertEquals("Preencha e-mail e senha!", ShadowToast.getTextOfLatestToast());
        assertFalse(session.contains("isLoggedIn"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void filledFieldsStartSessionAndOpenDeviceList() {
        ((EditText) activity.findViewById(R.id.edtSenha)).setText("secret");
        activity.findViewById(R.id.btnLogin).performClick();

        assertTrue(session.getBoolean("isLoggedIn", false));
        assertEquals("driver@example.com", session.getString("email", null));
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Finishing takes the login screen off the back stack once the device list has been
        // opened.
        assertTrue(activity.isFinishing());
    }
}
