package com.syvolin.cloud.newCloud.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;
import com.syvolin.cloud.newCloud.activity.CloudVideoDownloadActivity;
import com.syvolin.cloud.newCloud.bean.CloudRecordInfo;
import com.syvolin.cloud.newCloud.download.CloudRecordDbManager;
import com.syvolin.cloud.newCloud.download.CloudRecordManager;
import com.syvolin.cloud.newCloud.media.CloudVideoView;
import com.syvolin.devicefunction.StorageUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The day's cloud recordings list and play under the camera's name, a day without recordings says so until a
 * day with recordings plays, and the home Cloud tab opens on today, its date strip comes to rest there and a day picked
 * on it plays that day's recording, one is downloaded (the stand-in serves them AES-128 encrypted), also a segment
 * picked on the Cloud tab, which the downloads screen lists and deletes, a day's recordings are deleted,
 * and a segment picked on the Cloud tab. */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoJobsTest {
    @org.junit.Rule
    public final org.junit.rules.TestRule midday = SignedIn.midday(); // recordings of minutes ago stand on today

    /** Waits until done holds, at most about 30 s (a download on a busy machine takes more than 5 s). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        Cameras.await(1500, done);
    }

    /** A camera with a paid plan that uploaded a one-minute recording (ending a minute ago); its bytes. */
    static byte[] recorded(String uid, long start) throws Exception {
        SignedIn.user();
        Cameras.bind(uid, "yunyi.camera.y20");
        byte[] media = new byte[1000];
        new java.util.Random(7).nextBytes(media);
        assertFalse(TestAntsApplication.cloud.uploadCloudVideo(uid, start, start + 60000, media));
        Cameras.paidPlan(uid);
        assertTrue(TestAntsApplication.cloud.uploadCloudVideo(uid, start, start + 60000, media));
        return media;
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void todaysRecordingsListAndPlay() throws Exception {
        long recordedAt = System.currentTimeMillis() - 120000;
        byte[] media = recorded("CAMCV1", recordedAt), other = new byte[1000];
        assertTrue(TestAntsApplication.cloud.uploadCloudVideo("CAMCV1", recordedAt - 900000, recordedAt - 840000, other));
        java.util.Calendar yesterdayNoon = java.util.Calendar.getInstance();
        yesterdayNoon.add(java.util.Calendar.DATE, -1);
        yesterdayNoon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        assertTrue(TestAntsApplication.cloud.uploadCloudVideo("CAMCV1", yesterdayNoon.getTimeInMillis(),
                yesterdayNoon.getTimeInMillis() + 60000, media));
        assertTrue(TestAntsApplication.cloud.uploadCloudVideo("CAMCV1", yesterdayNoon.getTimeInMillis() - 900000,
                yesterdayNoon.getTimeInMillis() - 840000, other));
        CloudVideoActivity a = Robolectric.buildActivity(CloudVideoActivity.class,
                new Intent().putExtra("uid", "CAMCV1")).create().start().postCreate(null).resume().visible().get();
        CloudVideoView video = a.findViewById(R.id.video_view);
        plays(video);
        assertEquals(60000, video.getDuration());
        Screens.touch(a.findViewById(R.id.ibCloudRecord)); // a download period is chosen on this screen too
        choosesAround(a, recordedAt, recordedAt - 900000);
        // The view names the camera by its name (the stand-in names a camera after its model on binding).
        assertEquals("yunyi.camera.y20", ((TextView) a.findViewById(R.id.camera_name_tv)).getText().toString());

        com.dorvania.yicamera.activity.MainActivity main = Robolectric.buildActivity(
                com.dorvania.yicamera.activity.MainActivity.class).setup().get();
        main.findViewById(com.dorvania.yicamera.R.id.rbCloudTab).performClick();
        for (int i = 0; i < 1000 && main.findViewById(R.id.recDateView) == null; i++) {
            run(1); // stepwise: a strip that scrolls again on every settle never lets the looper run dry
        }
        int[] settles = new int[1];
        ((com.syvolin.cloud.widget.ScrollDateView) main.findViewById(R.id.recDateView)).addOnScrollListener(
                new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView strip, int state) {
                        settles[0]++;
                    }
                });
        // The tab opens on today and plays its recording; the strip comes to rest: no scroll starts again on a settle.
        CloudVideoFragment tab = shown(main.getSupportFragmentManager(), CloudVideoFragment.class);
        CloudVideoView tabVideo = main.findViewById(R.id.video_view);
        plays(tabVideo);
        assertEquals(60000, tabVideo.getDuration());
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 300 && System.currentTimeMillis() < end) {
            int before = settles[0];
            run(1);
            quiet = settles[0] == before ? quiet + 1 : 0;
        }
        assertEquals(300, quiet);
        assertEquals(tab.videoDays.size() - 1, tab.currentDayIndex);

        // A segment of today's recording is downloaded (the phone has room, and goes on over mobile data).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 50000, 50000);
        main.findViewById(R.id.ibCloudRecord).performClick();
        choosesAround(main, recordedAt, recordedAt - 900000);
        main.findViewById(R.id.sureSelectText).performClick();
        com.dorvania.yicamera.DialogClicks.right(main);
        // The downloads screen it opened follows the download and lists the clip once done (it is polled there, not
        // in the database, which the app closes after each use and the download writes to at its end).
        org.robolectric.android.controller.ActivityController<CloudVideoDownloadActivity> downloadsScreen =
                Robolectric.buildActivity(CloudVideoDownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CloudVideoDownloadActivity downloads = downloadsScreen.get();
        RecyclerView rows = downloads.findViewById(R.id.recyclerView);
        String successful = downloads.getString(R.string.cloud_videoDownloadSuccessful);
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
            return row != null && ((TextView) row.itemView.findViewById(R.id.videoDownloadState)).getText().toString()
                    .startsWith(successful);
        });
        View clip = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) clip.findViewById(R.id.videoDownloadState)).getText().toString().startsWith(successful));
        String userId = com.dorvania.yicamera.base.UserManager.getInstance().getUserInfo().getUserId();
        assertArrayEquals(media, java.nio.file.Files.readAllBytes(new java.io.File(
                CloudRecordDbManager.getInstance().queryAllRecords(userId).get(0).filePath).toPath()));
        // The clip is chosen with the screen's controls and deleted.
        tap(downloads.findViewById(R.id.videoMessageEdit), R.string.cloud_videoDownloadEdit);
        tap(clip, 0);
        tap(downloads.findViewById(R.id.videoMessageDelete), R.string.cameraSetting_delete);
        com.dorvania.yicamera.DialogClicks.right(downloads);
        assertTrue(CloudRecordDbManager.getInstance().queryAllRecords(userId).isEmpty());
        assertTrue(downloads.findViewById(R.id.cloudVideoNoTask).isShown());
        downloadsScreen.pause().stop().destroy(); // the user goes back: the screen stops following downloads

        // A day without video (two days ago) says so, and the message goes when a day with video (today) plays; a
        // strip item stands two places after its day.
        com.syvolin.cloud.widget.ScrollDateView days = main.findViewById(R.id.recDateView);
        TextView noVideo = main.findViewById(R.id.tvConnectError);
        days.findViewHolderForAdapterPosition(tab.videoDays.size() - 1).itemView.performClick();
        run(600);
        await(noVideo::isShown);
        assertEquals(main.getString(R.string.cloud_noVideo_Upload), noVideo.getText().toString());
        // It shows over the video area, where the user looks for the day's video.
        View area = main.findViewById(R.id.videoRelative);
        int[] areaAt = new int[2], noVideoAt = new int[2];
        area.getLocationInWindow(areaAt);
        noVideo.getLocationInWindow(noVideoAt);
        assertTrue(noVideoAt[1] >= areaAt[1] && noVideoAt[1] + noVideo.getHeight() <= areaAt[1] + area.getHeight());
        days.findViewHolderForAdapterPosition(tab.videoDays.size() + 1).itemView.performClick();
        run(600);
        plays(tabVideo);
        assertFalse(noVideo.isShown());

        // Yesterday, picked on the strip, plays its recording; a segment of it is deleted.
        com.syvolin.cloud.widget.ScrollDateView strip = main.findViewById(R.id.recDateView);
        strip.findViewHolderForAdapterPosition(tab.videoDays.size()).itemView.performClick(); // day index size - 2
        run(600);
        assertEquals(tab.videoDays.size() - 2, tab.currentDayIndex);
        plays(tabVideo);
        // The time bar stands at yesterday's recording (a segment is chosen around it), not at today's.
        com.dorvania.yicamera.view.CameraHistorySeekBar bar = main.findViewById(R.id.horizontalVideoSeekBar);
        long noon = yesterdayNoon.getTimeInMillis();
        await(() -> Math.abs(bar.getProgress() - noon) < 60000);
        main.findViewById(R.id.ibCloudDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(main.getSupportFragmentManager(), DeleteVideoDialog.class).requireView().findViewById(R.id.tvSegmentVideo)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choosesAround(main, noon, noon - 900000);
        main.findViewById(R.id.sureSelectText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(main.getSupportFragmentManager(), com.syvolin.base.ui.SimpleDialog.class).requireView()
                .findViewById(R.id.btnAntsDialogRight).performClick();
        await(() -> TestAntsApplication.cloud.cloudVideoCount("CAMCV1") == 3);
        String deleted = main.getString(R.string.cameraSetting_delete_hint_succeed);
        await(() -> deleted.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(deleted, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Only it left the time bar: the recording a quarter of an hour before stays.
        java.util.function.LongPredicate onBar = t -> ReflectionHelpers.<java.util.List<com.syvolin.base.bean.SeekBarEvent>>getField(
                bar, "events").stream().anyMatch(e -> e.getStartTime() / 1000 == t / 1000);
        await(() -> !onBar.test(noon));
        assertTrue(onBar.test(noon - 900000));
    }

    /** Full screen on home's Cloud tab: turned, the video fills the window's height at 16:9, centred, with Snapshot,
     * Mute and Quit over it; Quit turns back to portrait with the tab bar and the page from its top, the time bar and the
     * controls under the video as they first opened. The time bar lies below the video in portrait, over its bottom in
     * landscape, and a drag on it moves the video's time. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void cloudTabGoesFullScreenAndBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long start = System.currentTimeMillis() - 120000;
        recorded("CAMCV4", start);
        assertTrue(TestAntsApplication.cloud.uploadCloudVideo("CAMCV4", start - 900000, start - 840000, new byte[1000]));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Screens.touch(main.findViewById(R.id.rbCloudTab));
        SignedIn.until(() -> main.findViewById(R.id.video_view) != null);
        CloudVideoView video = main.findViewById(R.id.video_view);
        plays(video);
        await(() -> main.findViewById(R.id.ibSnapshot).isEnabled()); // it shows its first picture
        String firstOpen = looks(main);
        timeBarSeeks(main, start, false);
        View window = video.getRootView(), page = shown(main.getSupportFragmentManager(), CloudVideoFragment.class).getView();
        for (int i = 0; i < 4; i++) { // a finger swipes the page up, towards the cloud pictures, and rests before lifting
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + new int[]{0, 100, 200, 1000}[i], new int[]{0, 2, 2, 1}[i], 300, Math.max(400, 700 - i * 150), 0));
        }
        assertTrue(page.getScrollY() > 0);
        Screens.touch(main.findViewById(R.id.ibCloudFullscreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        turn(home, "w851dp-h393dp-land");
        int[] at = new int[2];
        video.getLocationInWindow(at);
        int width = window.getHeight() * 16 / 9;
        assertArrayEquals(new int[]{width, window.getHeight(), (window.getWidth() - width) / 2, 0}, new int[]{video.getWidth(), video.getHeight(), at[0], at[1]});
        timeBarSeeks(main, start, true);
        File shots = new File(StorageUtils.buildFilePath(main, "preset", ".jpg")).getParentFile();
        int shot = shots.list().length;
        Screens.touch(main.findViewById(R.id.ibSnapshotL)); // no picture here: its file is left empty
        SignedIn.until(() -> shots.list().length > shot);
        Screens.touch(main.findViewById(R.id.cbAudioL));
        assertFalse(((CheckBox) main.findViewById(R.id.cbAudio)).isChecked()); // it started muted
        Screens.touch(main.findViewById(R.id.ibQuitFullscreen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        turn(home, "w393dp-h851dp-port");
        View tabs = main.findViewById(R.id.llMainTab);
        tabs.getLocationInWindow(at);
        assertTrue(tabs.isShown() && at[1] + tabs.getHeight() == window.getHeight());
        assertEquals(0, page.getScrollY());
        assertEquals(firstOpen, looks(main));
        Screens.touch(main.findViewById(R.id.ibCloudRecord)); // a download period is chosen as at first open
        choosesAround(main, start, start - 900000);
    }

    /** Where the time bar and the controls under the video lie in the window, their sizes and backgrounds' colours. */
    private static String looks(MainActivity main) {
        String looks = "";
        for (int id : new int[]{R.id.horizontalVideoSeekBar, R.id.player_ctrl_rl}) {
            View v = main.findViewById(id);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            looks += at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " " + (v.getBackground() == null ? "none; "
                    : Integer.toHexString(((android.graphics.drawable.GradientDrawable) v.getBackground()).getColor().getDefaultColor()) + "; ");
        }
        return looks;
    }

    /** The time bar lies below the video (over its bottom in landscape); a finger drags it a step (a pixel, 15-20 s)
     * to the left, a later time, and the video (from start on) goes on from there, sooner than playing would get there. */
    private static void timeBarSeeks(MainActivity main, long start, boolean landscape) {
        CloudVideoView video = main.findViewById(R.id.video_view);
        com.dorvania.yicamera.view.CameraHistorySeekBar bar = main.findViewById(R.id.horizontalVideoSeekBar);
        int[] at = new int[2], barAt = new int[2];
        video.getLocationInWindow(at);
        bar.getLocationInWindow(barAt);
        assertEquals(at[1] + video.getHeight(), barAt[1] + (landscape ? bar.getHeight() : 0));
        long shown = bar.getProgress(), from = start + video.getCurrentPosition(), t = SystemClock.uptimeMillis();
        int x = bar.getWidth() / 2;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            Screens.finger(bar, action, action == MotionEvent.ACTION_DOWN ? x : x - 1);
        }
        long to = bar.getProgress();
        assertTrue(to > shown + 10000);
        SignedIn.until(() -> Math.abs(start + video.getCurrentPosition() - to) < 2000);
        assertTrue(SystemClock.uptimeMillis() - t < to - from - 2000);
    }

    /** The period being chosen: centred on the time bar's pointer, its handles over the times it shows. The right handle
     * dragged 5 px in ends it at the bar's time under the finger; a finger's pixel drag on the bar and back keeps the
     * recording (from on, a minute long) inside it. A finger's drag of the bar by 45 px onto the recording before (from
     * before) and back leaves the period's ends at the bar's times under the handles, over that recording. */
    private static void choosesAround(android.app.Activity main, long from, long before) {
        com.dorvania.yicamera.view.CameraHistorySeekBar bar = main.findViewById(R.id.horizontalVideoSeekBar);
        View handles = main.findViewById(R.id.dragSelectAreaView);
        SignedIn.until(() -> handles.isShown() && handles.getHeight() > 0);
        java.util.function.ToLongFunction<String> field = name -> ((Number) ReflectionHelpers.getField(handles, name)).longValue();
        int[] barAt = new int[2], handlesAt = new int[2];
        bar.getLocationInWindow(barAt);
        handles.getLocationInWindow(handlesAt);
        long px = bar.pixelToTime(1) - bar.pixelToTime(0), right = field.applyAsLong("rightX");
        for (String end : new String[]{"left", "right"}) { // whole pixels either side of the pointer
            assertTrue(Math.abs(bar.pixelToTime(handlesAt[0] + field.applyAsLong(end + "X") - barAt[0]) - field.applyAsLong(end + "SelectTime")) <= 2 * px);
        }
        assertTrue(Math.abs(field.applyAsLong("leftSelectTime") + field.applyAsLong("rightSelectTime") - 2 * bar.getProgress()) <= 1000);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            Screens.finger(handles, action, action == MotionEvent.ACTION_DOWN ? right + 5 : right - 5, 20);
        }
        long end = bar.pixelToTime(handlesAt[0] + right - 5 - barAt[0]);
        assertEquals(end, field.applyAsLong("rightSelectTime"));
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            Screens.finger(bar, actions[i], bar.getWidth() / 2 - (i == 1 ? 1 : 0));
        }
        assertTrue(field.applyAsLong("leftSelectTime") <= from && from + 60000 <= end && end - field.applyAsLong("leftSelectTime") <= 600000);
        assertTrue(Math.abs(end - field.applyAsLong("rightSelectTime")) <= px);
        for (int dx : new int[]{45, -45}) { // onto the recording before, and back
            for (int i = 0; i < 3; i++) {
                Screens.finger(bar, actions[i == 2 ? 3 : i], bar.getWidth() / 2 + (i == 0 ? 0 : dx));
            }
            for (String at : new String[]{"left", "right"}) { // the labels: the bar's times under the handles
                assertTrue(Math.abs(bar.pixelToTime(handlesAt[0] + field.applyAsLong(at + "X") - barAt[0]) - field.applyAsLong(at + "SelectTime")) < 1000);
            }
            long on = dx > 0 ? before : from;
            assertTrue(field.applyAsLong("leftSelectTime") <= on && on + 60000 <= field.applyAsLong("rightSelectTime"));
        }
    }

    /** The turn the app asked for, as Android delivers it: the same activity gets the new configuration. */
    private static void turn(ActivityController<?> screen, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a control the user sees (it has a size, and this word if one is given). */
    private static void tap(View control, int word) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
        if (word != 0) {
            assertEquals(control.getContext().getString(word), ((TextView) control).getText().toString());
        }
        control.performClick();
    }

    /** The player shows, the phone gives it its surface, and it plays (its recording's duration is known). */
    static void plays(CloudVideoView video) throws InterruptedException {
        await(() -> video.getVisibility() == View.VISIBLE && ((ViewGroup) video).getChildCount() > 0);
        showSurface(video);
        await(() -> video.getDuration() > 0);
    }

    /** The phone shows the cloud player's surface. */
    public static void showSurface(CloudVideoView video) {
        for (int i = 0; i < ((ViewGroup) video).getChildCount(); i++) {
            View v = ((ViewGroup) video).getChildAt(i);
            if (v instanceof TextureView) {
                ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
            }
        }
    }

    /** Runs the main looper task by task (a frame's time on when it has none due), steps times. */
    static void run(int steps) {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < steps; i++) {
            if (looper.isIdle()) {
                looper.idleFor(java.time.Duration.ofMillis(16));
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void recordingIsDownloadedDecrypted() throws Exception {
        long start = System.currentTimeMillis() - 120000;
        byte[] media = recorded("CAMCV2", start);
        CloudVideoDownloadActivity a = Robolectric.buildActivity(CloudVideoDownloadActivity.class).setup().get();
        CloudRecordInfo info = new CloudRecordInfo(1, com.dorvania.yicamera.base.UserManager.getInstance()
                .getUserInfo().getUserId(), "CAMCV2", 1, start, start + 60000, System.currentTimeMillis());
        CloudRecordDbManager.getInstance().init(a.getApplicationContext());
        CloudRecordDbManager.getInstance().insertRecord(info);
        assertTrue(CloudRecordManager.getInstance().startRecording(info, a.getScopeProvider()));
        await(() -> !CloudRecordManager.getInstance().isRecording());
        assertArrayEquals(media, java.nio.file.Files.readAllBytes(new java.io.File(info.filePath).toPath()));
    }

    /** A download whose address the cloud refuses (its camera left the account) ends, so the next may start. */
    @Test
    public void refusedDownloadEnds() throws Exception {
        SignedIn.user();
        CloudVideoDownloadActivity a = Robolectric.buildActivity(CloudVideoDownloadActivity.class).setup().get();
        assertTrue(CloudRecordManager.getInstance().startRecording(
                new CloudRecordInfo(1, "", "CAMGONE", 1, 0, 60000, 0), a.getScopeProvider()));
        await(() -> !CloudRecordManager.getInstance().isRecording());
        assertFalse(CloudRecordManager.getInstance().isRecording());
    }

    /** The fragment of this type that the manager, or a fragment in it, shows (null if none). */
    public static <T> T shown(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T inner = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void yesterdaysRecordingsAreDeleted() throws Exception {
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        recorded("CAMCV3", today.getTimeInMillis() - 12 * 3600000L);
        CloudVideoActivity a = Robolectric.buildActivity(CloudVideoActivity.class,
                new Intent().putExtra("uid", "CAMCV3")).create().start().postCreate(null).resume().get();
        com.syvolin.cloud.widget.ScrollDateView days = a.findViewById(R.id.recDateView);
        await(() -> days.getAdapter().getItemCount() > 5 && shown(a.getSupportFragmentManager(), CloudVideoFragment.class)
                .getView().findViewById(R.id.video_view).getVisibility() != View.INVISIBLE);
        days.setPosition(days.getAdapter().getItemCount() - 6);  // the user picks yesterday
        shadowOf(Looper.getMainLooper()).idle();
        CloudVideoView video = a.findViewById(R.id.video_view);
        plays(video);
        a.findViewById(R.id.ibCloudDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(a.getSupportFragmentManager(), DeleteVideoDialog.class).requireView().findViewById(R.id.tvAllDayVideo)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(a.getSupportFragmentManager(), com.syvolin.base.ui.SimpleDialog.class).requireView()
                .findViewById(R.id.btnAntsDialogRight).performClick();
        await(() -> TestAntsApplication.cloud.cloudVideoCount("CAMCV3") == 0);
        assertEquals(0, TestAntsApplication.cloud.cloudVideoCount("CAMCV3"));
        String deleted = a.getString(R.string.cameraSetting_delete_hint_succeed);  // and the day's clip left the screen
        await(() -> deleted.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(deleted, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, video.getVisibility());
    }
}
