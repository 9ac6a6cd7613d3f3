/*
 * Drives OrderDetailActivity and OrderDetailActivityBk through Robolectric against the state held
 * by LabServer. Each test logs in, opens the screen for one order, waits for its details to load,
 * then clicks the collect, reject or status views and fills in the dialog that appears. Results
 * are checked twice: on screen, through toasts, dialogs and whether the activity finishes, and in
 * the server state, through the last recorded request's endpoint and the order's stored fields.
 * The static helpers open, order, lastRequest and idle are also called from OrdersByStatusTest, so
 * changing their signatures affects that class too.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.phlebio.activity.OrderDetailActivity;
import com.app.phlebio.activity.OrderDetailActivityBk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The order details screen, its collect and reject dialogs. */
public class OrderDetailTest extends AppTestBase {

    /**
     * Builds the activity with an orderId extra. The status extra is added only when status is
     * non-null, so passing null opens the screen with no status at all. The wait for txtCCInfo to
     * contain Dr. marks the order's details as loaded, so callers can click straight away.
     */
    static OrderDetailActivity open(String orderId, Integer status) {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderId", orderId);
        if (status != null) {
            intent.putExtra("status", status);
        }
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) activity.findViewById(R.id.txtCCInfo)).getText().toString().contains("Dr."));
        return activity;
    }

    /**
     * Scans LabServer's orders array, comparing ids as strings. An unknown id fails the test with
     * an AssertionError that carries the id, instead of returning null.
     */
    static JSONObject order(String id) throws Exception {
        JSONArray orders = LabServer.state().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("id").equals(id)) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Returns the newest recorded request. If the array is empty, the index is -1 and
     * getJSONObject throws, so call this only after the screen has made at least one request.
     */
    static JSONObject lastRequest() throws Exception {
        JSONArray requests = LabServer.state().getJSONArray("requests");
        return requests.getJSONObject(requests.length() - 1);
    }

    /**
     * Answers whichever picker was shown last. A date picker gets a fixed date; anything else is
     * cast to TimePickerDialog and set to 09:05. DatePickerDialog months count from zero, so the
     * month index 2 passed here is stored as month 03 in drawdate.
     */
    private static void pick() {
        Dialog picker = ShadowDialog.getLatestDialog();
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(2024, 2, 7);
        } else {
            ((TimePickerDialog) picker).updateTime(9, 5);
        }
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's result is posted through the main looper. Idling here lets the
        // chosen value reach the dialog's field before the next click.
        idle();
    }

    /**
     * Runs every task queued on the paused main looper. Use it after actions whose effects are
     * posted rather than applied at once.
     */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsOrderTestsPatientInformationAndNotesAndDials() {
        // Status 5 is the collected state: the collect test below expects an order to reach 5 once
        // its draw is recorded.
        OrderDetailActivity activity = open("1009", 5);
        List<String> shown = texts(activity.getWindow().getDecorView());
        for (String text : new String[] {"#PH-1009", "Ruth Alvarez", "Hemoglobin A1c", "Date of Birth: 1950-04-17",
                "Primary Insurance: Medicare Part B", "Facility: Sunrise Assisted Living", "Services: Venipuncture",
                "Test Tube: Lavender", "Collected", "Drawn without issues"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Although the details are loaded and displayed, no captured log message may contain the
        // identifier value checked here.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("XXX-XX-2387")));
        activity.findViewById(R.id.txtPhone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:614-555-0207", dial.getData().toString());
    }

    @Test
    public void collectIsRecordedAndClosesTheScreen() throws Exception {
        OrderDetailActivity activity = open("1006", 3);
        activity.findViewById(R.id.layoutCollect).performClick();
        Dialog dialog = dialogWith("Change the order status for #PH-1006");
        ((Spinner) dialog.findViewById(R.id.spinnerLocality)).setSelection(1);
        // Date first, then time. Each click opens a picker that pick() answers, and the stored
        // drawdate joins the two values.
        dialog.findViewById(R.id.etDrawDate).performClick();
        pick();
        dialog.findViewById(R.id.etDrawTime).performClick();
        pick();
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("Drawn, two tubes");
        dialog.findViewById(R.id.btnUpdate).performClick();
        // A successful collect finishes the activity, so the test waits on isFinishing rather than
        // on a dialog.
        waitUntil(activity::isFinishing);

        JSONObject request = lastRequest();
        assertEquals("collectedstatus", request.getString("endpoint"));
        assertEquals("Drawn, two tubes", request.getJSONObject("fields").getString("statusnotes"));
        JSONObject order = order("1006");
        // Collecting moves the order from 3 to 5. Locality spinner position 1 is stored as the
        // value asserted next; an untouched spinner only gives the Select draw locality first
        // toast.
        assertEquals(5, order.getInt("status"));
        assertEquals("Left Arm", order.getJSONObject("draw").getString("draw_locality"));
        assertEquals("2024-03-07 09:05", order.getJSONObject("draw").getString("drawdate"));
    }

    @Test
    public void rejectIsRecordedAndClosesTheScreen() throws Exception {
        // Opened without a status extra, the screen hides the collect action but still offers
        // reject.
        OrderDetailActivity activity = open("1008", null);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.layoutCollect).getVisibility());
        activity.findViewById(R.id.layoutReject).performClick();
        Dialog dialog = dialogWith("Change the order status for #PH-1008");
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("Patient in hospital");
        dialog.findViewById(R.id.btnUpdate).performClick();
        waitUntil(activity::isFinishing);

        assertEquals("orderrejected", lastRequest().getString("endpoint"));
        assertTrue(order("1008").getBoolean("rejected"));
    }

    @Test
    public void collectDialogSaysWhatIsMissing() throws Exception {
        // Each update press shows one toast for the first missing input, in this order: locality;
        // the Other text once position 5 is chosen; date and time; then notes. Notes made only of
        // spaces count as empty.
        OrderDetailActivity activity = open("1006", 3);
        activity.findViewById(R.id.layoutCollect).performClick();
        Dialog dialog = dialogWith("Collect Specimens");
        Spinner locality = dialog.findViewById(R.id.spinnerLocality);
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Select draw locality first", ShadowToast.getTextOfLatestToast());
        locality.setSelection(5);
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Please fill other field", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.etOther)).setText("Port");
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Please select date and time", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.etDrawDate).performClick();
        pick();
        dialog.findViewById(R.id.etDrawTime).performClick();
        pick();
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("   ");
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Write any notes first", ShadowToast.getTextOfLatestToast());

        // Cancelling and reopening gives a fresh dialog that does not keep the date and time
        // chosen before. The second attempt therefore stops at date and time even though locality
        // and notes are filled.
        dialog.findViewById(R.id.btnCancel).performClick();
        activity.findViewById(R.id.layoutCollect).performClick();
        Dialog again = dialogWith("Collect Specimens");
        ((Spinner) again.findViewById(R.id.spinnerLocality)).setSelection(1);
        ((EditText) again.findViewById(R.id.etNotes)).setText("Drawn");
        again.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Please select date and time", ShadowToast.getTextOfLatestToast());
        // No status request was sent, so the newest request is still the details fetch, and the
        // screen stays open.
        assertEquals("order_records_details", lastRequest().getString("endpoint"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void olderDetailsScreenChangesTheStatusToTheOfferedStep() throws Exception {
        // This screen takes orderType as a string extra and changes status through btnStatus and a
        // status spinner, not through separate collect and reject actions.
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivityBk.class)
                .putExtra("orderId", "1006").putExtra("orderType", "3");
        OrderDetailActivityBk activity = Robolectric.buildActivity(OrderDetailActivityBk.class, intent).setup().get();
        waitUntil(() -> ((TextView) activity.findViewById(R.id.txtCCInfo)).getText().toString().contains("Dr."));
        activity.findViewById(R.id.btnStatus).performClick();
        Dialog dialog = dialogWith("Change the order status for #PH-1006");
        ((Spinner) dialog.findViewById(R.id.spinnerStatus)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("On location");
        // Spinner position 1 moves the order from 3 to 4. Success is reported in a dialog, not by
        // closing the screen.
        dialog.findViewById(R.id.btnUpdate).performClick();
        dialogWith("Order Status Changed Successfully");
        assertEquals(4, order("1006").getInt("status"));
    }

    @Test
    public void refusedChangeShowsTheServerMessageAndKeepsTheScreen() {
        // The server refuses this reject. Its message is shown in a dialog and the activity is not
        // finished.
        OrderDetailActivity activity = open("1009", null);
        activity.findViewById(R.id.layoutReject).performClick();
        Dialog dialog = dialogWith("Change the order status for #PH-1009");
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("Wrong patient");
        dialog.findViewById(R.id.btnUpdate).performClick();
        dialogWith("Order PH-1009 is Performed");
        assertFalse(activity.isFinishing());
    }
}
