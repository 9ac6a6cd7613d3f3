/*
 * Checks the message screens against the local server. openThread waits until a subjects list
 * shows the given subject, clicks its first row and builds MessageActivity from the intent that
 * row started. openAdminThread does this for the admin subjects screen with storage and camera
 * permissions already granted. The tests cover how admin and own messages are shown, the HTML
 * image, opening an attachment, a reply with a camera picture, a reply in an order thread and an
 * empty reply. latestAlert, openOrder and sent are shared with OrderMessagesTest.
 */
package com.app.phlebio;

import static com.app.phlebio.OrderMessagesTest.latestAlert;
import static com.app.phlebio.OrderMessagesTest.openOrder;
import static com.app.phlebio.OrderMessagesTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.phlebio.activity.AdminSubjectsActivity;
import com.app.phlebio.activity.MessageActivity;
import com.app.phlebio.helper.ImagePicker;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MessageThreadTest extends AppTestBase {

    /** Opens the first thread of a subjects screen as its row does. */
    private static MessageActivity openThread(Activity subjects, String subject) {
        // The same list id is used on both the admin subjects screen and the order screen.
        ListView list = subjects.findViewById(R.id.listMessage);
        waitUntil(() -> texts(list).contains(subject));
        // Position 0 is always clicked; the subject only decides when the list is ready.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(subjects).getNextStartedActivity();
        // The captured intent is replayed to build the thread, since Robolectric only records the
        // launch.
        return Robolectric.buildActivity(MessageActivity.class, next).setup().get();
    }

    private static MessageActivity openAdminThread() {
        logIn();
        // Granted up front so the camera and saving an attachment run without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return openThread(Robolectric.buildActivity(AdminSubjectsActivity.class).setup().get(), "Supplies for tomorrow");
    }

    private static void send(MessageActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
        activity.findViewById(R.id.imgSend).performClick();
    }

    @Test
    public void threadShowsSidesHtmlImagesAndOpensAttachment() throws Exception {
        MessageActivity activity = openAdminThread();
        ListView list = activity.findViewById(R.id.listMessage);
        // In the seed thread the admin's message comes first and the technician's reply second.
        View adminRow = list.getChildAt(0);
        View ownRow = list.getChildAt(1);
        assertEquals(View.VISIBLE, adminRow.findViewById(R.id.layoutLeft).getVisibility());
        assertEquals("Dana Whitfield", ((TextView) adminRow.findViewById(R.id.txtLeftName)).getText().toString());
        TextView html = adminRow.findViewById(R.id.txtLeftMessage);
        assertTrue(html.getText().toString().startsWith("Please pick up gold tubes at the North hub."));
        // The <img> is fetched by URLImageParser and takes the picture's size once loaded.
        waitUntil(() -> ((Spanned) html.getText()).getSpans(0, html.length(), ImageSpan.class)[0]
                .getDrawable().getBounds().width() > 0);
        // Own messages use the right-hand layout and hide the left one.
        assertEquals(View.VISIBLE, ownRow.findViewById(R.id.layoutRight).getVisibility());
        assertEquals(View.GONE, ownRow.findViewById(R.id.layoutLeft).getVisibility());
        assertEquals("Will do, thanks.", ((TextView) ownRow.findViewById(R.id.txtRightMessage)).getText().toString());

        // The attachment is downloaded before it is opened, so the test waits for the view intent.
        adminRow.findViewById(R.id.imgLeft).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is saved under the app's external files directory and opened from there.
        assertTrue(view.getData().toString().endsWith("/route-notes.txt"));
        File saved = new File(activity.getExternalFilesDir(null), "route-notes.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("Route notes:"));
    }

    @Test
    public void replyWithCameraPictureIsAddedAndStored() throws Exception {
        MessageActivity activity = openAdminThread();
        activity.findViewById(R.id.imgCamera).performClick();
        // The camera tap starts ImagePicker; it is built from the recorded intent so its result
        // handling can run.
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The picker's camera request is answered with an 8 by 8 bitmap under "data", the extra a
        // camera returns its thumbnail in.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The chosen picture is named as a .jpg file on the screen before sending.
        assertTrue(((TextView) activity.findViewById(R.id.txtFileName)).getText().toString().endsWith(".jpg"));

        send(activity, "Picked up, photo attached");
        ListView list = activity.findViewById(R.id.listMessage);
        waitUntil(() -> texts(list).contains("Picked up, photo attached"));
        assertEquals("Reply Added Successfully", ShadowToast.getTextOfLatestToast());
        // After a successful send, the selected-file bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSelected).getVisibility());
        JSONArray messages = LabServer.state().getJSONArray("threads").getJSONObject(0).getJSONArray("messages");
        // The seed thread holds two messages, so the reply makes three and sits at index 2.
        assertEquals(3, messages.length());
        JSONObject reply = messages.getJSONObject(2);
        assertEquals("Picked up, photo attached", reply.getString("text"));
        assertTrue(reply.getString("file").endsWith(".jpg"));
    }

    @Test
    public void replyInOrderThreadGoesToTheOrderConversation() throws Exception {
        // The order screen for 1008 lists the order's thread, which the server keeps at index 1 of
        // "threads".
        MessageActivity activity = openThread(openOrder("1008"), "Hemolyzed sample?");
        send(activity, "Redrawn at 10:15");
        waitUntil(() -> texts(activity.findViewById(R.id.listMessage)).contains("Redrawn at 10:15"));
        JSONArray messages = LabServer.state().getJSONArray("threads").getJSONObject(1).getJSONArray("messages");
        // The reply must be the last message of that order thread, not of the admin thread.
        assertEquals("Redrawn at 10:15", messages.getJSONObject(messages.length() - 1).getString("text"));
    }

    @Test
    public void emptyReplyAsksToWriteFirst() {
        MessageActivity activity = openAdminThread();
        // A message of only spaces counts as empty.
        send(activity, "   ");
        assertEquals("Write message first", latestAlert());
        // No storemessage request may reach the server for an empty reply.
        assertFalse(sent("storemessage"));
    }
}
