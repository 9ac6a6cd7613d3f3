/*
 * Checks that SplashActivity holds back the next screen while the network or GPS is off, and
 * closes when the user comes back from settings with it still off. Each test sets the condition on
 * a Robolectric shadow before the activity is built, runs the looper through startAfterDelay,
 * clicks the dialog's positive button, and hands the settings intent the splash started back as
 * RESULT_CANCELED through receiveResult.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.app.phlebio.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartErrorsTest extends AppTestBase {

    /**
     * idleFor runs main-looper work due within 3 seconds of fake time, so anything the splash
     * posts with a longer delay has not run when the tests look.
     */
    private SplashActivity startAfterDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return splash;
    }

    @Test
    public void noNetworkShowsNetworkDialog() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        SplashActivity splash = startAfterDelay();

        assertTrue(texts(dialogWith("Network").getWindow().getDecorView()).contains("No internet connection found. Please enable it from settings."));
        // Nothing started and not finishing: the splash is waiting on the dialog.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        ((androidx.appcompat.app.AlertDialog) dialogWith("Network")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // This acts as if the user left settings without changes; the network is still null, so
        // the splash shows the toast and finishes instead of starting a screen.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("No internet connection found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gpsOffAlertOpensSettingsAndClosesIfStillOff() {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SplashActivity splash = startAfterDelay();

        // This alert is cast to the platform AlertDialog, while the network dialog is cast to the
        // androidx class; a cast that does not match the dialog's class throws ClassCastException.
        AlertDialog alert = (AlertDialog) dialogWith("GPS or Location is not enabled. Please enable from setting");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Could not fetch location", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
