/*
 * Robolectric tests of the admin message screen against the lab server replacement, reusing
 * OrderMessagesTest's helpers for opening the add dialog, attaching a file and reading alerts. One
 * test stores a new thread and checks its fields in the server state. One checks that a failed
 * upload does not leak its file into the next dialog. One checks that pressing add before the data
 * arrives only warns.
 */
package com.app.phlebio;

import static com.app.phlebio.OrderMessagesTest.addAtOnce;
import static com.app.phlebio.OrderMessagesTest.addMessageDialog;
import static com.app.phlebio.OrderMessagesTest.attach;
import static com.app.phlebio.OrderMessagesTest.latestAlert;
import static com.app.phlebio.OrderMessagesTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.phlebio.activity.AdminSubjectsActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What differs from the order's messages (OrderMessagesTest): no order, its own endpoints, Ok closes. */
public class AdminMessagesTest extends AppTestBase {

    /**
     * Checks both the list refresh and the stored thread's fields, then checks that confirming the
     * success alert closes the screen.
     */
    @Test
    public void adminThreadsListAndNewMessageIsStoredThenOkCloses() throws Exception {
        logIn();
        AdminSubjectsActivity activity = Robolectric.buildActivity(AdminSubjectsActivity.class).setup().get();
        Dialog dialog = addMessageDialog(activity, "Supplies for tomorrow");
        View list = activity.findViewById(R.id.listMessage);
        // This seeded subject must not be on this screen's list.
        assertFalse(texts(list).contains("Hemolyzed sample?"));
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Parking at Oak Hill");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Lot is closed today");
        dialog.findViewById(R.id.btnAdd).performClick();

        // The test waits for both the alert and the refreshed list, since the list reloads after
        // the store.
        waitUntil(() -> latestAlert().equals("Message sent successfully")
                && texts(list).contains("Parking at Oak Hill"));
        // Reloading must not duplicate threads that were already shown.
        assertEquals(1, texts(list).stream().filter("Supplies for tomorrow"::equals).count());
        JSONArray threads = LabServer.state().getJSONArray("threads");
        // The new thread is expected to be the last one the server appended.
        JSONObject thread = threads.getJSONObject(threads.length() - 1);
        assertTrue(thread.isNull("order_id"));
        assertEquals(1, thread.getInt("admin_id"));
        assertEquals(0, thread.getInt("supplyalert"));
        assertEquals("Lot is closed today", thread.getJSONArray("messages").getJSONObject(0).getString("text"));

        // Only the alert's OK button ends the activity here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    /**
     * Same form as the first test, with other text, followed by a press on add.
     */
    private static void fill(Dialog dialog) {
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Lot map");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("See the map");
        dialog.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void failedUploadAlertsAndItsFileIsNotSentFromTheNextDialog() throws Exception {
        logIn();
        // Granted so that the attach helper reaches the file picker path.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AdminSubjectsActivity activity = Robolectric.buildActivity(AdminSubjectsActivity.class).setup().get();
        Dialog dialog = addMessageDialog(activity, "Supplies for tomorrow");
        attach(activity, dialog, "lot-map.txt");
        // The picked file's copy is gone (the system may clear the cache) before it is sent.
        assertTrue(new File(activity.getCacheDir(), "lot-map.txt").delete());
        fill(dialog);
        // The expected text is matched exactly as the app spells it.
        waitUntil(() -> latestAlert().equals("Could'nt add messages"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancel closes the failed dialog before a new one is opened.
        dialog.findViewById(R.id.btnCancel).performClick();

        Dialog next = addMessageDialog(activity, "Supplies for tomorrow");
        fill(next);
        waitUntil(() -> latestAlert().equals("Message sent successfully"));
        // A success closes the dialog, and the zero uploads below show that the deleted file was
        // not sent along.
        assertFalse(next.isShowing());
        assertEquals(0, LabServer.state().getJSONArray("uploads").length());
    }

    @Test
    public void addBeforeReceiversOrHubsArriveWarnsAndSendsNothing() {
        logIn();
        // Built with create() only, so the receivers have not loaded when add is pressed.
        addAtOnce(Robolectric.buildActivity(AdminSubjectsActivity.class).create().get(), false);
        assertEquals("Please select admin first", latestAlert());
        AdminSubjectsActivity activity = Robolectric.buildActivity(AdminSubjectsActivity.class).setup().get();
        // Waits until the thread list has loaded before the second attempt.
        waitUntil(() -> texts(activity.findViewById(R.id.listMessage)).contains("Supplies for tomorrow"));
        addAtOnce(activity, true);
        assertEquals("Please select service hub first", latestAlert());
        // Neither attempt may reach the store endpoint.
        assertFalse(sent("storemessage"));
    }
}
