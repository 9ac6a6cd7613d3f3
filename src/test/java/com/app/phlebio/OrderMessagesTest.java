/*
 * Exercises OrderSubjectsActivity, which lists the message threads of one order, and its
 * add-message dialog. Tests open the screen with orderId and orderCode extras and wait for the
 * thread rows. They then fill in subject, message, the admin spinner and the optional supply alert
 * with its hub spinner, attach a file through FileSelectionActivity, and inspect the threads and
 * uploads stored in LabServer's state. Validation failures appear as alert dialogs, read through
 * latestAlert, and sent searches the request log to prove nothing was stored. The admin and hub
 * spinners fill in later, so tests wait on their adapters before selecting.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.phlebio.activity.FileSelectionActivity;
import com.app.phlebio.activity.MessageActivity;
import com.app.phlebio.activity.OrderSubjectsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class OrderMessagesTest extends AppTestBase {

    /** Order PH-1008's threads, as its details screen opens them. */
    static OrderSubjectsActivity openOrder(String orderId) {
        // The permissions are granted before the activity is built, so the screen has them from
        // creation. orderCode is PH- plus the id; for example, 1008 gives PH-1008, the title the
        // first test asserts.
        logIn();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSubjectsActivity.class)
                .putExtra("orderId", orderId).putExtra("orderCode", "PH-" + orderId);
        return Robolectric.buildActivity(OrderSubjectsActivity.class, intent).setup().get();
    }

    /** Waits for the subject rows, then opens the add-message dialog. */
    static Dialog addMessageDialog(Activity activity, String subject) {
        ListView list = activity.findViewById(R.id.listMessage);
        // The rows arrive after the screen opens. Waiting for a known subject makes sure the list
        // has loaded before the add dialog is opened.
        waitUntil(() -> texts(list).contains(subject));
        activity.findViewById(R.id.layoutAddMessage).performClick();
        return dialogWith("Supply alert");
    }

    static String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert exists or the latest one is no longer showing, so
        // a dismissed alert never matches an expected message.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : "";
    }

    /** Attaches a new file through the dialog's file icon and FileSelectionActivity. */
    static void attach(Activity activity, Dialog dialog, String name) throws Exception {
        dialog.findViewById(R.id.imgFile).performClick();
        // The file icon starts FileSelectionActivity, and that chooser starts its own activity for
        // a result. Feeding that request RESULT_OK with the file's Uri makes the chooser hand the
        // file back to the dialog.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        FileSelectionActivity chooser = Robolectric.buildActivity(FileSelectionActivity.class, pick).setup().get();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The file is written before the result is delivered. Its text is six UTF-8 bytes, which
        // is the upload size asserted later.
        Files.write(file.toPath(), "4 gold".getBytes(StandardCharsets.UTF_8));
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Opens the add dialog, fills it and presses add before the lists asked for so far are handled. */
    static void addAtOnce(Activity activity, boolean adminAndAlert) {
        activity.findViewById(R.id.layoutAddMessage).performClick();
        // Takes the last shown dialog that has an add button, without waiting. The press therefore
        // happens while the admin and hub lists may still be loading.
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.btnAdd) != null).reduce((a, b) -> b).get();
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Tubes");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Short");
        // Without this block the admin spinner keeps its default, so validation stops at the
        // admin. With it, position 1 is chosen and the alert box is ticked, so validation stops at
        // the missing hub.
        if (adminAndAlert) {
            ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
            dialog.findViewById(R.id.checkAlert).performClick();
        }
        dialog.findViewById(R.id.btnAdd).performClick();
    }

    static boolean sent(String endpoint) {
        // Looks for the endpoint as a quoted JSON string anywhere in the requests array, so a
        // longer name that merely contains it does not count.
        return LabServer.state().optJSONArray("requests").toString().contains("\"" + endpoint + "\"");
    }

    @Test
    public void newMessageWithFileAndSupplyAlertIsStoredAndListed() throws Exception {
        OrderSubjectsActivity activity = openOrder("1008");
        assertEquals("PH-1008", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        Dialog dialog = addMessageDialog(activity, "Hemolyzed sample?");
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(2);
        // Ticking the alert box is what fills the hub spinner. Its three entries are awaited
        // before position 1 is chosen.
        dialog.findViewById(R.id.checkAlert).performClick();
        Spinner hubs = dialog.findViewById(R.id.spinnerAlert);
        waitUntil(() -> hubs.getAdapter() != null && hubs.getAdapter().getCount() == 3);
        hubs.setSelection(1);
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Tubes short");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Need 4 gold tubes");

        // The file icon opens FileSelectionActivity, whose chosen file comes back to the dialog.
        attach(activity, dialog, "tube-count.txt");
        assertEquals("tube-count.txt", ((TextView) dialog.findViewById(R.id.txtFileName)).getText().toString());

        dialog.findViewById(R.id.btnAdd).performClick();
        ListView list = activity.findViewById(R.id.listMessage);
        // Adding closes the dialog and reloads the list. The existing subject still appears
        // exactly once, so the reload replaces the rows rather than adding to them.
        waitUntil(() -> texts(list).contains("Tubes short"));
        assertFalse(dialog.isShowing());
        assertEquals(1, texts(list).stream().filter("Hemolyzed sample?"::equals).count());

        JSONObject state = LabServer.state();
        JSONArray threads = state.getJSONArray("threads");
        JSONObject thread = threads.getJSONObject(threads.length() - 1);
        assertEquals(1008, thread.getInt("order_id"));
        // Admin position 2 is stored as admin_id 2, hub position 1 as servicehub 1, and the ticked
        // box as supplyalert 1.
        assertEquals(2, thread.getInt("admin_id"));
        assertEquals(1, thread.getInt("supplyalert"));
        assertEquals(1, thread.getInt("servicehub"));
        assertEquals("Need 4 gold tubes", thread.getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject upload = state.getJSONArray("uploads").getJSONObject(0);
        assertEquals("tube-count.txt", upload.getString("filename"));
        // A size of 6 is the byte length of the text written in attach.
        assertEquals(6, upload.getInt("size"));

        // A thread row opens the conversation with the order's id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Clicking a row starts MessageActivity with the order id as a string extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1008", next.getStringExtra("orderId"));
    }

    @Test
    public void addDialogWarnsUntilSubjectMessageAdminAndHubAreGiven() {
        OrderSubjectsActivity activity = openOrder("1008");
        Dialog dialog = addMessageDialog(activity, "Hemolyzed sample?");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals("Please fill subject and message first", latestAlert());
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Tubes");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Short");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals("Please select admin first", latestAlert());
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
        dialog.findViewById(R.id.checkAlert).performClick();
        Spinner hubs = dialog.findViewById(R.id.spinnerAlert);
        waitUntil(() -> hubs.getAdapter() != null);
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals("Please select service hub first", latestAlert());
        assertFalse(sent("storeorderconversation"));
    }

    @Test
    public void addBeforeReceiversOrHubsArriveWarnsAndSendsNothing() {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSubjectsActivity.class)
                .putExtra("orderId", "1008").putExtra("orderCode", "PH-1008");
        // Only create() runs here, so this first activity is never started or resumed when add is
        // pressed, and the default admin triggers the warning.
        addAtOnce(Robolectric.buildActivity(OrderSubjectsActivity.class, intent).create().get(), false);
        assertEquals("Please select admin first", latestAlert());
        // A fully set-up screen whose rows are already listed. With the admin chosen, validation
        // now stops at the hub that has not been picked.
        OrderSubjectsActivity activity = openOrder("1008");
        waitUntil(() -> texts(activity.findViewById(R.id.listMessage)).contains("Hemolyzed sample?"));
        addAtOnce(activity, true);
        assertEquals("Please select service hub first", latestAlert());
        assertFalse(sent("storeorderconversation"));
    }

    @Test
    public void unknownOrderAlertsThatMessagesCouldNotBeFetched() {
        openOrder("9999");
        // An id with no matching order makes the thread fetch fail, and the failure shows up as an
        // alert rather than an empty list.
        waitUntil(() -> latestAlert().equals("Couldn't get messages"));
    }
}
