/*
 * Checks the dashboard MainActivity against the local server. Eight status cards show their
 * counts, and each card opens OrdersActivity with its own index as orderType. An empty profile
 * image falls back to the default avatar, and an unknown user id or a missing location fix raises
 * an alert. Logout clears the login, stops the location service it started, releases the wake lock
 * and returns to SplashActivity. dashboard() logs in before building the screen, so tests that
 * change preferences call logIn themselves and change them before the build.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.phlebio.activity.MainActivity;
import com.app.phlebio.activity.OrdersActivity;
import com.app.phlebio.activity.SplashActivity;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.service.NewLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class DashboardTest extends AppTestBase {

    /**
     * COUNTS and CARDS are parallel arrays: position i in both is the same status, and i is also
     * the orderType that card sends.
     */
    private static final int[] COUNTS = {R.id.txtNewOrders, R.id.txtOrdersAccepted, R.id.txtOrdersInProgress,
            R.id.txtOrdersInRoute, R.id.txtOrdersOnLocation, R.id.txtOrdersPerformed, R.id.txtOrdersDelivered,
            R.id.txtOrdersCompleted};
    private static final int[] CARDS = {R.id.cardNewOrders, R.id.cardOrdersAccepted, R.id.cardOrdersInProgress,
            R.id.cardOrdersInRoute, R.id.cardOrdersArrived, R.id.cardOrdersPerformed, R.id.cardOrdersDelivered,
            R.id.cardOrdersCompleted};

    private static MainActivity dashboard() {
        logIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void cardsShowCountsAndOpenOrdersOfTheirStatus() {
        MainActivity dash = dashboard();
        TextView completed = dash.findViewById(R.id.txtOrdersCompleted);
        // The completed card is filled last in the array, and the test waits for its count prefix
        // before reading any count.
        waitUntil(() -> completed.getText().toString().startsWith("Orders Completed("));

        String[] expected = {"New Orders(3)", "Orders Accepted(1)", "Orders in Progress(1)", "Orders in Route(2)",
                "Orders on Location(2)", "Orders Performed(1)", "Orders Delivered(1)", "Orders Completed(1)"};
        for (int i = 0; i < CARDS.length; i++) {
            assertEquals(expected[i], ((TextView) dash.findViewById(COUNTS[i])).getText().toString());
            dash.findViewById(CARDS[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the launch of its own card.
            Intent next = shadowOf(dash).getNextStartedActivity();
            assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());
            // The index is sent as a string; for example card 3 (Orders in Route) sends "3".
            assertEquals(String.valueOf(i), next.getStringExtra("orderType"));
        }
    }

    @Test
    public void emptyProfileImageShowsDefaultAvatar() {
        logIn();
        // Saved after logIn, so the empty value replaces the image the login stored.
        SharedPreferenceUtility.Companion.getInstance().save("image", "");
        ImageView avatar = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.imgUser);
        // The avatar must come from the avtar drawable resource, not from a loaded picture.
        assertEquals(R.drawable.avtar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serverFailureShowsAlert() {
        logIn();
        // User id 99 is unknown to the server, so the dashboard request fails.
        SharedPreferenceUtility.Companion.getInstance().save("user_id", "99");
        Robolectric.buildActivity(MainActivity.class).setup();
        dialogWith("Couldn't get dashboard data");
    }

    @Test
    public void addressRefreshWithoutFixAlerts() {
        // Both the activity's last latitude and the service's current location are cleared,
        // leaving the refresh with no fix to use.
        MainActivity.Companion.setLastLat(0.0);
        NewLocationService.Companion.setMCurrentLocation(null);
        MainActivity dash = dashboard();
        dash.findViewById(R.id.layoutRefresh).performClick();
        dialogWith("Location is not updating, please determine GPS is on and restart app");
    }

    @Test
    public void logoutStopsServiceAndReturnsToSplash() {
        // Static state survives between tests; clearing it makes the assert below see the intent
        // this dashboard starts.
        MainActivity.Companion.setServiceIntent(null);
        // With fine location granted, the dashboard starts NewLocationService without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity dash = dashboard();
        Intent service = MainActivity.Companion.getServiceIntent();
        assertEquals(NewLocationService.class.getName(), service.getComponent().getClassName());

        dash.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) dialogWith("Are you sure to log out from app?")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout work runs after the positive button, so the looper is idled before checking
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SharedPreferenceUtility.Companion.getInstance().get("isLoggedIn", false));
        // The stopped service must be the very intent kept in serviceIntent.
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(SplashActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
        // The dashboard finishes itself, so Back cannot return to it.
        assertTrue(dash.isFinishing());
    }
}
