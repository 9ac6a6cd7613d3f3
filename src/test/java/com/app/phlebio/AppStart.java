/*
 * Walks the app as a user would, from its launcher activity to the next screen, under Robolectric,
 * printing each screen's visible texts and any showing dialog. Each screen is set up from the
 * intent the previous one started, then given a few seconds of wall time while the main looper
 * runs. Logging in happens only when an email property is given and the screen has a username
 * field.
 */
package com.app.phlebio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app from its launcher activity under Robolectric against
 * the lab-service replacement and prints each screen it reaches with its visible texts. With
 * -Demail=.. -Dpassword=.. it also logs in on the login screen.
 */
@Config(qualifiers = "h1600dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(getLauncher()).setup().get();
        // Runs the looper's delayed tasks, such as a splash timer, for 3 simulated seconds so that
        // the launcher starts its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen = show(shadowOf(screen).getNextStartedActivity());
        String email = System.getProperty("email");
        // Without the property, or on a screen without the login field, only the first two screens
        // are printed.
        if (email != null && screen.findViewById(R.id.etUsername) != null) {
            ((EditText) screen.findViewById(R.id.etUsername)).setText(email);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            Activity login = screen;
            // The wait ends when a next screen has been started, or when a dialog other than the
            // "Loading..." one is shown, such as an error alert.
            waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || (ShadowDialog.getLatestDialog() != null
                    && !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Loading...")));
            // The next intent is read only now, because peek leaves it queued and get consumes it.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null) {
                // When no screen was started, the login screen is printed with its dialog.
                show(next);
            } else {
                print(login);
            }
        }
    }

    /**
     * Resolves the launcher from the manifest, taking the first match, so the test follows
     * whichever activity holds that category.
     */
    private static Class<? extends Activity> getLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.app.phlebio");
        try {
            return Class.forName(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0).get(0).activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity show(Intent intent) {
        Activity screen = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        // Waits 3 seconds of wall time while waitUntil keeps idling the looper, so server answers
        // on other threads reach the screen.
        long end = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > end);
        print(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Expects an explicit component in the intent.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== Screen: " + screen.getClass().getSimpleName());
        // Newlines are flattened so that each text prints on one line.
        texts(screen.getWindow().getDecorView()).forEach(t -> System.out.println("   " + t.replace('\n', ' ')));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only those still showing are printed.
            if (d.isShowing()) {
                System.out.println("== Dialog:");
                texts(d.getWindow().getDecorView()).forEach(t -> System.out.println("   " + t.replace('\n', ' ')));
            }
        }
    }
}
