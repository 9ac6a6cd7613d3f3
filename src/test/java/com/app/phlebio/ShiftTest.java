/*
 * Checks the shift flow on the home screen. Without a started shift, the screen shows a start
 * dialog. Starting the shift hides that dialog, shows the end-shift button and asks for fine
 * location. Granting the permission starts NewLocationService and holds a wake lock, and ending
 * the shift with notes stops both and updates the technician record on LabServer. serverPost lets
 * a test change the server state as another session would, to cover a shift that was refused or
 * already started. Static service state is reset before each test.
 */
package com.app.phlebio;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.service.NewLocationService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Starting and ending the shift on the home screen. */
public class ShiftTest extends AppTestBase {
    /**
     * The application object supplies the permission grants and the records of started and stopped
     * services that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private NewMainActivity home;

    @Before
    public void noServiceRunning() {
        // These static fields live outside the activity and would otherwise carry a previous
        // test's service state into this one.
        NewMainActivity.serviceIntent = null;
        NewLocationService.Companion.setRunning(false);
    }

    /** Posts to the server as another session of the technician would. */
    static void serverPost(String endpoint, String form) throws IOException {
        // The form body is posted to the same LabServer base URL the app uses, under api/client/.
        HttpURLConnection c = (HttpURLConnection) new URL(LabServer.start() + "api/client/" + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes());
        }
        // HttpURLConnection sends the request when the response is read, and getInputStream throws
        // IOException on an error status, so a refused post fails the test.
        c.getInputStream().readAllBytes();
    }

    private Dialog startDialog() {
        logIn();
        home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // A freshly built home screen with no started shift shows this start dialog.
        return dialogWith("Your shift has not started yet");
    }

    private View endShift() {
        return home.findViewById(R.id.btnEndShift);
    }

    private ShadowActivity.PermissionsRequest startShift() {
        Dialog start = startDialog();
        start.findViewById(R.id.btnStartShift).performClick();
        waitUntil(() -> endShift().getVisibility() == View.VISIBLE);
        assertFalse(start.isShowing());
        // The location permission is requested only after the shift starts, and the request is
        // returned so the test can answer it.
        return shadowOf(home).getLastRequestedPermission();
    }

    private static JSONObject technician() throws Exception {
        return LabServer.state().getJSONObject("technician");
    }

    @Test
    public void startShiftTracksLocationAndEndShiftStopsIt() throws Exception {
        ShadowActivity.PermissionsRequest asked = startShift();
        // The server now records shift 1, and only fine location is asked for.
        assertEquals(1, technician().getInt("shift"));
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The grant is fed back by hand because Robolectric answers no permission dialog.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(NewLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        endShift().performClick();
        // Ending the shift first asks for confirmation, with a reason field, about marking
        // uncollected orders.
        Dialog confirm = dialogWith("mark all uncollected orders");
        ((EditText) confirm.findViewById(R.id.etReason)).setText("Route done");
        confirm.findViewById(R.id.btnSubmit).performClick();
        TextView address = home.findViewById(R.id.txtAddress);
        // Once the shift has ended, the address line shows "PRIVATE". The server records shift 2
        // with the notes, and the service and wake lock are released.
        waitUntil(() -> address.getText().toString().equals("PRIVATE"));
        assertEquals(View.GONE, endShift().getVisibility());
        assertEquals(2, technician().getInt("shift"));
        assertEquals("Route done", technician().getString("shift_notes"));
        assertEquals(NewLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void grantedPermissionStartsNoServiceBeforeTheShift() {
        // Even with the permission already granted, no service starts while the shift has not
        // begun.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        startDialog();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumingBeforeTheShiftKeepsOneStartDialog() {
        logIn();
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        dialogWith("Your shift has not started yet");
        RecyclerView rows = controller.get().findViewById(R.id.rvSubjects);
        RecyclerView.Adapter<?> loaded = rows.getAdapter();
        // Resuming reloads the list. The test waits for the new adapter so that onResume's work
        // has finished, then counts showing start dialogs, which must be exactly one.
        controller.pause().resume();
        waitUntil(() -> rows.getAdapter() != loaded);
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && texts(d.getWindow().getDecorView()).contains("Start Shift")).count());
    }

    @Test
    public void deniedLocationPermissionStartsNoServiceAndAlerts() {
        ShadowActivity.PermissionsRequest asked = startShift();
        // A denied location request leads to an alert pointing to Settings, and no service starts.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        dialogWith("Please allow Location Permission from Settings");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedStartShowsServerMessageAndKeepsDialog() throws Exception {
        Dialog start = startDialog();
        // The shift is started on the server after the dialog is already showing, so the dialog's
        // start request is refused.
        serverPost("startshift", "tech_id=" + TECH_ID);
        start.findViewById(R.id.btnStartShift).performClick();
        dialogWith("Shift has already started");
        // After the refusal, the start dialog stays open and the end-shift button stays hidden.
        assertTrue(start.isShowing());
        assertEquals(View.GONE, endShift().getVisibility());
    }

    @Test
    public void startedShiftShowsEndShiftWithoutStartDialog() throws Exception {
        // When the shift is already started before login, the home screen shows the end-shift
        // button and never shows the start dialog.
        serverPost("startshift", "tech_id=" + TECH_ID);
        logIn();
        home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        waitUntil(() -> endShift().getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> texts(d.getWindow().getDecorView()).contains("Start Shift")));
    }
}
