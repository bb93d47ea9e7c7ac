/*
 * Drives the album's panorama tab end to end under Robolectric against the test cloud. It binds a
 * camera, has the cloud raise a panorama, and waits for the tab to list it and for its image file
 * to exist. It then opens that item in the viewer and exercises save, share and delete in turn,
 * each step using the activity or intent the previous one produced.
 */
package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.message.PanoramicCaptureViewerActivity;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.base.util.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraDevice;

/** A panorama the camera uploaded is listed on the album's panorama tab, built from its frames, opened,
 * saved to the album, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PanoramicFragmentJobTest {

    @Test
    public void anUploadedPanoramaIsBuiltOpenedSavedSharedAndDeleted() throws Exception {
        CameraDevice camera = BoundCamera.bind("30"); // server model 30: y30, which takes panoramas
        TestAntsApplication.cloud.raisePanorama(camera.getUid(), 8);

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("IS_PANORAMA", true)).setup().get();
        // The tab is found by type among the album's fragments; get() throws if none is attached,
        // which fails the test.
        PanoramicFragment tab = (PanoramicFragment) album.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PanoramicFragment).findFirst().get();
        // The list fills asynchronously from the cloud, so the test waits before reading its first
        // item.
        SignedIn.until(() -> !tab.items.isEmpty());
        AlertInfo panorama = tab.items.get(0);
        File picture = new File(panorama.getImagePath(album));
        // The item can be listed before its picture is written, hence a second wait.
        SignedIn.until(picture::exists);

        tab.onItemClick(null, 1); // the list's first row below its header
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(PanoramicCaptureViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the viewer is built
        // from the captured intent.
        PanoramicCaptureViewerActivity shown = Robolectric.buildActivity(PanoramicCaptureViewerActivity.class, viewer)
                .setup().get();
        shown.findViewById(R.id.panoramicSave).performClick();
        File[] saved = new File(FileUtils.getYiCameraDcimDir()).listFiles((dir, name) -> name.endsWith(".jpg"));
        // The saved file's name is not known, so any .jpg of the same byte length counts as the
        // copy.
        assertTrue(Arrays.stream(saved).anyMatch(f -> f.length() == picture.length()));

        shown.findViewById(R.id.panoramicShare).performClick();
        Intent share = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Sharing must hand over a MediaStore image URI, not a file path.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/"));

        shown.findViewById(R.id.alertDelete).performClick();
        DialogClicks.right(shown);
        // The viewer finishes only after the delete completes, so this wait orders the preference
        // check after it.
        SignedIn.until(shown::isFinishing);
        assertTrue(PreferenceManager.getInstance().getBoolean("isDeletePanoramic", false)); // set once the cloud deleted it
    }
}
