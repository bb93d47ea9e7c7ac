/*
 * Feeds an FCM bundle to MiFirebaseMessagingService and follows the notification it posts. The
 * push helper builds the message, finds the notification by its tag as id, and returns the intent
 * the notification's PendingIntent holds. The test launches MainActivity with that intent and
 * waits until alertsTab finds the Alerts fragment. It then checks that a second push carries its
 * own camera id. alertsTab scans the activity's fragment manager and returns null until the
 * fragment is added.
 */
package com.dorvania.yicamera.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.fragment.NewAlertFragment;
import com.google.firebase.messaging.RemoteMessage;
import com.xiaomi.assemble.control.MiFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An alert push shows a notification; opening it brings up the Alerts tab. A later push opens with its own
 * extras. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Test
    public void anAlertPushOpensTheAlertsTab() {
        SignedIn.user();
        Intent open = push("1", "TNPUSAQ-222222-ABCDE", "Motion detected");
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("yps_extra").contains("TNPUSAQ-222222-ABCDE"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The fragment may not be there right after setup(), so the test waits until alertsTab
        // stops returning null before it checks visibility.
        SignedIn.until(() -> alertsTab(main) != null);
        assertTrue(alertsTab(main).isVisible());

        // The second push uses another tag, so it gets its own notification, and its intent
        // carries the second camera's uid.
        assertTrue(push("2", "TNPUSAQ-333333-ABCDE", "Person detected").getStringExtra("yps_extra").contains("TNPUSAQ-333333-ABCDE"));
    }

    /** An alert push (notification tag, camera, text) as FCM hands it to the app; the intent its notification opens. */
    private static Intent push(String tag, String uid, String text) {
        Bundle push = new Bundle();
        push.putString("yps_pusher", "yps_fcm");
        // The event time is 30 s before now, in seconds since the epoch (millis / 1000). For
        // example, 1,700,000,000,000 ms gives 1,700,000,000 s, minus 30 gives 1,699,999,970.
        push.putString("yps_extra", "{\"type\":\"0\",\"uid\":\"" + uid + "\",\"eventtype\":\"1\",\"time\":\""
                + (System.currentTimeMillis() / 1000 - 30) + "\"}");
        // The gcm.n.* keys give the RemoteMessage a notification part with tag, title and body.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.tag", tag);
        push.putString("gcm.n.title", "Camera");
        push.putString("gcm.n.body", text);
        Robolectric.buildService(MiFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag doubles as the notification id, so it must be a numeric string: tag "1" is
        // looked up as id 1.
        Notification shown = shadowOf(manager).getNotification(Integer.parseInt(tag));
        assertEquals(text, shadowOf(shown).getContentText().toString());
        // getSavedIntent returns the Intent inside the notification's PendingIntent without
        // sending it.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    /** The Alerts tab's fragment, once MainActivity has added it. */
    public static NewAlertFragment alertsTab(MainActivity main) {
        // Returns the first NewAlertFragment among the fragments currently added, or null when
        // there is none yet.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewAlertFragment) {
                return (NewAlertFragment) f;
            }
        }
        return null;
    }
}
