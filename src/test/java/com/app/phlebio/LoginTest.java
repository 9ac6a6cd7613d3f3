/*
 * Checks LoginActivity against the local server. submit builds the screen, fills both fields, taps
 * login and returns the activity for the checks. A correct login saves the profile to the
 * preferences, sends the device's OneSignal user id to the server and opens the home screen. A
 * blank field or a refused login shows an alert and keeps the screen open; without a OneSignal
 * user id the screen shows "Try Again" and restarts itself.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.phlebio.activity.LoginActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LoginTest extends AppTestBase {

    /**
     * Each call builds a fresh LoginActivity, so no typed state carries over from an earlier
     * submit.
     */
    private LoginActivity submit(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private static boolean loggedIn() {
        return SharedPreferenceUtility.Companion.getInstance().get("isLoggedIn", false);
    }

    @Test
    public void loginSavesProfileAndOpensHome() throws Exception {
        // The email is padded with spaces, and the login is still expected to succeed.
        LoginActivity login = submit(" tech@example.com ", "secret123");
        // The login request is asynchronous; the screen finishes only after it succeeds.
        waitUntil(() -> login.isFinishing());

        assertEquals(NewMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferenceUtility pref = SharedPreferenceUtility.Companion.getInstance();
        assertTrue(loggedIn());
        assertEquals("7", pref.get("user_id", ""));
        assertEquals("Romero", pref.get("last_name", ""));
        assertEquals("614-555-0107", pref.get("phone", ""));
        // The player id stored by the server must equal the user id OneSignal reports on this
        // device.
        assertEquals(OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId(),
                LabServer.state().getJSONObject("technician").getString("player_id"));
    }

    @Test
    public void emptyFieldsWarn() {
        // A password of one space is treated as empty.
        LoginActivity login = submit("tech@example.com", " ");
        dialogWith("Please enter email and password");
        assertFalse(login.isFinishing());
    }

    @Test
    public void refusedLoginShowsError() {
        LoginActivity login = submit("tech@example.com", "wrong");
        dialogWith("Could not process login request");
        assertFalse(loggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void missingPlayerIdRestartsLogin() throws Exception {
        // The device is not yet subscribed to push notifications.
        ReflectionHelpers.setStaticField(OneSignal.class, "subscriptionState", ReflectionHelpers.callConstructor(
                OSSubscriptionState.class, ClassParameter.from(String.class, null), ClassParameter.from(boolean.class, false)));
        // The credentials are correct, so only the missing user id decides the outcome.
        LoginActivity login = submit("tech@example.com", "secret123");

        assertEquals("Try Again", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Nothing was sent, so the server never received a player id.
        assertFalse(LabServer.state().getJSONObject("technician").has("player_id"));
    }
}
