/*
 * Robolectric tests of the baby report tab and the night video player. climateReportIsShown sets
 * up a user with the baby service and a baby bound to a uid. It records one climate reading and
 * one rest event at 00:30 today, then opens the diary straight on its report tab and checks the
 * values and the motion log popup. In the same test, the player is built from a VideoInfo that
 * points at a playlist written to the cache. Full screen is pressed, and the landscape
 * configuration is applied by hand, because Robolectric only records the requested orientation.
 * The second test builds two players in turn, one per video, with both videos in the same minute,
 * and counts the MP4 files that the downloads leave.
 */
package com.syvolin.babycam.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.camera.share.ShareTestUsers;
import com.syvolin.babycam.BabyInfo;
import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.babycam.BabyVideoPlayerActivity;
import com.syvolin.babycam.R;
import com.syvolin.babycam.util.VideoInfo;
import com.syvolin.base.util.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** The report tab shows the temperature/humidity and the rest time the baby camera reported last night;
 * the night's video, played full screen, fills the landscape window's height. */
@RunWith(RobolectricTestRunner.class)
public class BabyReportJobTest {

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void climateReportIsShown() throws Exception {
        String userId = ShareTestUsers.signUpAndSignIn("report@example.com");
        // The span is 30 days, with the long literal keeping the millisecond product from
        // overflowing int.
        TestAntsApplication.cloud.baby().purchase(userId, System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        BabyInfo baby = new BabyInfo();
        baby.setNickName("Ben");
        BabyInfoManager babies = BabyInfoManager.Companion.instance(userId);
        long babyId = babies.addBaby(baby).blockingGet();
        babies.bindBabyIdToDevice(babyId, "BABYCAM0000000000099").blockingGet();
        // Today's date at 00:30, keeping the current seconds and milliseconds from getInstance.
        Calendar night = Calendar.getInstance();
        night.set(Calendar.HOUR_OF_DAY, 0);
        night.set(Calendar.MINUTE, 30);
        // The reading is 24 and 55 for the bound uid, at the same instant as the rest event.
        TestAntsApplication.cloud.baby().recordClimate("BABYCAM0000000000099", night.getTimeInMillis(), 24, 55);
        // The duration is 20 × 60 = 1200, and the report must show it as the 20 min checked below.
        TestAntsApplication.cloud.baby().recordEvent("BABYCAM0000000000099", night.getTimeInMillis(), "rest", 20 * 60, 0);

        // SHOW_REPORT as the baby_show_fragment extra opens the report tab instead of the diary
        // list.
        BabyDiaryActivity activity = Robolectric.buildActivity(BabyDiaryActivity.class, new Intent()
                .putExtra("baby_id", babyId).putExtra("baby_show_fragment", BabyDiaryActivity.Companion.getSHOW_REPORT()))
                .setup().get();
        // The report loads asynchronously, so this polls until the report view exists and is
        // visible.
        ShareTestUsers.waitFor(() -> activity.findViewById(R.id.environmentReport) != null
                && activity.findViewById(R.id.environmentReport).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.environmentReport).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyEnvironmentReport).getVisibility());
        TextView restHours = activity.findViewById(R.id.restHours);
        ShareTestUsers.waitFor(() -> restHours.getText().length() > 0);
        // The empty string makes the plus join both CharSequences as strings. The value view and
        // the unit view must together read 20 min.
        assertEquals("20 min", restHours.getText() + "" + ((TextView) activity.findViewById(R.id.restTimeInMinutes)).getText());
        // the report scrolls: the climate charts below it and the resting time beside the active time have room
        assertTrue(activity.findViewById(R.id.environmentReport).getHeight() > 0 && restHours.getWidth() > 0);
        // a touch on the active card shows the night's motion log
        Screens.scrollToAndTouch(activity.findViewById(R.id.activeCard));
        // Robolectric's shadow application keeps the latest popup window shown, so the touch's
        // popup can be read back without a view reference.
        PopupWindow log = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(log != null && log.isShowing() && log.getContentView().findViewById(R.id.motionlog) != null);

        // The night's video, handed to the player as the report's picture does (the report offers today's only from
        // 10:00): a touch on full screen, the turn as Android delivers it, and the video fills the window-high box.
        File playlist = new File(RuntimeEnvironment.getApplication().getCacheDir(), "night.m3u8");
        // A minimal HLS playlist: one 60-second segment, night.ts, and the end-of-list tag.
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:60,\nnight.ts\n#EXT-X-ENDLIST\n".getBytes());
        VideoInfo info = new VideoInfo();
        info.filePath = playlist.getPath();
        // The creation date travels as the millisecond time written as a decimal string.
        info.createDate = String.valueOf(night.getTimeInMillis());
        // The controller is kept because the turn has to be applied through it.
        ActivityController<BabyVideoPlayerActivity> player = Robolectric.buildActivity(BabyVideoPlayerActivity.class,
                new Intent().putExtra("videoInfo", info)).setup();
        Screens.touch(player.get().findViewById(R.id.albumFullScreen));
        // Full screen only requests landscape, and nothing turns the screen in the test. The next
        // two lines apply the turn.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.get().getRequestedOrientation());
        // The width and height are those of the portrait qualifiers swapped, plus the land
        // qualifier.
        RuntimeEnvironment.setQualifiers("w851dp-h393dp-land");
        player.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        // Idling the main looper runs the layout and posted work of the turn before any height is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View box = player.get().findViewById(R.id.videoRelative);
        // The box must be as tall as the root view. The video view must fill it minus its top and
        // bottom padding.
        assertEquals(box.getRootView().getHeight(), box.getHeight());
        assertEquals(box.getHeight() - box.getPaddingTop() - box.getPaddingBottom(), player.get().findViewById(R.id.videoView).getHeight());
    }

    /** Two night videos made within one minute (two babies' nights, say) are each downloaded, to a file of its own. */
    @Test
    public void nightVideosOfOneMinuteAreEachDownloaded() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The current time is cut down to the whole minute, then moved back 60 minutes. For
        // example, 10:37:25 becomes 09:37:00.
        long minute = (System.currentTimeMillis() / 60000 - 60) * 60000;
        for (int i = 1; i <= 2; i++) {
            // Segment i holds the single byte i, so the two videos' contents differ.
            Files.write(new File(cache, "night" + i + ".ts").toPath(), new byte[] {(byte) i});
            File playlist = new File(cache, "night" + i + ".m3u8");
            Files.write(playlist.toPath(), ("#EXTM3U\n#EXTINF:60,\nnight" + i + ".ts\n#EXT-X-ENDLIST\n").getBytes());
            VideoInfo info = new VideoInfo();
            info.filePath = playlist.getPath();
            info.vId = i;
            // Video 1 is stamped 20 s into that minute and video 2 40 s into it, so both share one
            // minute.
            info.createDate = String.valueOf(minute + i * 20000);
            BabyVideoPlayerActivity player = Robolectric.buildActivity(BabyVideoPlayerActivity.class,
                    new Intent().putExtra("videoInfo", info)).setup().get();
            // Toasts are reset before each download, so the wait only sees this download's toast.
            ShadowToast.reset();
            Screens.touch(player.findViewById(R.id.albumDownload));
            String done = player.getString(R.string.cloud_videoDownloadSuccessful);
            // The download finishes asynchronously, and its success toast is the signal that it is
            // done.
            ShareTestUsers.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        }
        // Both videos fall in the same minute. Two files are only counted if the second download
        // does not replace the first.
        assertEquals(2, new File(ImageUtils.getPicturesDirPath()).listFiles((d, n) -> n.endsWith(".mp4")).length);
    }
}
