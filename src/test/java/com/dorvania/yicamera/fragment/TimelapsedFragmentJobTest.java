package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.album.VideoClipActivity;
import com.dorvania.yicamera.activity.message.TimelapsedAlertVideoPlayActivity;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.cloud.newCloud.fragment.CloudVideoJobsTest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;

/** A time-lapse stopped on the camera's time-lapse tab is listed on the album's time-lapse tab; a touch downloads
 * its video, which plays for the length set to its end under the span up to its stop, and Edit cuts it; another job's
 * video has its own length. */
@RunWith(RobolectricTestRunner.class)
public class TimelapsedFragmentJobTest {

    /** Sets up a time-lapse of hours on the camera's time-lapse tab, its video 5 + second seconds long, stops it there,
     * touches its row on the album's time-lapse tab that the tab's photos button opens; the player it opens. */
    private static TimelapsedAlertVideoPlayActivity shootStopAndDownload(CameraDevice camera, int hours, int second) {
        FragmentActivity host = TimelapsedSettingFragmentJobTest.open(camera.getUid());
        TimelapsedSettingFragmentJobTest.pick(host, R.id.llTimelapsedShootDuration, "shootDurationDialog", hours, 0);
        TimelapsedSettingFragmentJobTest.pick(host, R.id.llTimelapsedVideoDuration, "timelapsedDurationDialog", second);
        View enable = host.findViewById(R.id.ivTimeLapsedEnable);
        Screens.touch(enable);
        SignedIn.until(enable::isSelected);
        Screens.touch(enable);
        Screens.touch(DialogClicks.shown(host).getView().findViewById(com.syvolin.base.R.id.btnAntsDialogRight));
        SignedIn.until(() -> !((BaseActivity) host).isLoading());
        Screens.touch(host.findViewById(R.id.btnTimelapsedPhotos));
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        TimelapsedFragment tab = CloudVideoJobsTest.shown(album.getSupportFragmentManager(), TimelapsedFragment.class);
        SignedIn.until(() -> tab.items.stream().anyMatch(video -> !video.clicked));
        TimelapsedPhotography job = tab.items.stream().filter(video -> !video.clicked).findFirst().get();
        SignedIn.until(() -> { // a touch that the list's refresh from the cloud cancels is made again
            RecyclerView.ViewHolder row = tab.alertList.findViewHolderForAdapterPosition(tab.items.indexOf(job) + 1);
            if (row != null) {
                Screens.touch(row.itemView);
            }
            return tab.items.get(tab.items.indexOf(job)).clicked;
        });
        SignedIn.until(() -> shadowOf(album).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(TimelapsedAlertVideoPlayActivity.class, shadowOf(album).getNextStartedActivity())
                .setup().get();
    }

    /** The length in ms that an MP4 file's movie header (version 0) gives. */
    private static long length(String path) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(path));
        int at = new String(file, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
        return ByteBuffer.wrap(file).getInt(at + 16) * 1000L / ByteBuffer.wrap(file).getInt(at + 12);
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aStoppedTimelapsePlaysItsLengthToTheEndAndIsCut() throws Exception {
        CameraDevice camera = BoundCamera.bind("30"); // server model 30: y30, which records time-lapses
        TimelapsedAlertVideoPlayActivity player = shootStopAndDownload(camera, 1, 5); // 1 h into 10 s
        TextView length = player.findViewById(com.syvolin.cloud.R.id.videoTotalTime);
        TextView played = player.findViewById(com.syvolin.cloud.R.id.videoPlayTime);
        SignedIn.until(() -> "00:10".equals(length.getText().toString()));
        long start = ((TimelapsedPhotography) player.getIntent().getParcelableExtra("alertInfo")).startTime * 1000L;
        String span = ((TextView) player.findViewById(R.id.tvSubtitle)).getText().toString();
        String from = DateTimeUtil.formatDateTime12h(start) + " - "; // stopped within a minute of its start, not an hour on
        assertTrue(span, span.equals(from + DateTimeUtil.formatDateTime12h(start))
                || span.equals(from + DateTimeUtil.formatDateTime12h(start + 60000)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("00:10", played.getText().toString());

        Screens.touch(player.findViewById(R.id.alertEdit));
        VideoClipActivity clip = Robolectric.buildActivity(VideoClipActivity.class, shadowOf(player).getNextStartedActivity())
                .setup().get();
        TextView selected = clip.findViewById(R.id.tvClipDuration);
        SignedIn.until(() -> "10 s selected".equals(selected.getText().toString()));
        View section = clip.findViewById(R.id.videoClipView);
        Screens.finger(section, MotionEvent.ACTION_DOWN, section.getWidth() - 1); // the section's right handle, to the middle
        Screens.finger(section, MotionEvent.ACTION_MOVE, section.getWidth() / 2f);
        Screens.finger(section, MotionEvent.ACTION_UP, section.getWidth() / 2f);
        int seconds = Integer.parseInt(selected.getText().toString().split(" ")[0]);
        assertTrue(seconds > 0 && seconds < 10);
        Screens.scrollToAndTouch(clip.findViewById(R.id.btnNext));
        SignedIn.until(() -> shadowOf(clip).peekNextStartedActivity() != null);
        VideoInfo cut = shadowOf(clip).getNextStartedActivity().getParcelableExtra("videoInfo");
        assertEquals((seconds + 1) * 1000L, length(cut.filePath)); // the section, then a second of credit

        TimelapsedAlertVideoPlayActivity another = shootStopAndDownload(camera, 2, 1); // 2 h into 6 s
        TextView anotherLength = another.findViewById(com.syvolin.cloud.R.id.videoTotalTime);
        SignedIn.until(() -> "00:06".equals(anotherLength.getText().toString()));
    }

    /** When the camera goes off the network while the album's time-lapse list of today is shown, a pull on the list
     * ends its refresh and keeps the time-lapse stored before. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void aPullAfterTheCameraWentOffEndsAndKeepsTheStoredTimelapse() {
        CameraDevice camera = BoundCamera.bind("30");
        shootStopAndDownload(camera, 1, 5);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("IS_TIMELAPSED", true))
                .setup().get();
        SignedIn.until(() -> CloudVideoJobsTest.shown(album.getSupportFragmentManager(), TimelapsedFragment.class) != null);
        TimelapsedFragment tab = CloudVideoJobsTest.shown(album.getSupportFragmentManager(), TimelapsedFragment.class);
        SignedIn.until(() -> !tab.items.isEmpty());
        int stored = tab.items.size();

        TestAntsApplication.cloud.setOnline(camera.getUid(), false);
        camera.setOnline(false);
        AtomicReference<Object> listed = new AtomicReference<>();
        DeviceManager.getDeviceManager().getMyDeviceList().subscribe(listed::set, listed::set);
        SignedIn.until(() -> listed.get() != null);
        // A y30 takes its online state from the P2P status query, not the cloud's list; that query's answer:
        DeviceManager.getDeviceManager().getDeviceByUid(camera.getUid()).isOnline = false;
        assertFalse(DeviceManager.getDeviceManager().hasOnlineDevice());

        View list = tab.pullToRefresh;
        float x = list.getWidth() / 2f;
        Screens.finger(list, MotionEvent.ACTION_DOWN, x, 100);
        Screens.finger(list, MotionEvent.ACTION_MOVE, x, 110);
        Screens.finger(list, MotionEvent.ACTION_MOVE, x, 700);
        Screens.finger(list, MotionEvent.ACTION_UP, x, 700);
        TextView header = (TextView) ((ViewGroup) tab.pullToRefresh.getChildAt(0)).getChildAt(1);
        String loading = album.getString(R.string.system_loading);
        assertEquals(loading, header.getText().toString());
        SignedIn.until(() -> !loading.equals(header.getText().toString()));
        assertEquals(stored, tab.items.size());
    }
}
