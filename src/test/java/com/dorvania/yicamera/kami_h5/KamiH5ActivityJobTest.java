package com.dorvania.yicamera.kami_h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.dorvania.yicamera.Cameras;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.fragment.DeviceListJobsTest;
import com.dorvania.yicamera.bean.UserInfo;
import com.syvolin.cloud.newCloud.activity.PurchaseJobsTest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import wendu.dsbridge.DWebView;

/**
 * A kit's row on home opens its page; the kit pages are the bundled H5 app in a DWebView; its requests to the vendor cloud go through the native
 * bridge. Robolectric runs no JavaScript, so the test makes the page's bridge call itself.
 */
@RunWith(RobolectricTestRunner.class)
public class KamiH5ActivityJobTest {

    @Test
    @Config(qualifiers = "w393dp-h851dp")
    public void thePageLoadsAndItsCloudRequestIsAnsweredThroughTheBridge() throws Exception {
        UserInfo user = SignedIn.user();
        Cameras.bind("TNPUSAQ-555555-ABCDE", "did555555", "w10");
        // Home lists the W10 among the kits; its row opens the kit's detail page.
        MainActivity main = DeviceListJobsTest.tapFirst(5);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("TNPUSAQ-555555-ABCDE", intent.getStringExtra(KamiH5Activity.Companion.getUidKey()));
        assertEquals(KamiH5Activity.Companion.getDetailPage(), intent.getStringExtra(KamiH5Activity.Companion.getPageKey()));
        KamiH5Activity page = Robolectric.buildActivity(KamiH5Activity.class, intent).setup().get();
        DWebView web = page.findViewById(R.id.dWebview);
        assertEquals("file:///android_asset/kami_h5/index.html", shadowOf(web).getLastLoadedUrl());

        JSONObject request = new JSONObject().put("url", "/v4/devices/list?seq=1&userid=" + user.getUserName())
                .put("method", "GET");
        String answer = (String) PurchaseJobsTest.pageCalls(web, "onAjaxRequest", request, "gotDevices");
        assertEquals(0, new JSONObject(answer).getInt("code"));
        SignedIn.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("gotDevices("));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("TNPUSAQ-555555-ABCDE"));

        // A GET without a query string is sent too, and the page hears the answer.
        PurchaseJobsTest.pageCalls(web, "onAjaxRequest", new JSONObject().put("url", "/v4/devices/list").put("method", "GET"), "gotAnswer");
        SignedIn.until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("gotAnswer("));
    }
}
