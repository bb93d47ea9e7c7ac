/*
 * Robolectric tests cover an alert clip's player screen and face alerts opened from the Alerts
 * tab. The first test builds the player from an intent that carries a clip file and an Alert. It
 * presses save, share and edit in turn, checking the album folder and each started intent. The
 * second test raises a two-face alert on a bound camera through the test cloud and opens it from
 * the Alerts tab. It then follows the started intents from the row to the player, the face viewer
 * and the face list, building each screen from the previous one's intent. The private helpers read
 * bitmap sizes and the page in view, so the waits can poll until pictures load.
 */
package com.dorvania.yicamera.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.FaceManageActivity;
import com.dorvania.yicamera.activity.album.FaceViewerActivity;
import com.dorvania.yicamera.activity.album.VideoClipActivity;
import com.dorvania.yicamera.activity.album.VideoClipJobTest;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.util.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.camera.CameraDevice;

/** A downloaded alert clip plays, is saved to the album, is shared and goes on to the clip editor; a face alert
 * opened from the Alerts tab shows its faces in its row's picture and its face row, a tapped face in the face viewer,
 * and the face list that the viewer opens shows them too. */
@RunWith(RobolectricTestRunner.class)
public class AlertClipJobTest {

    @Test
    public void theClipIsSavedSharedAndOpensInTheEditor() throws Exception {
        Alert alert = new Alert();
        alert.setDeviceUid("TNPUSAQ-333333-ABCDE");
        alert.setTime(1765792800000L);
        alert.setVideoUrls("http://127.0.0.1/clip.mp4");
        // The extras give the player a clip file on disk, the alert it belongs to, and a nickname
        // for the camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageAlertVideoPlayActivity.class)
                .putExtra("path", VideoClipJobTest.video(3).getPath())
                .putExtra("alertInfo", alert)
                .putExtra("nickname", "Door");
        MessageAlertVideoPlayActivity player = Robolectric.buildActivity(MessageAlertVideoPlayActivity.class, intent).setup().get();

        // The wait below passes only when the folder holds exactly one file, so the test relies on
        // the folder starting empty.
        File dcim = new File(FileUtils.getDcimPath());
        Screens.touch(player.findViewById(R.id.alertSave));
        // Saving may complete later, so the test polls instead of checking right after the touch.
        SignedIn.until(() -> dcim.list() != null && dcim.list().length == 1);
        assertTrue(dcim.listFiles()[0].getName().endsWith(".mp4"));

        Screens.touch(player.findViewById(R.id.alertShare));
        // getNextStartedActivity removes the intent it returns, so the edit check below sees only
        // what the edit press started.
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        // The share carries a media-store content URI for the video rather than the file path.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/video/"));

        Screens.touch(player.findViewById(R.id.alertEdit));
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoClipActivity.class.getName(), edit.getComponent().getClassName());
    }

    @Test
    public void aFaceAlertsFacesShowInItsRowTheViewerAndTheFaceList() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: bytes that are no picture (a tar) decode to none
        CameraDevice camera = BoundCamera.bind("h20");
        String clip = com.dorvania.yicamera.fragment.AlertsTabJobTest.uploadClip("face-alert-clip.mp4");
        TestAntsApplication.cloud.raiseFaceAlert(camera.getUid(), 2, clip); // face i: (16 + 8i) x 16
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbAlertTab).performClick();
        // The alert list exists only after the tab opens, so the wait checks for the view before
        // counting its children. Two children are the header and the single alert row.
        SignedIn.until(() -> main.findViewById(R.id.cameraAlertList) != null
                && ((RecyclerView) main.findViewById(R.id.cameraAlertList)).getChildCount() == 2);
        View row = ((RecyclerView) main.findViewById(R.id.cameraAlertList)).getChildAt(1); // past the header
        SignedIn.until(() -> ((ImageView) row.findViewById(R.id.messageItemAlertImg)).getDrawable() instanceof BitmapDrawable);
        // width returns -1 until the strip holds a bitmap, so this wait ends only once the faces
        // have been drawn into it.
        SignedIn.until(() -> width(row.findViewById(R.id.ivFaces)) > 0); // its faces composed into one picture
        View strip = row.findViewById(R.id.ivFaces); // shown in the strip's proportions, 550 x 122
        // 550 / 122 is about 4.51, and the drawn strip must match that ratio within 0.1.
        assertEquals(550f / 122, strip.getWidth() / (float) strip.getHeight(), 0.1f);
        // Clearing the intents started earlier leaves only the one the row touch starts for the
        // wait below.
        shadowOf(main).clearNextStartedActivities();
        Screens.touch(row);
        SignedIn.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        MessageAlertVideoPlayActivity player = Robolectric.buildActivity(MessageAlertVideoPlayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ViewGroup faces = player.findViewById(R.id.facelist);
        // From the sizes raised above, face 0 is 16 wide and face 1 is 24 wide, so the row lists
        // them in alert order.
        SignedIn.until(() -> faces.getChildCount() == 2 && width(faces.getChildAt(0)) == 16 && width(faces.getChildAt(1)) == 24);
        faces.getChildAt(1).performClick();
        FaceViewerActivity viewer = Robolectric.buildActivity(FaceViewerActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        ViewPager pages = viewer.findViewById(R.id.mViewPager);
        // Clicking the second face opens the viewer on page index 1.
        assertEquals(1, pages.getCurrentItem());
        // With face 1 at 24 x 16, the cross products are 24 x 2 = 48 and 16 x 3 = 48, so the 3:2
        // check holds without dividing.
        SignedIn.until(() -> shown(pages, 3, 2)); // face 1 is 24 x 16

        viewer.findViewById(R.id.save).performClick();
        FaceManageActivity list = Robolectric.buildActivity(FaceManageActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        SignedIn.until(() -> {
            RecyclerView grid = list.findViewById(com.syvolin.babycam.R.id.recyclerView);
            return grid != null && grid.getChildCount() == 2 && loaded(grid.getChildAt(0)) && loaded(grid.getChildAt(1));
        });
    }

    /**
     * Returns the pixel width of the view's bitmap, or -1 while it shows no bitmap. A real width
     * is never -1, so the waits keep polling until a picture arrives. A view that is not an
     * ImageView throws ClassCastException.
     */
    private static int width(View face) {
        Drawable d = ((ImageView) face).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    /** The page in view shows a picture of the given proportions. */
    private static boolean shown(ViewPager pages, int w, int h) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            Drawable d = ((ImageView) pages.getChildAt(i)).getDrawable();
            // The page in view is the child whose left edge equals the pager's scroll offset. A
            // page without a bitmap yet is skipped, so the method returns false and the wait tries
            // again.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX() && d instanceof BitmapDrawable) {
                // Comparing width x h with height x w checks the ratio in integers, with no
                // rounding.
                return ((BitmapDrawable) d).getBitmap().getWidth() * h == ((BitmapDrawable) d).getBitmap().getHeight() * w;
            }
        }
        return false;
    }

    /**
     * A cell counts as loaded once its face image holds a bitmap drawable.
     */
    private static boolean loaded(View cell) {
        return ((ImageView) cell.findViewById(R.id.faceImage)).getDrawable() instanceof BitmapDrawable;
    }
}
