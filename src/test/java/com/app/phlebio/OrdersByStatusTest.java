/*
 * Tests OrdersActivity, which lists the orders of one status given as an orderType string extra,
 * with rows built by OrderAdapter. open waits until the title shows the status name with its count
 * and the list has laid-out rows, and row returns one of those rows for icon clicks. A status
 * change goes through a row's status icon, a dialog whose spinner position 1 is the next step, and
 * a success alert whose OK button decides where the screen goes next. Stored results are read
 * through OrderDetailTest's helpers.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.app.phlebio.activity.MainActivity;
import com.app.phlebio.activity.OrderDetailActivity;
import com.app.phlebio.activity.OrdersActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The orders of one status (OrdersActivity + OrderAdapter). */
public class OrdersByStatusTest extends AppTestBase {

    static OrdersActivity open(String orderType, String title) {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersActivity.class).putExtra("orderType", orderType);
        OrdersActivity activity = Robolectric.buildActivity(OrdersActivity.class, intent).setup().get();
        // The title carries the order count; for example, type 3 with two orders reads In
        // Route(2). Waiting for children makes sure the rows are laid out before row() reads them.
        waitUntil(() -> ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString().equals(title)
                && ((ListView) activity.findViewById(R.id.listOrders)).getChildCount() > 0);
        return activity;
    }

    static View row(OrdersActivity activity, int position) {
        // getChildAt counts visible child views, not adapter positions, so position must refer to
        // a row currently on screen.
        return ((ListView) activity.findViewById(R.id.listOrders)).getChildAt(position);
    }

    private static Dialog changeStatus(OrdersActivity activity, String code, String notes) {
        // Always acts on row 0 and picks status position 1. The dialog is returned so a test can
        // check that it stayed open.
        row(activity, 0).findViewById(R.id.imgStatus).performClick();
        Dialog dialog = dialogWith("Change the order status for #" + code);
        ((Spinner) dialog.findViewById(R.id.spinnerStatus)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.etNotes)).setText(notes);
        dialog.findViewById(R.id.btnUpdate).performClick();
        return dialog;
    }

    private static void okOnAlert(String message) {
        dialogWith(message);
        // Pressing OK triggers the follow-up action, which is posted, so the looper is idled
        // before the test inspects the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OrderDetailTest.idle();
    }

    @Test
    public void listsOrdersWithCountSearchesAndOpensDetailsDialerAndNavigation() {
        OrdersActivity activity = open("3", "In Route(2)");
        ListView list = activity.findViewById(R.id.listOrders);
        assertTrue(texts(row(activity, 0)).containsAll(java.util.Arrays.asList("#PH-1006", "Dorothy Klein", "Oak Hill Care Center")));
        assertEquals(2, list.getCount());
        // Patient names must not appear in any captured log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Dorothy Klein")));

        SearchView search = activity.findViewById(R.id.imgSearch);
        search.setIconified(false);
        // Submitting the query filters the adapter. After idling, only one order is left, so the
        // count drops from 2 to 1.
        search.setQuery("WALTER", true);
        OrderDetailTest.idle();
        assertEquals(1, list.getCount());
        assertTrue(texts(row(activity, 0)).contains("#PH-1007"));

        // Row 0 is now the remaining order, so the view, phone and map icons all act on that
        // order's id, phone number and address.
        row(activity, 0).findViewById(R.id.imgView).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1007", details.getStringExtra("orderId"));
        row(activity, 0).findViewById(R.id.imgPhone).performClick();
        assertEquals("tel:614-555-0206", shadowOf(activity).getNextStartedActivity().getData().toString());
        row(activity, 0).findViewById(R.id.imgMap).performClick();
        assertEquals("google.navigation:q=88 Oak Hill Rd, Columbus, OH 43205",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // Clearing the query and collapsing the search view restores the full list of two.
        search.setQuery("", false);
        search.setIconified(true);
        OrderDetailTest.idle();
        assertEquals(2, list.getCount());
    }

    @Test
    public void statusChangeIsRecordedAndReturnsToTheDashboard() throws Exception {
        OrdersActivity activity = open("3", "In Route(2)");
        changeStatus(activity, "PH-1006", "Arrived at room 201");
        // From status 3, position 1 moves the order to 4. After OK the screen starts MainActivity
        // and finishes.
        okOnAlert("Order Status Changed Successfully");

        assertEquals("Orderstatuschange", OrderDetailTest.lastRequest().getString("endpoint"));
        assertEquals(4, OrderDetailTest.order("1006").getInt("status"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmedNewOrderIsAccepted() throws Exception {
        OrdersActivity activity = open("0", "New Orders(3)");
        changeStatus(activity, "PH-1001", "Patient awake, order accepted");
        // A new order at status 0 moves to 1 with the same spinner position.
        okOnAlert("Order Status Changed Successfully");

        assertEquals(1, OrderDetailTest.order("1001").getInt("status"));
    }

    @Test
    public void orderPutInRouteNavigatesToTheClient() throws Exception {
        OrdersActivity activity = open("2", "In Progress(1)");
        changeStatus(activity, "PH-1005", "Leaving now");
        // From 2 the order moves to 3. After OK, this step starts navigation to the client's
        // address instead of the dashboard, and the list screen stays open.
        okOnAlert("Order Status Changed Successfully");

        assertEquals(3, OrderDetailTest.order("1005").getInt("status"));
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=322 Riverside Dr, Columbus, OH 43215", navigation.getData().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void statusChangeNeedsNotes() throws Exception {
        OrdersActivity activity = open("3", "In Route(2)");
        Dialog dialog = changeStatus(activity, "PH-1006", "  ");
        // Notes made only of spaces are refused before any request is sent. The newest request is
        // still the list fetch, and the dialog stays open.
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("order_records", OrderDetailTest.lastRequest().getString("endpoint"));
    }

    @Test
    public void refusedStatusChangeShowsAnAlert() throws Exception {
        OrdersActivity activity = open("3", "In Route(2)");
        // The order is rejected through the details screen first. The list still shows it, so the
        // later status change reaches the server and is refused.
        OrderDetailActivity details = OrderDetailTest.open("1006", null);
        details.findViewById(R.id.layoutReject).performClick();
        Dialog reject = dialogWith("Change the order status for #PH-1006");
        ((EditText) reject.findViewById(R.id.etNotes)).setText("Patient moved");
        reject.findViewById(R.id.btnUpdate).performClick();
        waitUntil(details::isFinishing);

        changeStatus(activity, "PH-1006", "Arrived");
        // The refusal appears as an alert, the stored status stays at 3, and the screen does not
        // finish.
        dialogWith("Couldn't change order status");
        assertEquals(3, OrderDetailTest.order("1006").getInt("status"));
        assertFalse(activity.isFinishing());
    }
}
