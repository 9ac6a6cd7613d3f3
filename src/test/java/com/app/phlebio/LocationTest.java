/*
 * Checks the location service together with the home screen. @Before clears the static location
 * state that tests share, runService builds the service from the intent the screen started, and
 * gpsFix pushes fixes through that service's LocationManager. The tests check the address line,
 * the service's current location, what the server tracked, and that fixes sent after the service
 * is destroyed change nothing. @After destroys any running service, so its listener does not reach
 * into the next test.
 */
package com.app.phlebio;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.service.NewLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The location service's fixes, the tracked location and the home screen's address line. */
public class LocationTest extends AppTestBase {
    /**
     * The addresses the app is expected to show for the two fixes used below: BROAD_ST for
     * 39.9640, -82.9880 and HIGH_ST for 39.9625, -83.0007.
     */
    private static final String BROAD_ST = "500 E Broad St, Columbus, OH 43215, USA";
    private static final String HIGH_ST = "10 N High St, Columbus, OH 43215, USA";
    private final Application app = RuntimeEnvironment.getApplication();
    private NewMainActivity home;
    private ServiceController<NewLocationService> service;

    /**
     * Static fields survive between tests; zeroing them leaves no fix and no running service at
     * the start of each test.
     */
    @Before
    public void noFixYet() {
        NewLocationService.Companion.setMCurrentLocation(null);
        NewLocationService.Companion.setRunning(false);
        NewMainActivity.serviceIntent = null;
        NewMainActivity.lastLat = 0;
        NewMainActivity.lastLong = 0;
    }

    @After
    public void stopService() {
        // Null when no service was built, or when a test has already destroyed it itself.
        if (service != null) {
            service.destroy();
        }
    }

    private void openHome() {
        logIn();
        home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
    }

    private String address() {
        return ((TextView) home.findViewById(R.id.txtAddress)).getText().toString();
    }

    /** Runs the service the screen asked for, as the system would. */
    private void runService(Intent started) {
        // create then startCommand(flags 0, start id 1) replays the onCreate and onStartCommand
        // calls the system would make.
        service = Robolectric.buildService(NewLocationService.class, started).create().startCommand(0, 1);
    }

    private void gpsFix(double latitude, double longitude, long secondsLater) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Wall time and elapsed realtime move forward together by secondsLater, so each later fix
        // is newer on both clocks; for 60 seconds that is 60000 ms and 60000000000 ns.
        fix.setTime(System.currentTimeMillis() + secondsLater * 1000);
        fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + secondsLater * 1000) * 1000000);
        // The simulated fix reaches the listeners registered on the service's own LocationManager.
        shadowOf(service.get().getLocationManager()).simulateLocation(fix);
    }

    @Test
    public void fixAfterShiftStartFillsAddressAndIsTracked() throws Exception {
        openHome();
        // Starting the shift from the dialog makes the screen show the end-shift button and ask
        // for location permission.
        dialogWith("Your shift has not started yet").findViewById(R.id.btnStartShift).performClick();
        waitUntil(() -> home.findViewById(R.id.btnEndShift).getVisibility() == View.VISIBLE);
        // Robolectric does not answer the permission request, so the test grants it and calls the
        // result callback with the same request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The service is built from the intent the screen started after the grant.
        runService(shadowOf(app).getNextStartedService());
        // The service must run in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        gpsFix(39.9640, -82.9880, 0);
        waitUntil(() -> address().equals(BROAD_ST));
        assertEquals(39.9640, NewLocationService.Companion.getMCurrentLocation().getLatitude(), 1e-9);
        // Each fix the service reports adds one entry to the server's "locations" list, so the
        // first fix gives 1.
        waitUntil(() -> LabServer.state().optJSONArray("locations").length() == 1);
        JSONObject technician = LabServer.state().getJSONObject("technician");
        assertEquals(39.9640, technician.getDouble("latitude"), 1e-9);
        assertEquals(-82.9880, technician.getDouble("longitude"), 1e-9);
        JSONArray requests = LabServer.state().getJSONArray("requests");
        // The latest request the server received must be the track_location call for this
        // technician.
        JSONObject last = requests.getJSONObject(requests.length() - 1);
        assertEquals("track_location", last.getString("endpoint"));
        assertEquals(TECH_ID, last.getJSONObject("fields").getString("tech_id"));

        // After destroy, a fix sent 60 seconds later must leave the current location at the first
        // fix and the running flag false.
        service.destroy();
        gpsFix(39.9625, -83.0007, 60);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NewLocationService.Companion.isRunning());
        assertEquals(39.9640, NewLocationService.Companion.getMCurrentLocation().getLatitude(), 1e-9);
        // Cleared so @After does not destroy the service a second time.
        service = null;
    }

    @Test
    public void locationIconWithoutFixAlerts() {
        openHome();
        home.findViewById(R.id.imgLocations).performClick();
        dialogWith("Location is not updating, please determine GPS is on and restart app");
    }

    @Test
    public void locationIconShowsAddressOfLatestFix() throws Exception {
        // With the shift started and the permission granted beforehand, the home screen starts the
        // service without any dialog.
        ShiftTest.serverPost("startshift", "tech_id=" + TECH_ID);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        openHome();
        // getNextStartedService removes the intent, so the lambda stores it in the array for
        // runService to use.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        runService(started[0]);
        gpsFix(39.9640, -82.9880, 0);
        waitUntil(() -> address().equals(BROAD_ST));

        // A newer fix updates the service's location but not the address line, which stays
        // BROAD_ST until the icon is tapped.
        gpsFix(39.9625, -83.0007, 60);
        waitUntil(() -> NewLocationService.Companion.getMCurrentLocation().getLatitude() == 39.9625);
        assertEquals(BROAD_ST, address());
        home.findViewById(R.id.imgLocations).performClick();
        waitUntil(() -> address().equals(HIGH_ST));
        // The tap also stores the fix's latitude in lastLat.
        assertEquals(39.9625, NewMainActivity.lastLat, 1e-9);

        // A third fix back at the first point, 120 seconds in, checks that the icon again follows
        // the latest fix.
        gpsFix(39.9640, -82.9880, 120);
        waitUntil(() -> NewLocationService.Companion.getMCurrentLocation().getLatitude() == 39.9640);
        home.findViewById(R.id.imgLocations).performClick();
        waitUntil(() -> address().equals(BROAD_ST));
    }
}
