/*
 * Checks the collected clients screen against the local server. A logged-in technician sees one
 * row whose texts include the client's name, its status and two counts. Tapping the row starts
 * NewOrdersActivity with client id "104", patientId "0" and status 3, and that screen then loads
 * five orders. Without a login the server refuses the list, and the screen shows an alert and its
 * no-data view.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.CollectedClientsActivity;
import com.app.phlebio.activity.NewOrdersActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The drawer's collected clients; a row opens all of that client's orders. */
public class CollectedClientsTest extends AppTestBase {

    @Test
    public void collectedClientRowOpensItsOrders() {
        logIn();
        CollectedClientsActivity activity = Robolectric.buildActivity(CollectedClientsActivity.class).setup().get();
        RecyclerView clients = activity.findViewById(R.id.recyclerView);
        // Rows arrive asynchronously, so the test waits until exactly one row is bound.
        waitUntil(() -> clients.getChildCount() == 1);
        // containsAll ignores order, so only the presence of the name, the status and the two
        // counts is checked.
        assertTrue(texts(clients.getChildAt(0)).containsAll(Arrays.asList("Sunrise Assisted Living", "Arrived", "5", "3")));

        clients.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOrdersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("104", next.getStringExtra("clientId"));
        // The row passes patientId "0", and the orders screen built from that intent still lists
        // all five orders of the client.
        assertEquals("0", next.getStringExtra("patientId"));
        assertEquals(3, next.getIntExtra("status", -1));
        // Robolectric only records the launch, so the captured intent is replayed to build the
        // orders screen.
        ListView orders = Robolectric.buildActivity(NewOrdersActivity.class, next).setup().get()
                .findViewById(R.id.listOrders);
        waitUntil(() -> orders.getCount() == 5);
    }

    @Test
    public void refusedListShowsNoDataAndAnAlert() {
        // Not logged in: the server knows no technician "".
        CollectedClientsActivity activity = Robolectric.buildActivity(CollectedClientsActivity.class).setup().get();
        dialogWith("Couldn't get clients");
        // On refusal the no-orders text shows and the list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoOrders).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
    }
}
