/*
 * Shared base of the Robolectric tests. Before each test it resets the lab server to its seed
 * data, and it offers helpers that log in by saving the profile, poll the main looper until a
 * condition holds, and collect visible texts. Lookups of rows and dialogs are built on that text
 * collection.
 */
package com.app.phlebio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.helper.SharedPreferenceUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs each test against a fresh copy of the server's seed data; the helpers wait as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Must match the technician in the server's seed data.
     */
    public static final String TECH_ID = "7";

    @Before
    public void resetServer() {
        // Runs before every test, so state written by one test never reaches another.
        LabServer.reset();
    }

    /** Saves the profile as a login does (the seed's technician). */
    public static void logIn() {
        // Writes the same keys the app reads for a logged-in user, skipping the login screen.
        SharedPreferenceUtility pref = SharedPreferenceUtility.Companion.getInstance();
        pref.save("user_id", TECH_ID);
        pref.save("first_name", "Alicia");
        pref.save("last_name", "Romero");
        pref.save("phone", "614-555-0107");
        // start() supplies the server's base address, so the avatar is served by the replacement
        // as well.
        pref.save("image", LabServer.start() + "files/avatar.png");
        pref.save("isLoggedIn", true);
    }

    /** Runs the main looper until the condition holds, while the server answers on other threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // Gives up after 15 seconds of wall time and fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs every queued main-looper task before the check, since Robolectric does not run
            // them on its own.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets server and network threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Every visible text below the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Buttons are TextViews too, so their labels count; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth first, so texts come in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Logs in, opens the home screen and waits until its four client rows are laid out. */
    public static NewMainActivity homeWithRows() {
        logIn();
        NewMainActivity home = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        RecyclerView rows = home.findViewById(R.id.rvSubjects);
        // Four is the number of client rows in the seed data.
        waitUntil(() -> rows.getChildCount() == 4);
        return home;
    }

    /** The row of the list whose texts hold the given text, or null. */
    public static View rowWith(ViewGroup list, String text) {
        // Only direct children are tried, each matched on the exact text anywhere in its subtree.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the latest dialog once one showing holds the given text. */
    public static Dialog dialogWith(String text) {
        // Array of one element so that the lambda can hand its find back.
        Dialog[] found = new Dialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Matches a substring, unlike rowWith, and returns the first showing dialog in
                // ShadowDialog's shown order.
                if (d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
