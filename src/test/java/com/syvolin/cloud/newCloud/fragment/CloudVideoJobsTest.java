package com.syvolin.cloud.newCloud.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;
import com.syvolin.cloud.newCloud.activity.CloudVideoDownloadActivity;
import com.syvolin.cloud.newCloud.bean.CloudRecordInfo;
import com.syvolin.cloud.newCloud.download.CloudRecordDbManager;
import com.syvolin.cloud.newCloud.download.CloudRecordManager;
import com.syvolin.cloud.newCloud.media.CloudVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J44 the day's cloud recordings list and play under the camera's name, J46 one is downloaded (the stand-in serves them AES-128 encrypted),
 * J47 a day's recordings are deleted. */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoJobsTest {
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        Cameras.await(250, done);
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
    public void todaysRecordingsListAndPlay() throws Exception {
        recorded("CAMCV1", System.currentTimeMillis() - 120000);
        CloudVideoActivity a = Robolectric.buildActivity(CloudVideoActivity.class,
                new Intent().putExtra("uid", "CAMCV1")).create().start().postCreate(null).resume().get();
        CloudVideoView video = a.findViewById(R.id.video_view);
        await(() -> video.getVisibility() == View.VISIBLE && ((ViewGroup) video).getChildCount() > 0);
        for (int i = 0; i < ((ViewGroup) video).getChildCount(); i++) {
            View v = ((ViewGroup) video).getChildAt(i);
            if (v instanceof TextureView) {  // the phone shows the player's surface
                ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
            }
        }
        await(() -> video.getDuration() > 0);
        assertEquals(60000, video.getDuration());
        // The view names the camera by its name (the stand-in names a camera after its model on binding).
        assertEquals("yunyi.camera.y20", ((TextView) a.findViewById(R.id.camera_name_tv)).getText().toString());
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

    static <T> T shown(androidx.fragment.app.FragmentManager fm, Class<T> type) {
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
        a.findViewById(R.id.ibCloudDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(a.getSupportFragmentManager(), DeleteVideoDialog.class).requireView().findViewById(R.id.tvAllDayVideo)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(a.getSupportFragmentManager(), com.syvolin.base.ui.SimpleDialog.class).requireView()
                .findViewById(R.id.btnAntsDialogRight).performClick();
        await(() -> TestAntsApplication.cloud.cloudVideoCount("CAMCV3") == 0);
        assertEquals(0, TestAntsApplication.cloud.cloudVideoCount("CAMCV3"));
    }
}
