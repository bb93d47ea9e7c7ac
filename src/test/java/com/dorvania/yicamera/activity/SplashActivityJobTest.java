/*
 * Starts the splash screen twice, once with no one signed in and once after signing in a fresh
 * account, and checks that it routes to region choice and to home in turn.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash screen routes on the sign-in state. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityJobTest {
    /**
     * The splash may start its next screen later, so the started intent is polled for; the
     * one-slot array lets the lambda keep what it read, and the class name is returned.
     */
    static String next(SplashActivity splash) {
        Intent[] next = new Intent[1];
        SignedIn.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void loggedOutGoesToRegionChoice() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginAreaSelectActivity.class.getName(), next(splash));
    }

    @Test
    public void signedInGoesHome() {
        // The account is signed in before the splash is built, so the splash reads a signed-in
        // state.
        SignedIn.user();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(splash));
    }
}
