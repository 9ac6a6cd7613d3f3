/*
 * Checks where SplashActivity goes after its delay: LoginActivity when no one is logged in, and
 * NewMainActivity after the test base's logIn.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.app.phlebio.activity.LoginActivity;
import com.app.phlebio.activity.NewMainActivity;
import com.app.phlebio.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /**
     * Returns the intent of the first activity the splash started within 3 seconds of main-looper
     * time, or null if it started none, which makes the tests fail with a NullPointerException.
     */
    private Intent startAfterDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void loggedOutStartOpensLogin() {
        assertEquals(LoginActivity.class.getName(), startAfterDelay().getComponent().getClassName());
    }

    @Test
    public void loggedInStartOpensHome() {
        logIn();
        assertEquals(NewMainActivity.class.getName(), startAfterDelay().getComponent().getClassName());
    }
}
