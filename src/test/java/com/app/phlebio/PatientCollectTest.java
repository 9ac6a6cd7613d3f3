/*
 * Drives the collect and reject dialogs opened from the first row of PatientsActivity, whose rows
 * come from PatientAdapter, for a client given by the clientID extra. openPatients stores the
 * ListView in the list field that tap and the waits depend on, so it must run first. The collect
 * dialog shows the patient's open orders as checkboxes and needs a locality, a date, a time and
 * notes. On success it shows an alert with the number of orders handled, and pressing that alert's
 * OK reloads the list. Unchecking an order opens a reject dialog for that order alone.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.phlebio.activity.PatientsActivity;
import com.app.phlebio.helper.SharedPreferenceUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The collect and reject dialogs of a patient row (PatientAdapter) and their answers. */
public class PatientCollectTest extends AppTestBase {
    /**
     * Set by openPatients and read by tap and the final waits; JUnit creates a new instance for
     * each test, so it never carries over.
     */
    private ListView list;

    /** Client 104 (Arrived): row 0 is Ruth Alvarez with open order PH-1008. Client 101 (Assigned). */
    private void openPatients(String clientId, int rows) {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatientsActivity.class)
                .putExtra("clientID", clientId);
        list = Robolectric.buildActivity(PatientsActivity.class, intent).setup().get().findViewById(R.id.listPatients);
        // Waits for the expected row count and for laid-out children, because tap reads
        // getChildAt(0).
        waitUntil(() -> list.getCount() == rows && list.getChildCount() > 0);
    }

    /** Taps row 0's collect or reject action. */
    private Dialog tap(int action) {
        list.getChildAt(0).findViewById(action).performClick();
        // Only the shared start of the title is given, so the same helper works for whichever
        // order code the row carries.
        return dialogWith("Change the order status for #");
    }

    private static String update(Dialog dialog) {
        dialog.findViewById(R.id.btnUpdate).performClick();
        // Returns the latest toast. If the press showed none, this is still an older message, so
        // check it right after a press that is expected to be refused.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void select(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Selection callbacks are posted, so idling lets the dialog react, for example by showing
        // or hiding the Other field, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDateAndTime(Dialog dialog) {
        dialog.findViewById(R.id.etDrawDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so month index 0 is stored as month 01, and the
        // time that follows is stored as 09:05.
        date.updateDate(2024, 0, 2);
        press(date);
        dialog.findViewById(R.id.etDrawTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        press(time);
    }

    /**
     * Matches by numeric id, whereas OrderDetailTest.order compares strings. An unknown id fails
     * the test.
     */
    private static JSONObject order(int id) throws Exception {
        JSONArray orders = LabServer.state().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getInt("id") == id) {
                return orders.getJSONObject(i);
            }
        }
        throw new AssertionError("no order " + id);
    }

    /** The positive button; its answer goes through the main looper. */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void collectRecordsTheDrawAndRefreshesTheList() throws Exception {
        openPatients("104", 3);
        Dialog dialog = tap(R.id.layoutCollect);
        assertEquals("Ruth Alvarez", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        // Each open order becomes one checkbox, checked by default and labelled with its code and
        // tests.
        CheckBox box = (CheckBox) ((LinearLayout) dialog.findViewById(R.id.layoutIds)).getChildAt(0);
        assertEquals("PH-1008 CBC,LIPID", box.getText().toString());
        assertTrue(box.isChecked());
        // Position 5 is the locality that needs extra text. It makes the Other field visible, and
        // that text is stored as other_data next to the locality Other.
        select(dialog, R.id.spinnerLocality, 5);
        EditText other = dialog.findViewById(R.id.etOther);
        assertEquals(View.VISIBLE, other.getVisibility());
        other.setText("Left forearm");
        pickDateAndTime(dialog);
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("Drawn at bedside");
        dialog.findViewById(R.id.btnUpdate).performClick();

        // Success closes the collect dialog and reports how many orders were collected.
        AlertDialog alert = (AlertDialog) dialogWith("1 orders collected for Ruth Alvarez");
        assertFalse(dialog.isShowing());
        JSONObject collected = order(1008);
        assertEquals(5, collected.getInt("status"));
        JSONObject draw = collected.getJSONObject("draw");
        assertEquals("Other", draw.getString("draw_locality"));
        assertEquals("Left forearm", draw.getString("other_data"));
        assertEquals("2024-01-02 09:05", draw.getString("drawdate"));

        // The list is reloaded only after OK is pressed, and the row then reads Collected.
        press(alert);
        waitUntil(() -> list.getCount() == 3 && list.getChildCount() > 0
                && texts(list.getChildAt(0)).contains("Collected"));
    }

    @Test
    public void collectAsksForEachMissingField() throws Exception {
        openPatients("104", 3);
        Dialog dialog = tap(R.id.layoutCollect);
        assertEquals("Select draw locality first", update(dialog));
        select(dialog, R.id.spinnerLocality, 5);
        assertEquals("Please fill other field", update(dialog));
        EditText other = dialog.findViewById(R.id.etOther);
        other.setText("stale");
        // Moving away from position 5 hides the Other field and clears it, so stale text is not
        // sent with a different locality.
        select(dialog, R.id.spinnerLocality, 1);
        assertEquals(View.GONE, other.getVisibility());
        assertEquals("", other.getText().toString());
        assertEquals("Please select date and time", update(dialog));
        pickDateAndTime(dialog);
        assertEquals("Write any notes first", update(dialog));
        // The refusals sent nothing: the request count is still the 2 made before the dialog
        // opened.
        assertEquals(2, LabServer.state().getJSONArray("requests").length());
    }

    @Test
    public void uncheckingAnOrderRejectsJustThatOrder() throws Exception {
        openPatients("104", 3);
        Dialog collect = tap(R.id.layoutCollect);
        LinearLayout ids = collect.findViewById(R.id.layoutIds);
        CheckBox box = (CheckBox) ids.getChildAt(0);
        // Unchecking opens a separate reject dialog. Cancelling it puts the check back.
        box.performClick();
        Dialog reject = ShadowDialog.getLatestDialog();
        assertNotSame(collect, reject);
        reject.findViewById(R.id.btnCancel).performClick();
        assertFalse(reject.isShowing());
        assertTrue(box.isChecked());

        box.performClick();
        reject = ShadowDialog.getLatestDialog();
        // Reason position 2 is stored as Unable to draw, while position 1 in the next test gives
        // Patient not available.
        select(reject, R.id.spinnerReason, 2);
        ((EditText) reject.findViewById(R.id.etNotes)).setText("Patient asleep");
        reject.findViewById(R.id.btnUpdate).performClick();
        AlertDialog alert = (AlertDialog) dialogWith("1 orders rejected for Ruth Alvarez");
        JSONObject rejected = order(1008);
        assertTrue(rejected.getBoolean("rejected"));
        assertEquals("Unable to draw", rejected.getString("reject_reason"));

        press(alert);
        // After OK, the rejected order's checkbox is removed. With none left, the collect dialog
        // stays open but refuses to update.
        assertEquals(0, ids.getChildCount());
        assertTrue(collect.isShowing());
        assertEquals("Please select atleast one order id", update(collect));
        collect.findViewById(R.id.btnCancel).performClick();
        // Ruth's other order was collected earlier, so no open order is left.
        waitUntil(() -> list.getCount() == 3 && list.getChildCount() > 0
                && texts(list.getChildAt(0)).contains("Collected"));
    }

    @Test
    public void rejectSendsReasonAndNotesAndRefreshesTheList() throws Exception {
        openPatients("101", 2);
        // Client 101's orders are Assigned, so the row hides collect and the reject dialog hides
        // the draw fields.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.layoutCollect).getVisibility());
        Dialog dialog = tap(R.id.layoutReject);
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutDraw).getVisibility());
        select(dialog, R.id.spinnerReason, 1);
        // A reason alone is not enough; notes are still required.
        assertEquals("Write any notes first", update(dialog));
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("Out for the day");
        dialog.findViewById(R.id.btnUpdate).performClick();

        // Rejecting from the row covers every open order of the patient, so both 1001 and 1002 get
        // the same reason.
        press((AlertDialog) dialogWith("2 orders rejected for Eleanor Vance"));
        for (int id : new int[] {1001, 1002}) {
            assertTrue(order(id).getBoolean("rejected"));
            assertEquals("Patient not available", order(id).getString("reject_reason"));
        }
        waitUntil(() -> list.getCount() == 2 && list.getChildCount() > 0
                && texts(list.getChildAt(0)).contains("Rejected"));
    }

    @Test
    public void refusedUpdateShowsTheServersMessage() {
        openPatients("101", 2);
        // Saving a user_id the server does not know makes it refuse the reject. Its message
        // appears in an alert titled Patient Orders, and the reject dialog stays open.
        SharedPreferenceUtility.Companion.getInstance().save("user_id", "99");
        Dialog dialog = tap(R.id.layoutReject);
        ((EditText) dialog.findViewById(R.id.etNotes)).setText("Out for the day");
        dialog.findViewById(R.id.btnUpdate).performClick();
        AlertDialog alert = (AlertDialog) dialogWith("Unknown technician '99'");
        assertEquals("Patient Orders", shadowOf(alert).getTitle().toString());
        assertTrue(dialog.isShowing());
    }
}
