/*
 * Covers the home screen's route decisions against LabServer. Swipes are sent as raw touch
 * sequences on the RecyclerView, and dialogs are filled through submit and confirmed through ok.
 * Results are checked three ways: in LabServer.state(), through the client records, and through
 * sent, which reads the last logged request fields for an endpoint. The tests cover accepting or
 * rejecting one client by swiping right or left, the required explanation, cancel restoring the
 * row, the row following the finger while the list reloads, and whole-route accept and reject.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.NewMainActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accepting and rejecting the route or one client on the home screen. */
@Config(qualifiers = "h1200dp")
public class RouteTest extends AppTestBase {
    /**
     * home and rows are set by openHome at the start of each test and read by every helper that
     * follows.
     */
    private NewMainActivity home;
    private RecyclerView rows;

    private void openHome() {
        home = homeWithRows();
        rows = home.findViewById(R.id.rvSubjects);
    }

    private View rowView(String client) {
        return rowWith(rows, client);
    }

    /**
     * An empty list is returned when the client's row is not laid out, so waitUntil conditions can
     * keep polling during a reload instead of failing.
     */
    private List<String> row(String client) {
        View row = rowView(client);
        return row == null ? Collections.emptyList() : texts(row);
    }

    /** Drags the row across most of the list's width with the finger, right (1) or left (-1). */
    private View swipe(String client, int direction) {
        // This is the row's vertical centre in the list's coordinates. Every event uses it so that
        // the gesture stays on that row.
        View row = rowView(client);
        float y = row.getTop() + row.getHeight() / 2f;
        // The drag starts 10px from the edge it leaves. Ten moves of width/12 then cover ten
        // twelfths of the width; on a 1080px list, x goes from 10 to 910 in steps of 90.
        float x = direction > 0 ? 10 : rows.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x += direction * rows.getWidth() / 12f;
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper for a second gives the swipe's settle animation time to run and
        // any dialog it opens time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return row;
    }

    /** Where the row is drawn: the swipe's offset only shows once the list draws. */
    private float drawnOffset(View row) {
        // The bitmap matches the list's size. Drawing into it runs the list's draw pass, which
        // sets the row's translation.
        rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
        return row.getTranslationX();
    }

    private static void submit(Dialog dialog, String explanation) {
        ((EditText) dialog.findViewById(R.id.etReason)).setText(explanation);
        dialog.findViewById(R.id.btnSubmit).performClick();
    }

    private static void ok(String message) {
        ((AlertDialog) dialogWith(message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static JSONObject client(int index) throws Exception {
        return LabServer.state().getJSONArray("clients").getJSONObject(index);
    }

    /** The fields of the last request the server got at this endpoint, or null. */
    private static JSONObject sent(String endpoint) throws Exception {
        // The loop overwrites found on each match, so the last matching request wins. It returns
        // null when the endpoint was never called.
        JSONArray requests = LabServer.state().getJSONArray("requests");
        JSONObject found = null;
        for (int i = 0; i < requests.length(); i++) {
            if (requests.getJSONObject(i).getString("endpoint").equals(endpoint)) {
                found = requests.getJSONObject(i).getJSONObject("fields");
            }
        }
        return found;
    }

    @Test
    public void swipeRightAcceptsClientAndListReloads() throws Exception {
        openHome();
        swipe("Maple Grove Senior Living", 1);
        submit(dialogWith("Accept Client"), "On my way first");
        ok("Maple Grove Senior Living: Accepted");
        // The server now records client 0's status as 1, and the row later shows Accepted once the
        // list reloads.
        assertEquals(1, client(0).getInt("status"));
        waitUntil(() -> row("Maple Grove Senior Living").contains("Accepted"));
    }

    @Test
    public void rowFollowsTheFingerWhileTheListReloads() {
        openHome();
        View row = rowView("Oak Hill Care Center");
        RecyclerView.Adapter<?> loaded = rows.getAdapter();
        // A reload is started before the drag, so the touch sequence overlaps the new load.
        home.getClients();
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The three events are a down at x=300 and then moves to 240 and 180.
        for (int i = 0; i < 3; i++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 300 - i * 60, y, 0));
        }
        // Even with the reload in progress, the row is drawn away from 0 during the drag.
        assertNotEquals(0f, drawnOffset(row), 0f);
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 180, y, 0));
        // After the finger lifts, the test waits for the reload's new adapter so that the load
        // finishes inside the test.
        waitUntil(() -> rows.getAdapter() != loaded);
    }

    @Test
    public void rejectSwipeNeedsExplanationAndCancelRestoresRow() throws Exception {
        openHome();
        swipe("Oak Hill Care Center", 1);
        // A right swipe on Oak Hill Care Center opens no accept dialog, so the left swipe that
        // follows starts with no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> texts(d.getWindow().getDecorView()).contains("Accept Client")));

        View row = swipe("Oak Hill Care Center", -1);
        Dialog dialog = dialogWith("Reject Client");
        // While the reject dialog is showing, the row stays drawn at its swiped offset.
        assertNotEquals(0f, drawnOffset(row), 0f);
        // A whitespace-only explanation counts as empty: a toast appears and the dialog stays
        // open.
        submit(dialog, " ");
        assertEquals("Please write your explanation", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel puts the row back at offset 0 and sends no reject request.
        assertEquals(0f, drawnOffset(rowView("Oak Hill Care Center")), 0f);
        assertNull(sent("dashboardclientrejected"));
    }

    @Test
    public void leftSwipeWithExplanationRejectsClient() throws Exception {
        openHome();
        swipe("Oak Hill Care Center", -1);
        submit(dialogWith("Reject Client"), "Facility closed");
        ok("Oak Hill Care Center rejected");
        // The left swipe posts the client's id, 103, with the typed explanation as statusnotes.
        assertEquals("103", sent("dashboardclientrejected").getString("client_id"));
        assertEquals("Facility closed", sent("dashboardclientrejected").getString("statusnotes"));
        waitUntil(() -> row("Oak Hill Care Center").contains("Rejected"));
    }

    @Test
    public void rejectFullRouteNeedsExplanationThenRejectsEveryOpenOrder() throws Exception {
        openHome();
        home.findViewById(R.id.btnRejectFullRoute).performClick();
        Dialog dialog = dialogWith("Reject Full Route");
        // An empty explanation is refused before anything is sent; the same dialog is then reused
        // with text.
        submit(dialog, "");
        assertEquals("Please write your explanation", ShadowToast.getTextOfLatestToast());
        submit(dialog, "Car broke down");
        // The alert reports how many orders the route rejection covered.
        ok("Route rejected: 9 orders");
        assertEquals("Car broke down", sent("dashboardrejectedallroute").getString("statusnotes"));
        waitUntil(() -> row("Maple Grove Senior Living").contains("Rejected"));
        // The Sunrise row, already collected, keeps that state after the whole route is rejected.
        assertTrue(row("Sunrise Assisted Living").contains("Collected"));
    }

    @Test
    public void acceptFullRouteSendsTheTypedNotes() throws Exception {
        openHome();
        home.findViewById(R.id.btnAcceptFullRoute).performClick();
        submit(dialogWith("Accept Full Route"), "Happy to take the whole route");
        ok("Route accepted: 1 clients");
        assertEquals("Happy to take the whole route", sent("dashboardacceptedallroute").getString("statusnotes"));
        // Accepting the full route changes client 0's status to 1, the same result as swiping
        // right on that client.
        assertEquals(1, client(0).getInt("status"));
        waitUntil(() -> row("Maple Grove Senior Living").contains("Accepted"));
    }
}
