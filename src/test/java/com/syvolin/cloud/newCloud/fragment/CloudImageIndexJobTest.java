package com.syvolin.cloud.newCloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.dorvania.yicamera.TestAntsApplication;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.activity.CloudImageIndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J45: the pictures of a paid camera's alerts fill the image index; tapping one returns its time to seek to. */
@RunWith(RobolectricTestRunner.class)
public class CloudImageIndexJobTest {
    @Test
    public void alertPictureSeeksCloudVideo() throws Exception {
        long start = System.currentTimeMillis() - 120000;
        CloudVideoJobsTest.recorded("CAMII1", start);
        long raised = System.currentTimeMillis();
        TestAntsApplication.cloud.raiseAlert("CAMII1", 0, 1, TestAntsApplication.cloud.url() + "/pic/a.jpg", "");
        // the alerts the app synced (its message list does this) are the index's pictures
        com.syvolin.cloud.Cameras.first(com.dorvania.yicamera.alert.AlertRepository2.Companion.fetchAlertList(
                com.dorvania.yicamera.base.UserManager.getInstance().getUserInfo().getUserName(), "CAMII1", 0,
                System.currentTimeMillis() + 60000));
        CloudImageIndexActivity a = Robolectric.buildActivity(CloudImageIndexActivity.class,
                new Intent().putExtra("uid", "CAMII1")).setup().get();
        GridView grid = a.findViewById(R.id.cloudImageGridView);
        CloudVideoJobsTest.await(() -> grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount() && !a.isFinishing(); i++) {  // the first picture, past its header
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        long seek = shadowOf(a).getResultIntent().getLongExtra("CLOUD_SEEK_TIME", 0);
        assertEquals(raised / 1000, seek / 1000, 1);  // the alert's own time, however long the screens took
    }
}
