/*
 * Checks the home screen's header and client list built from the server's seed data, and the
 * failure path when the server does not know the user id. text reads a TextView on the home screen
 * as a string.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.helper.SharedPreferenceUtility;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class HomeTest extends AppTestBase {

    private static String text(NewMainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "h1600dp") // a tall screen, so that every client row is laid out
    public void homeShowsHeaderCountsAndClients() {
        logIn();
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        RecyclerView rows = home.findViewById(R.id.rvSubjects);
        // The adapter is attached only once the client list has arrived, so the test waits for it.
        waitUntil(() -> rows.getAdapter() != null);
        // Rows are laid out on the next frame; without this idle the child count could still be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays out the rows
        // Four rows, matching the "4 Stops" line in the header.
        assertEquals(4, rows.getChildCount());

        assertEquals("Alicia Romero", text(home, R.id.txtName));
        assertEquals("614-555-0107", text(home, R.id.txtPhone));
        // The three totals share one TextView, joined by newlines.
        assertEquals("4 Stops\n9 Patients\n12 Orders", text(home, R.id.txtStops));
        List<String> first = texts(rows.getChildAt(0));
        // The row's texts are the assert message, so a failure shows what the row did hold.
        assertTrue(first.toString(), first.contains("Maple Grove Senior Living") && first.contains("Assigned"));
        List<String> last = texts(rows.getChildAt(3));
        assertTrue(last.toString(), last.contains("Sunrise Assisted Living") && last.contains("Arrived"));
        assertEquals(View.GONE, home.findViewById(R.id.rlNoData).getVisibility());
    }

    @Test
    public void serverFailureShowsNoDataAndAlert() {
        logIn();
        // User id 99 is unknown to the server, so the client request fails.
        SharedPreferenceUtility.Companion.getInstance().save("user_id", "99");
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();

        dialogWith("Couldn't get clients");
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlNoData).getVisibility());
        // On failure the no-data view replaces the list.
        assertEquals(View.GONE, home.findViewById(R.id.rvSubjects).getVisibility());
    }
}
