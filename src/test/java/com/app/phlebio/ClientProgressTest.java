/*
 * Drives a client row on the home screen through its route steps and checks both the server and
 * the next screen. openHome fills the shared home and rows fields, so every test calls it before
 * row, advance or nextScreen. advance taps the row's action icon, types a reason into the status
 * dialog and submits it. ok confirms the result alert and then lets the main looper run the work
 * that follows. The test then reads the client's status from LabServer.state(), and looks at the
 * screen the home screen started, with permission prompts skipped.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.PatientsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Moving a client along the route from its row on the home screen. */
@Config(qualifiers = "h1200dp")
public class ClientProgressTest extends AppTestBase {
    /**
     * Null until openHome runs; nextScreen reads the activities this screen started, so it needs
     * openHome first.
     */
    private NewMainActivity home;
    private RecyclerView rows;

    private void openHome() {
        home = homeWithRows();
        rows = home.findViewById(R.id.rvSubjects);
    }

    /**
     * The row is looked up again on each call, so it reflects the list after a reload; the Arrived
     * test polls it and allows it to be null.
     */
    private View row(String client) {
        return rowWith(rows, client);
    }

    /** Taps the row's action icon and submits its dialog with a note. */
    private void advance(String client, String dialogText) {
        // The dialogText passed in, such as "change status to En Route", selects the dialog this
        // tap must open, which ties the test to the step the row currently offers.
        row(client).findViewById(R.id.imgSwipeAccept).performClick();
        Dialog dialog = dialogWith(dialogText);
        ((EditText) dialog.findViewById(R.id.etReason)).setText("Leaving now");
        // The note "Leaving now" is typed into etReason before the submit, so the dialog's reason
        // field is never empty.
        dialog.findViewById(R.id.btnSubmit).performClick();
    }

    private static void ok(String message) {
        ((AlertDialog) dialogWith(message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert posts the follow-up work (starting navigation or reloading the
        // list); idling the looper runs it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the home screen opened, past the system's permission prompts. */
    private Intent nextScreen() {
        // getNextStartedActivity removes each intent it returns, so this drains the recorded
        // launches in order.
        Intent next = shadowOf(home).getNextStartedActivity();
        // Robolectric records a permission request as a started activity with this action;
        // skipping those leaves the first real launch, or null when nothing else started.
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        return next;
    }

    private static JSONObject client(int index) throws Exception {
        // Index into the server's "clients" array; in these tests index 1 is Riverside Family
        // Clinic and index 2 is Oak Hill Care Center.
        return LabServer.state().getJSONArray("clients").getJSONObject(index);
    }

    @Test
    public void enRouteIsRecordedThenNavigationOpens() throws Exception {
        openHome();
        advance("Riverside Family Clinic", "change status to En Route");
        ok("Riverside Family Clinic: En Route");
        // The test expects the server to hold status 2 once En Route is chosen.
        assertEquals(2, client(1).getInt("status"));
        Intent navigation = nextScreen();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The address is URL-encoded inside the query: spaces become %20 and the comma becomes
        // %2C.
        assertEquals("google.navigation:q=322%20Riverside%20Dr%2C%20Columbus%2C%20OH%2043215", navigation.getData().toString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void arrivedIsRecordedThenListReloads() throws Exception {
        openHome();
        advance("Oak Hill Care Center", "change status to Arrived");
        ok("Oak Hill Care Center: Arrived");
        assertEquals(3, client(2).getInt("status"));
        // Each poll fetches the row again, because the reload replaces the row views.
        waitUntil(() -> row("Oak Hill Care Center") != null && texts(row("Oak Hill Care Center")).contains("Arrived"));
    }

    @Test
    public void refusedChangeShowsServerMessageAndNoNavigation() throws Exception {
        openHome();
        // Sending the same change to the server first leaves client 102 already at status 2, so
        // the app's own request is refused with the server's message.
        ShiftTest.serverPost("dashboardclientorderstatus", "tech_id=" + TECH_ID + "&client_id=102&status=2");
        advance("Riverside Family Clinic", "change status to En Route");
        ok("Riverside Family Clinic is En Route, it can't change to En Route");
        // The refusal must not start navigation, so nothing is left after the permission prompts.
        assertNull(nextScreen());
    }

    @Test
    public void phoneDialsRowOpensPatientsAndNewClientHasNoStep() {
        openHome();
        View row = row("Maple Grove Senior Living");
        row.findViewById(R.id.imgPhone).performClick();
        Intent dial = nextScreen();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent only fills in the number; no call is placed.
        assertEquals("tel:614-555-0101", dial.getData().toString());

        row.findViewById(R.id.layout).performClick();
        Intent patients = nextScreen();
        assertEquals(PatientsActivity.class.getName(), patients.getComponent().getClassName());
        // The client id travels as the string "101" under the key "clientID".
        assertEquals("101", patients.getStringExtra("clientID"));

        // A client at its first step opens no status dialog, so none of the shown dialogs may
        // mention "change status".
        row.findViewById(R.id.imgSwipeAccept).performClick();
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> texts(d.getWindow().getDecorView()).toString().contains("change status")));
    }
}
