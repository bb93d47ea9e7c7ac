package com.syvolin.cloud.newCloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.dorvania.yicamera.TestAntsApplication;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.activity.CloudImageIndexActivity;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J45: the cloud video's index entry (it reads "Cloud pictures") opens the image index, which the pictures of a paid camera's alerts fill;
 * tapping one returns its time to seek to. */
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
        CloudVideoActivity cloud = Robolectric.buildActivity(CloudVideoActivity.class,
                new Intent().putExtra("uid", "CAMII1")).create().start().postCreate(null).resume().get();
        android.view.View index = cloud.findViewById(R.id.tvAiIndexText);
        androidx.recyclerview.widget.RecyclerView days = cloud.findViewById(R.id.recDateView);
        CloudVideoJobsTest.await(() -> index.isEnabled() && recordedDayShown(days));
        assertEquals(cloud.getString(R.string.cloud_AI), ((android.widget.TextView) index).getText().toString());
        index.performClick();
        Intent opened = shadowOf(cloud).getNextStartedActivity();
        assertEquals(CloudImageIndexActivity.class.getName(), opened.getComponent().getClassName());
        CloudImageIndexActivity a = Robolectric.buildActivity(CloudImageIndexActivity.class, opened).setup().get();
        GridView grid = a.findViewById(R.id.cloudImageGridView);
        CloudVideoJobsTest.await(() -> grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount() && !a.isFinishing(); i++) {  // the first picture, past its header
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        long seek = shadowOf(a).getResultIntent().getLongExtra("CLOUD_SEEK_TIME", 0);
        assertEquals(raised / 1000, seek / 1000, 1);  // the alert's own time, however long the screens took
    }

    /** The day strip marks a day with a recording (its dot). */
    private static boolean recordedDayShown(androidx.recyclerview.widget.RecyclerView days) {
        days.measure(1080, 200);
        days.layout(0, 0, 1080, 200);
        for (int i = 0; i < days.getChildCount(); i++) {
            android.view.View day = days.getChildAt(i);
            if (day.getVisibility() == android.view.View.VISIBLE
                    && day.findViewById(R.id.ivDot).getVisibility() == android.view.View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
