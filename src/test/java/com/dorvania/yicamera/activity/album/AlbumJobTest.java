package com.dorvania.yicamera.activity.album;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.base.UserManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J85: the album lists the photos the app saved and opens one in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class AlbumJobTest {

    @Test
    public void aSavedPhotoIsListedAndOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalCacheDir() + "/DCIM/YiCamera/" + UserManager.getInstance().getUserInfo().getUserId());
        dir.mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 9, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(dir, "20261215101010123.jpg"));
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        SignedIn.until(() -> ((GridView) album.findViewById(R.id.photoGridView)).getAdapter() != null);
        GridView grid = album.findViewById(R.id.photoGridView);
        for (int i = 0; i < grid.getAdapter().getCount() && shadowOf(album).peekNextStartedActivity() == null; i++) {
            grid.performItemClick(null, i, 0);
        }
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity shown = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        assertEquals(false, shown.isFinishing());
    }
}
