/*
 * Drives the patient-orders screen for one patient of client 101. open logs in and builds
 * NewOrdersActivity with the extras it reads, and waitForRows holds each test until the list has
 * both its count and laid-out children. The tests cover the search view hiding the title,
 * filtering and restoring, a row tap starting OrderDetailActivity, a row print control producing a
 * ZPL label through PrintTest.label, and a refused list ending in an alert.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.app.phlebio.activity.NewOrdersActivity;
import com.app.phlebio.activity.OrderDetailActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A client's or patient's orders (NewOrdersActivity + NewOrderAdapter). */
public class PatientOrdersTest extends AppTestBase {

    /**
     * logIn runs before the build because setup() carries the activity through create, start and
     * resume at once, so its first request goes out immediately. Client and status are fixed;
     * patientId alone selects the list, and "0" gives the three rows the tests expect.
     */
    private NewOrdersActivity open(String patientId) {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrdersActivity.class)
                .putExtra("name", "Maple Grove Senior Living").putExtra("clientId", "101")
                .putExtra("patientId", patientId).putExtra("status", 0);
        return Robolectric.buildActivity(NewOrdersActivity.class, intent).setup().get();
    }

    /**
     * Both checks are needed: the adapter count can already be right while the ListView has laid
     * out no rows yet, and getChildAt would then return null.
     */
    private static void waitForRows(ListView list, int rows) {
        waitUntil(() -> list.getCount() == rows && list.getChildCount() > 0);
    }

    @Test
    public void searchByPatientCloseRestoresAndARowOpensDetails() {
        NewOrdersActivity activity = open("0");
        ListView list = activity.findViewById(R.id.listOrders);
        // Child 1 is the second visible row, order PH-1002; its texts include the room and draw
        // time the row shows.
        waitForRows(list, 3);
        assertTrue(texts(list.getChildAt(1)).containsAll(Arrays.asList("#PH-1002", "Eleanor Vance", "HBA1C",
                "Room 12A", "Draw time 08:00")));

        SearchView search = activity.findViewById(R.id.imgSearch);
        // Tapping the search icon expands the SearchView, and the screen then hides its title.
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.txtTitle).getVisibility());
        // Submitting the lowercase "harold" still matches "Harold Brooks", so the filter ignores
        // case.
        search.setQuery("harold", true);
        waitForRows(list, 1);
        assertTrue(texts(list.getChildAt(0)).contains("Harold Brooks"));
        search.setQuery("nobody", true);
        // With no match, the list is hidden and the empty-state text is shown in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoOrders).getVisibility());

        View close = search.findViewById(androidx.appcompat.R.id.search_close_btn);
        close.performClick(); // clears the text
        close.performClick(); // closes the search
        // Closing the search brings back both the list and the title, and the list refills to all
        // three rows.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtTitle).getVisibility());
        waitForRows(list, 3);

        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        // The first row is order 1001, and the status passed on is the 0 that open put in the
        // intent.
        assertEquals("1001", next.getStringExtra("orderId"));
        assertEquals(0, next.getIntExtra("status", -1));
    }

    @Test
    public void rowPrintOpensPrintingWithItsLabelAndHidesUnusableControls() throws Exception {
        // Storage is granted before the screen opens; otherwise the print control asks for the
        // permission instead of downloading the label.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewOrdersActivity activity = open("0");
        ListView list = activity.findViewById(R.id.listOrders);
        waitForRows(list, 3);
        View row = list.getChildAt(1);
        // On a patient's order rows, the phone, map and status controls are hidden.
        for (int control : new int[] {R.id.imgPhone, R.id.imgMap, R.id.imgStatus}) {
            assertEquals(View.GONE, row.findViewById(control).getVisibility());
        }
        String label = PrintTest.label(activity, row.findViewById(R.id.imgPrint));
        assertTrue(label, label.contains("^FDPH-1002^FS"));
    }

    @Test
    public void refusedListShowsAnAlert() {
        open("203"); // a patient of another client
        // The server's refusal reaches the user as an alert with this text.
        dialogWith("Sorry, You don't have any records Now");
    }
}
