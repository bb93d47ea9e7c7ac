/*
 * Shared helpers for the camera tests. tutkDevice builds a TYPE_TUTK P2PDevice whose first two
 * fields are both the UID, and waitFor polls a condition while running the main looper.
 */
package com.syvolin.camera.sdk;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for the camera's main-thread callbacks in tests. */
final class CameraTestSupport {
    private CameraTestSupport() {
    }

    static P2PDevice tutkDevice(String uid, String password) {
        return new P2PDevice(uid, uid, "", password, P2PDevice.TYPE_TUTK, "", "", "y30", true, 0, (byte) 0, true, false);
    }

    /**
     * Each pass idles the main looper, checks the condition and then sleeps 10 ms. The test fails
     * with what in the message once more than 5000 ms have passed.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
