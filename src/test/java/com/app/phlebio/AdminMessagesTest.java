package com.app.phlebio;

import static com.app.phlebio.OrderMessagesTest.addMessageDialog;
import static com.app.phlebio.OrderMessagesTest.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.phlebio.activity.AdminSubjectsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What differs from the order's messages (OrderMessagesTest): no order, its own endpoints, Ok closes. */
public class AdminMessagesTest extends AppTestBase {

    @Test
    public void adminThreadsListAndNewMessageIsStoredThenOkCloses() throws Exception {
        logIn();
        AdminSubjectsActivity activity = Robolectric.buildActivity(AdminSubjectsActivity.class).setup().get();
        Dialog dialog = addMessageDialog(activity, "Supplies for tomorrow");
        View list = activity.findViewById(R.id.listMessage);
        assertFalse(texts(list).contains("Hemolyzed sample?"));
        ((Spinner) dialog.findViewById(R.id.spinnerAdmin)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.etSubject)).setText("Parking at Oak Hill");
        ((EditText) dialog.findViewById(R.id.etMessage)).setText("Lot is closed today");
        dialog.findViewById(R.id.btnAdd).performClick();

        waitUntil(() -> latestAlert().equals("Message sent successfully")
                && texts(list).contains("Parking at Oak Hill"));
        assertEquals(1, texts(list).stream().filter("Supplies for tomorrow"::equals).count());
        JSONArray threads = LabServer.state().getJSONArray("threads");
        JSONObject thread = threads.getJSONObject(threads.length() - 1);
        assertTrue(thread.isNull("order_id"));
        assertEquals(1, thread.getInt("admin_id"));
        assertEquals(0, thread.getInt("supplyalert"));
        assertEquals("Lot is closed today", thread.getJSONArray("messages").getJSONObject(0).getString("text"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }
}
