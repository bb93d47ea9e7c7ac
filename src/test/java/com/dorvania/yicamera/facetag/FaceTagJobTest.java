/*
 * Binds an h20 camera, opens home, and waits until FaceTagManager holds a signed-in user id. It
 * then writes a face picture, a feature file and an info file into the cache and passes them to
 * FaceTagActivity as a FaceImage extra. After Save it reads the face id from the activity's result
 * and checks the stored name and the two cloud uploads. It then opens FaceAllActivity for the same
 * camera and checks the tab backgrounds. Each asynchronous step is polled with SignedIn.until
 * before the next one runs.
 */
package com.dorvania.yicamera.facetag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.face.FaceAllActivity;
import com.dorvania.yicamera.facetag.view.FaceTagActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.camera.CameraDevice;

/** After the device list loaded, a face from an alert is tagged with a name; its picture and the camera's feature package go up,
 * and the camera's list of all faces shows it among the tagged ones, on the tab that looks chosen as it opens. */
@RunWith(RobolectricTestRunner.class)
public class FaceTagJobTest {

    /** The colour a tab shows behind its name (null with no background). */
    private static Integer look(View tab) {
        // getCurrent resolves the background to the drawable for the tab's present state. A
        // current drawable that is not a GradientDrawable would throw ClassCastException here.
        Drawable background = tab.getBackground();
        return background == null ? null : ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor();
    }

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void anUntaggedFaceIsTagged() throws Exception {
        CameraDevice camera = BoundCamera.bind("h20");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the user id is set, so the tag screen starts with a known user.
        SignedIn.until(() -> !android.text.TextUtils.isEmpty(FaceTagManager.getInstance().userId));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face1");
        dir.mkdirs();
        File image = new File(dir, "face.jpg");
        // Writes an 8×8 RGB JPEG with ImageIO. The feature and info files get minimal contents:
        // four bytes and an empty JSON object.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", image);
        Files.write(new File(dir, "face.feature").toPath(), new byte[] {1, 2, 3, 4});
        Files.write(new File(dir, "face.info").toPath(), "{}".getBytes());
        // The FaceImage arguments are the picture, feature and info paths in that order. directory
        // keeps only the folder name, "face1", and alertId matches the "key_alert_id" extra.
        FaceImage face = new FaceImage(image.getPath(), dir + "/face.feature", dir + "/face.info");
        face.directory = dir.getName();
        face.alertId = "100";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceTagActivity.class)
                .putExtra("key_face_image", face).putExtra("key_alert_id", "100").putExtra("uid", camera.getUid());
        FaceTagActivity tag = Robolectric.buildActivity(FaceTagActivity.class, intent).setup().get();
        ((EditText) tag.findViewById(R.id.tagname)).setText("Ann");
        tag.findViewById(R.id.save).performClick();
        // The activity finishes once the save is done, so the result intent is read only after
        // this.
        SignedIn.until(tag::isFinishing);

        // The default of -1 applies only when the result carries no face id.
        long faceId = shadowOf(tag).getResultIntent().getLongExtra("key_face_id", -1);
        assertEquals("Ann", FaceTagManager.getInstance().getFaceTagById(faceId).facename);
        // Uploads are found by name prefix: "face-" for the picture and "feature-" for the feature
        // package.
        assertNotNull(TestAntsApplication.cloud.uploadedText("face-"));
        assertNotNull(TestAntsApplication.cloud.uploadedText("feature-"));

        FaceAllActivity all = Robolectric.buildActivity(FaceAllActivity.class,
                new Intent().putExtra("uid", camera.getUid())).setup().get();
        SignedIn.until(() -> all.findViewById(R.id.faceRv) != null);
        RecyclerView tagged = all.findViewById(R.id.faceRv);
        // Exactly one item is expected in the tagged list: the face tagged above.
        SignedIn.until(() -> tagged.getAdapter() != null && tagged.getAdapter().getItemCount() == 1);
        // It opens on the tagged tab, which looks chosen; a touch on the other tab swaps the looks, and back again.
        View tabTagged = all.findViewById(R.id.tvTagged);
        View tabUntagged = all.findViewById(R.id.tvUnTagged);
        // The tagged tab's colour is recorded once. Each swap then expects that colour on the
        // chosen tab and no background on the other.
        Integer chosen = look(tabTagged);
        assertNotNull(chosen);
        assertNull(look(tabUntagged));
        Screens.touch(tabUntagged);
        assertEquals(chosen, look(tabUntagged));
        assertNull(look(tabTagged));
        // Waits for the untagged list's load to end before switching back.
        SignedIn.until(() -> !all.isLoading());
        Screens.touch(tabTagged);
        assertEquals(chosen, look(tabTagged));
        assertNull(look(tabUntagged));
    }
}
