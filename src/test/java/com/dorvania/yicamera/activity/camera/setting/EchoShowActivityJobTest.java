package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dorvania.yicamera.BoundCamera;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.Screens;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.fragment.CameraSettingFragmentJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Echo Show row of the camera's settings (opened from its gear on home; the model's config enables it)
 * opens the linking page for the camera (from the H5 server setting). The linking itself happens in that web page
 * and the Amazon account, which no stand-in here serves.
 */
@RunWith(RobolectricTestRunner.class)
public class EchoShowActivityJobTest {

    @Test
    public void theEchoShowRowOpensTheLinkingPageForTheCamera() throws Exception {
        String uid = BoundCamera.bind("yunyi.camera.v1").getUid();
        CameraSettingActivity settings = CameraSettingFragmentJobTest.open(CameraSettingFragmentJobTest.settingsFromHome());
        Intent next = Screens.tapRow(settings, R.id.llEchoShow, EchoShowActivity.class);
        assertEquals(uid, next.getStringExtra("uid"));

        EchoShowActivity page = Robolectric.buildActivity(EchoShowActivity.class, next).setup().get();
        WebView web = page.findViewById(R.id.dWebview);
        assertEquals(TestAntsApplication.cloud.url() + "/home/#/echoShow", shadowOf(web).getLastLoadedUrl());
        java.net.HttpURLConnection opened = (java.net.HttpURLConnection) new java.net.URL(
                shadowOf(web).getLastLoadedUrl()).openConnection();
        assertEquals(200, opened.getResponseCode());
        assertTrue(opened.getContentType().startsWith("text/html"));
    }
}
