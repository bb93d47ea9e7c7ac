package com.syvolin.cloud.newCloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.syvolin.cloud.Cameras;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.activity.CloudImageIndexActivity;
import com.syvolin.cloud.newCloud.bean.CloudImageInfo;
import com.syvolin.cloud.newCloud.download.CloudImageDbManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The pictures of a paid camera's alerts, which the cloud hands out with their key, show in the strip under the
 * home Cloud tab's video (several rows, which a finger scrolls) and in the image index that its entry ("Cloud
 * pictures") opens; a touch on one seeks the video to its time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures' pixels are decoded and drawn
public class CloudImageIndexJobTest {
    @org.junit.Rule
    public final org.junit.rules.TestRule midday = SignedIn.midday(); // recordings of minutes ago stand on today

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void alertPicturesShowAndSeekCloudVideo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SignedIn.user();
        Cameras.bind("CAMII1", "yunyi.camera.y20");
        Cameras.paidPlan("CAMII1");
        // One recording of five minutes holds the alerts' times, long after its start (where the video opens).
        long start = System.currentTimeMillis() - 240000;
        assertTrue(TestAntsApplication.cloud.uploadCloudVideo("CAMII1", start, start + 300000, new byte[3000]));
        long[] raised = new long[COLOURS.length]; // newest first, as the strip and the index list them
        for (int i = raised.length - 1; i >= 0; i--) {
            raised[i] = raise("ii-" + i + ".jpg", COLOURS[i]);
            Thread.sleep(1000); // a second later: the pictures are told apart by their second
        }
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Screens.touch(main.findViewById(com.dorvania.yicamera.R.id.rbCloudTab));
        SignedIn.until(() -> main.findViewById(R.id.cloudImageListView) != null);
        com.syvolin.cloud.newCloud.media.CloudVideoView video = main.findViewById(R.id.video_view);
        CloudVideoJobsTest.plays(video);
        com.dorvania.yicamera.view.CameraHistorySeekBar bar = main.findViewById(R.id.horizontalVideoSeekBar);
        ListView strip = main.findViewById(R.id.cloudImageListView);
        SignedIn.until(() -> strip.getCount() == COLOURS.length);
        assertEquals(main.getString(R.string.cloud_AI),
                ((android.widget.TextView) main.findViewById(R.id.tvAiIndexText)).getText().toString());

        // The strip, several rows high, shows the newest pictures and the third in part once a finger's swipe down on it
        // brings its top into view (the video opens before the pictures' times, so the strip may open at the oldest);
        // a finger's swipe up scrolls it inside the page and brings the third into view; a touch on that seeks the
        // video to its time.
        IntFunction<View> row = position -> strip.getChildAt(position - strip.getFirstVisiblePosition());
        SignedIn.until(() -> video.isPlaying() && strip.getChildCount() == COLOURS.length);
        swipe(strip, 250);
        SignedIn.until(() -> shows(row.apply(0).findViewById(R.id.itemCloudImageSrc), COLOURS[0])
                && shows(row.apply(1).findViewById(R.id.itemCloudImageSrc), COLOURS[1]));
        assertEquals(0, strip.getFirstVisiblePosition());
        assertTrue(row.apply(2).getBottom() > strip.getHeight());
        swipe(strip, -150);
        View third = row.apply(2);
        assertTrue(third.getTop() >= 0 && third.getBottom() <= strip.getHeight());
        SignedIn.until(() -> shows(third.findViewById(R.id.itemCloudImageSrc), COLOURS[2]));
        Screens.touch(third);
        SignedIn.until(() -> Math.abs(bar.getProgress() - raised[2] * 1000) < 500);

        // The index shows the pictures; back from it, the video goes on.
        CloudImageIndexActivity index = index(home);
        index.onBackPressed();
        back(home, index);

        // A touch on a picture of the index goes back to the video, which seeks to its time (the newest first: each away
        // from where the video is).
        for (int i = 0; i < COLOURS.length; i++) {
            index = index(home);
            Screens.touch(picture(index.findViewById(R.id.cloudImageGridView), i));
            back(home, index);
            long time = raised[i] * 1000;
            SignedIn.until(() -> Math.abs(bar.getProgress() - time) < 500);
        }
    }

    /** A picture the phone stored whose link has since expired gets a fresh link from the cloud as the index opens. */
    @Test
    public void expiredPictureLinkIsRenewed() throws Exception {
        SignedIn.user();
        Cameras.bind("CAMII2", "yunyi.camera.y20");
        Cameras.paidPlan("CAMII2");
        long time = TestAntsApplication.cloud.raiseAlert("CAMII2", 2, 1, TestAntsApplication.cloud.url() + "/files/ii.jpg", "");
        CloudImageIndexActivity index = indexOverExpired("CAMII2", time);
        List<CloudImageInfo> listed = ReflectionHelpers.getField(index, "imageList");
        assertEquals(1, listed.size());
        assertFalse(listed.get(0).isExpire());
    }

    /** The camera left the account (removed on another phone): the index's renewal of an expired link fails, and it
     * stops loading. */
    @Test
    public void failedLinkRenewalEndsLoading() throws Exception {
        com.dorvania.yicamera.bean.UserInfo user = SignedIn.user();
        Cameras.bind("CAMII3", "yunyi.camera.y20");
        AtomicReference<Object> removed = new AtomicReference<>();
        com.dorvania.yicamera.callback.CloudApi.deleteDevice(user.getUserName(), "", "CAMII3", user.loadToken(),
                user.getTokenSecret()).subscribe(removed::set);
        SignedIn.until(() -> removed.get() != null);
        indexOverExpired("CAMII3", System.currentTimeMillis() / 1000);
    }

    /** The index of a camera's pictures, opened over one the phone stored (time in seconds) with a link that expired a
     * minute ago; once it stopped loading (the clock stands still meanwhile: the loading shows at most 20 s). */
    private static CloudImageIndexActivity indexOverExpired(String uid, long time) throws Exception {
        CloudImageInfo stored = new CloudImageInfo();
        stored.uid = uid;
        stored.type = 2;
        stored.createTime = time * 1000;
        stored.id = uid + "_" + stored.createTime;
        stored.expireTime = System.currentTimeMillis() / 1000 - 60;
        stored.imageUrl = TestAntsApplication.cloud.url() + "/cloud/image?uid=" + uid + "&Expires=" + stored.expireTime;
        stored.imagePassword = "0123456789abcdef";
        assertTrue(CloudImageDbManager.getInstance().addCloudImageList(List.of(stored)));
        CloudImageIndexActivity index = Robolectric.buildActivity(CloudImageIndexActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        Cameras.await(250, () -> !index.isLoading());
        assertFalse(index.isLoading());
        return index;
    }

    /** Touches the Cloud tab's entry "Cloud pictures"; the index it opened (home stopped meanwhile), once it shows the
     * pictures. */
    private static CloudImageIndexActivity index(ActivityController<MainActivity> home) {
        Screens.scrollToAndTouch(home.get().findViewById(R.id.tvAiIndexText));
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(CloudImageIndexActivity.class.getName(), opened.getComponent().getClassName());
        home.pause().stop();
        CloudImageIndexActivity index = Robolectric.buildActivity(CloudImageIndexActivity.class, opened).setup().get();
        GridView grid = index.findViewById(R.id.cloudImageGridView);
        SignedIn.until(() -> shows(picture(grid, 0), COLOURS[0]) && shows(picture(grid, 1), COLOURS[1])
                && shows(picture(grid, 2), COLOURS[2]));
        return index;
    }

    /** A finger's swipe of dy px (up if negative) on the view's middle from near its bottom (up) or top (down); the
     * finger rests before it lifts, so nothing flings (a page's fling runs as it draws, which it never does here). */
    private static void swipe(View view, int dy) {
        float x = view.getWidth() / 2f;
        float y = dy < 0 ? view.getHeight() - 10 : 10;
        Screens.finger(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 3; i++) {
            Screens.finger(view, MotionEvent.ACTION_MOVE, x, y + dy * i / 3f);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.finger(view, MotionEvent.ACTION_MOVE, x, y + dy);
        Screens.finger(view, MotionEvent.ACTION_UP, x, y + dy);
    }

    /** The index closes; home comes back with its result. */
    private static void back(ActivityController<MainActivity> home, CloudImageIndexActivity index) {
        SignedIn.until(index::isFinishing);
        home.restart();
        shadowOf(home.get()).receiveResult(index.getIntent(), shadowOf(index).getResultCode(), shadowOf(index).getResultIntent());
        home.resume();
    }

    /** The pictures' colours, newest first. */
    private static final int[] COLOURS = {Color.BLUE, Color.RED, Color.GREEN};

    /** A camera's motion alert (type 2, which the strip and the index take only from the cloud's pictures, with their
     * key) whose picture (solid colour) it uploaded to the cloud; the alert's time (seconds). */
    private static long raise(String name, int colour) throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        String url = TestAntsApplication.cloud.url() + "/files/" + name;
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, put.getOutputStream());
        assertEquals(200, put.getResponseCode());
        return TestAntsApplication.cloud.raiseAlert("CAMII1", 2, 1, url, "");
    }

    /** The picture of the grid's cell n (past the day's headings), or null. */
    private static ImageView picture(GridView grid, int n) {
        for (int c = 0; c < grid.getChildCount(); c++) {
            ImageView p = grid.getChildAt(c).findViewById(R.id.ivImage);
            if (p != null && n-- == 0) {
                return p;
            }
        }
        return null;
    }

    /** The view shows a picture of this colour (as JPEG keeps it) that fills its 16:9 size. */
    private static boolean shows(ImageView view, int colour) {
        if (view == null || !(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return shown.getWidth() == view.getWidth() && shown.getHeight() == view.getHeight()
                && view.getWidth() * 9 == view.getHeight() * 16
                && Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }
}
