/*
 * Opens PatientsActivity for one client the way the home list does and checks what it loads. open
 * logs in and passes the client through the "clientID" extra; the spelling differs from the
 * "clientId" that NewOrdersActivity receives. The first test checks the header totals and a
 * patient row. It reads the server's request log to confirm that reject reasons are fetched before
 * the patient list, then checks the extras a row tap hands to NewOrdersActivity. The second test
 * checks that a refusal shows the server's message under the "Patient List" title.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.app.phlebio.activity.NewOrdersActivity;
import com.app.phlebio.activity.PatientsActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A client's patients, opened as the home list's row opens them. */
public class PatientsTest extends AppTestBase {

    private PatientsActivity open(String clientId) {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientsActivity.class)
                .putExtra("clientID", clientId);
        return Robolectric.buildActivity(PatientsActivity.class, intent).setup().get();
    }

    private static String text(PatientsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void reasonsThenPatientsAndARowOpensItsOrders() throws Exception {
        PatientsActivity activity = open("104");
        ListView list = activity.findViewById(R.id.listPatients);
        // The test waits until all three patients are counted and at least one row is laid out, so
        // that getChildAt(0) returns a row.
        waitUntil(() -> list.getCount() == 3 && list.getChildCount() > 0);

        assertEquals("Sunrise Assisted Living", text(activity, R.id.textName));
        // Of client 104's three patients, one is counted as collected.
        assertEquals("3", text(activity, R.id.txtTotal));
        assertEquals("1", text(activity, R.id.txtCollected));
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("Ruth Alvarez", "Arrived", "Room 3C",
                "Complete Blood Count,Lipid Panel", "2 Total Orders")));
        // The request log keeps the order in which requests arrived, so indexes 0 and 1 show which
        // endpoint the screen called first.
        JSONArray requests = LabServer.state().getJSONArray("requests");
        assertEquals("reject_reasons", requests.getJSONObject(0).getString("endpoint"));
        assertEquals("patientslist", requests.getJSONObject(1).getString("endpoint"));

        // performItemClick goes through the list's item-click listener, the same path a real tap
        // on row 0 takes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOrdersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ruth Alvarez", next.getStringExtra("name"));
        // The patient's name replaces the client's as "name". The client id is passed on from this
        // screen's intent, and the status is 3.
        assertEquals("104", next.getStringExtra("clientId"));
        assertEquals("207", next.getStringExtra("patientId"));
        assertEquals(3, next.getIntExtra("status", -1));
    }

    @Test
    public void refusedListShowsTheServersMessage() {
        open("999");
        // The server's own error text for the unknown client is shown unchanged.
        AlertDialog alert = (AlertDialog) dialogWith("Unknown client '999'");
        assertEquals("Patient List", shadowOf(alert).getTitle().toString());
    }
}
