package com.syvolin.yiplayer.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.SignedIn;
import com.syvolin.yiplayer.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/** The IoT player screen (route /iot/video_player, opened directly as nothing navigates to it) plays
 * the camera's live picture, its record button records it, a short press on talk leaves no pulsing icon, and a fast
 * speed picked on Auto quality keeps the quality. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityJobTest {
    @After
    public void tearDown() {
        CameraNetwork.clear();
    }

    @Test
    public void theIotPlayerConnectsToTheCamera() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = connectedPlayer(camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View record = activity.findViewById(R.id.tvCameraRecord);
        record.performClick();
        assertTrue(record.isSelected());
    }

    /** Talk held for less than the half second before the talk popup's icon pulses: the popup closes and its icon's
     * pulse does not start (under Robolectric an endless animator runs one round, so its start is what is checked). */
    @Test
    public void aShortTalkLeavesNoPulse() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = connectedPlayer(camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the talk button lies below the window's bottom in this screen's layout, so the finger is put on it directly
        View talk = activity.findViewById(R.id.tvCameraSpeak);
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 12, 12, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        AtomicBoolean pulsed = new AtomicBoolean();
        ((Animator) ReflectionHelpers.getField(popup, "pulseAnimator")).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                pulsed.set(true);
            }
        });
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 12, 12, 0));
        assertFalse(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse("the icon pulses after its popup closed", pulsed.get());
    }

    /** The player starts on Auto quality (0). A 4X pick from the speed button (whose popup threw: it was read from a
     * field never set) leaves it on Auto: high and normal were both 0 too, so the rule that drops high at fast speeds
     * took Auto for high, labelled the picture HD and sent the camera a quality. */
    @Test
    public void aFastSpeedOnAutoKeepsAuto() {
        CameraDevice camera = BoundCamera.bind("h30");
        PlayerActivity activity = connectedPlayer(camera);
        activity.findViewById(R.id.tvCameraSpeed).performClick(); // clicked directly, as the record button is
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv4X).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals("HD", ((TextView) activity.findViewById(R.id.tvCameraResolution)).getText().toString());
        assertNull(camera.getSetting("stream", "resolution"));
    }

    /** The IoT player opened on the camera, once it has connected. */
    private static PlayerActivity connectedPlayer(CameraDevice camera) {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("uid", camera.getUid()).putExtra("WIFI_AP", true)).setup().get();
        SignedIn.until(() -> camera.getConnectionCount() > 0);
        return activity;
    }
}
