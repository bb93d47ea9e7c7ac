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

/** J81: an alert push shows a notification; opening it brings up the Alerts tab. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Test
    public void anAlertPushOpensTheAlertsTab() {
        SignedIn.user();
        Bundle push = new Bundle();
        push.putString("yps_pusher", "yps_fcm");
        push.putString("yps_extra", "{\"type\":\"0\",\"uid\":\"TNPUSAQ-222222-ABCDE\",\"eventtype\":\"1\",\"time\":\""
                + (System.currentTimeMillis() / 1000 - 30) + "\"}");
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Camera");
        push.putString("gcm.n.body", "Motion detected");
        Robolectric.buildService(MiFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Motion detected", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        SignedIn.until(() -> alertsTab(main) != null);
        assertTrue(alertsTab(main).isVisible());
    }

    /** The Alerts tab's fragment, once MainActivity has added it. */
    public static NewAlertFragment alertsTab(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewAlertFragment) {
                return (NewAlertFragment) f;
            }
        }
        return null;
    }
}
