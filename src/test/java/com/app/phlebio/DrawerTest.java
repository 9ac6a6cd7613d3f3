/*
 * Checks the navigation drawer shared by DrawerBaseActivity screens, and the two ways to log out.
 * open fires a menu item and returns the class name of the activity it started. homeDuringShift
 * prepares a started shift and resets static service state so that the home screen starts the
 * location service. assertLoggedOut then checks every effect of logout in one place. The two
 * logout tests differ only in their trigger: the drawer item uses an androidx AlertDialog, the
 * home button a framework AlertDialog, and their texts differ.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.app.phlebio.activity.AdminSubjectsActivity;
import com.app.phlebio.activity.CollectedClientsActivity;
import com.app.phlebio.activity.DrawerBaseActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.SplashActivity;
import com.app.phlebio.activity.SupplyMapActivity;
import com.app.phlebio.helper.SharedPreferenceUtility;
import com.app.phlebio.service.NewLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class DrawerTest extends AppTestBase {

    /**
     * performIdentifierAction with flags 0 runs the item as a tap on the drawer would.
     */
    private static String open(DrawerBaseActivity screen, int item) {
        screen.getNavigationView().getMenu().performIdentifierAction(item, 0);
        // The launch is removed from the recorded list, so consecutive calls each see their own
        // item's screen.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** Home, with the shift started and the location service (and its wake lock) taken. */
    private static NewMainActivity homeDuringShift() throws Exception {
        // With the shift already started on the server, the home screen goes straight to starting
        // the location service.
        ShiftTest.serverPost("startshift", "tech_id=" + TECH_ID);
        // Both static values outlive a test; clearing them lets this screen start the service
        // again and lets the wait below notice it.
        NewMainActivity.serviceIntent = null;
        NewLocationService.Companion.setRunning(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        logIn();
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        // The service intent is set asynchronously after the shift check, so the test polls for
        // it.
        waitUntil(() -> NewMainActivity.serviceIntent != null);
        return home;
    }

    /** After logout: no profile, the location service stopped and its wake lock released, the splash screen next. */
    private static void assertLoggedOut(DrawerBaseActivity screen) {
        // The latest wake lock is the one taken along with the location service; logout must
        // release it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(SharedPreferenceUtility.Companion.getInstance().get("isLoggedIn", false));
        // Logout empties user_id rather than keeping the old value.
        assertEquals("", SharedPreferenceUtility.Companion.getInstance().get("user_id", ""));
        // getNextStoppedService returns the service stopped by logout, matched by its component.
        assertEquals(NewLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        logIn();
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        assertEquals(CollectedClientsActivity.class.getName(), open(home, R.id.action_collected));
        assertEquals(SupplyMapActivity.class.getName(), open(home, R.id.action_hubs));
        assertEquals(AdminSubjectsActivity.class.getName(), open(home, R.id.action_messages));

        CollectedClientsActivity collected = Robolectric.buildActivity(CollectedClientsActivity.class).setup().get();
        // The home item from another drawer screen leads back to NewMainActivity.
        assertEquals(NewMainActivity.class.getName(), open(collected, R.id.action_home));
    }

    @Test
    public void drawerLogoutClearsProfileAndReturnsToSplash() throws Exception {
        NewMainActivity home = homeDuringShift();
        home.getNavigationView().getMenu().performIdentifierAction(R.id.action_logout, 0);
        ((AlertDialog) dialogWith("Are you sure to log out from app?")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout runs after the dialog button, so the looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertLoggedOut(home);
    }

    @Test
    public void homeLogoutButtonStopsStartedServiceAndReturnsToSplash() throws Exception {
        NewMainActivity home = homeDuringShift();

        // The home screen's own logout button, not the drawer item.
        home.findViewById(R.id.btnLogout).performClick();
        ((android.app.AlertDialog) dialogWith("Are you sure to log out?")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same idle as the drawer path, so the stop, the cleared profile and the splash launch
        // have all happened.
        shadowOf(Looper.getMainLooper()).idle();

        assertLoggedOut(home);
    }
}
