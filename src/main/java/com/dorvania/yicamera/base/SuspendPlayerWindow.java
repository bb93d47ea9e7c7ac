/*
 * Keeps one floating video-player window over other apps, held in static fields shared by all
 * callers. show inflates the player layout once, builds window parameters on first use and adds
 * the view to the window manager; later show calls only update the display name and start time.
 * hide removes the view, pauses and releases the player and clears both, so the next show builds
 * them again. Tapping the floating view brings the app's task to the front or launches the app.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dorvania.yicamera.view.SuspendRelativeLayout;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.yiplayer.R;

import java.util.List;

public class SuspendPlayerWindow {

    private static WindowManager windowManager;
    private static View playerView;
    private static AntsVideoPlayer3 videoPlayer;
    private static WindowManager.LayoutParams layoutParams;
    /**
     * Camera name from the latest show call; hide leaves it in place.
     */
    private static String displayName;
    /**
     * Time of the latest show call in milliseconds; hide resets it to 0.
     */
    private static long lastShowTime;

    /**
     * displayName and lastShowTime change on every call, even when the window is already showing
     * and nothing else happens.
     */
    public static void show(final Context context, String cameraName) {
        displayName = cameraName;
        lastShowTime = System.currentTimeMillis();
        WindowManager wManager = getWindowManager(context);
        if (playerView == null) {
            playerView = LayoutInflater.from(context).inflate(R.layout.suspend_camera_player, null);
            videoPlayer = playerView.findViewById(R.id.suspendVideoPlayer);

            SuspendRelativeLayout suspendRelativeLayout = playerView.findViewById(R.id.suspendRelativeLayout);
            suspendRelativeLayout.setOnMotionClickListener(new SuspendRelativeLayout.OnMotionClickListener() {
                @Override
                public void onMotionClick(View view, MotionEvent event) {
                    bringAppToFront(context);
                }
            });

            // The parameters outlive hide, so they are built once per process and reused by every
            // later show.
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams = new WindowManager.LayoutParams();
                // Android O and later need TYPE_APPLICATION_OVERLAY for windows drawn over other
                // apps; older releases use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }

                layoutParams.format = PixelFormat.RGBA_8888;
                // Not focusable, so input focus stays with the app underneath; outside touches are
                // still reported, and the window may extend past the screen limits.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.alpha = 1f;
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.x = 0;
                layoutParams.y = 0;
                // A 214 by 121 dp frame, close to 16:9, placed at the top-left corner.
                layoutParams.width = ScreenUtils.dpToPxInt(214f, context);
                layoutParams.height = ScreenUtils.dpToPxInt(121f, context);
            }
            suspendRelativeLayout.attachFloatingView(wManager, layoutParams, playerView);
            wManager.addView(playerView, layoutParams);
        }
    }

    public static AntsVideoPlayer3 getPlayer() {
        return videoPlayer;
    }

    public static View getView() {
        return playerView;
    }

    public static String getDisplayName() {
        return displayName;
    }

    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * The view is set in show and cleared only in hide, so its presence means the window is
     * showing.
     */
    public static boolean isShowing() {
        return playerView != null;
    }

    public static void hide(Context context) {
        if (playerView != null) {
            WindowManager wManager = getWindowManager(context);
            wManager.removeView(playerView);
            videoPlayer.pause();
            videoPlayer.release();
            playerView = null;
            videoPlayer = null;
            long watchVideoLength = 0;
            if (lastShowTime > 0) {
                watchVideoLength = System.currentTimeMillis() - lastShowTime;
            }
            lastShowTime = 0;
        }
    }

    /**
     * Looks through up to 100 running tasks for one whose top activity belongs to this package and
     * moves it to the front. With no match, or on any exception, it starts the package's launch
     * intent instead.
     */
    private static void bringAppToFront(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(100);
            ActivityManager.RunningTaskInfo task = null;
            for (ActivityManager.RunningTaskInfo t : tasks) {
                if (t.topActivity.getPackageName().equals(context.getPackageName())) {
                    task = t;
                    break;
                }
            }
            if (task != null) {
                activityManager.moveTaskToFront(task.id, 0);
            } else {
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        }

    }
}
