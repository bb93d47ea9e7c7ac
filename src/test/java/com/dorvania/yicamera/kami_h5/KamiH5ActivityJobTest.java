package com.dorvania.yicamera.kami_h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.SignedIn;
import com.dorvania.yicamera.activity.n10.bind.GatewayBindTutorialActivity;
import com.dorvania.yicamera.bean.UserInfo;
import java.lang.reflect.Method;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import wendu.dsbridge.DWebView;

/** J28: a kit page of the bundled H5 (here the W10 guide with no gateway yet): it is handed the user and its page,
 * asks the cloud through the app, and sends the user on to add a gateway. */
@RunWith(RobolectricTestRunner.class)
public class KamiH5ActivityJobTest {

    /** What the page's script does: window._dsbridge.call(name, {data, callback}). */
    private static String pageCalls(DWebView web, String name, Object data, String callback) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return (String) call.invoke(bridge, name, new JSONObject().put("data", data).put("callback", callback).toString());
    }

    @Test
    public void theNoGatewayPageLoadsAsksTheCloudAndLeadsToAddingAGateway() throws Exception {
        UserInfo user = SignedIn.user();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KamiH5Activity.Companion.start(host, null, KamiH5Activity.Companion.getNoGatewayPage());
        KamiH5Activity kami = Robolectric.buildActivity(KamiH5Activity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();

        DWebView web = kami.findViewById(R.id.dWebview);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/kami_h5/index.html", page.getLastLoadedUrl());
        kami.getAssets().open("kami_h5/index.html").close();
        page.getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(page.getLastEvaluatedJavascript().contains("\"NoGateWay\"];return h?h.apply(null,[\"UID\",\"MODEL\"])"));

        pageCalls(web, "onAjaxRequest", new JSONObject().put("method", "GET")
                .put("url", "v4/devices/list?seq=1&userid=" + user.getUserName()), "onList");
        SignedIn.until(() -> page.getLastEvaluatedJavascript().startsWith("onList("));
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("\\\"statusCode\\\":200"));

        pageCalls(web, "cameraBindGateway", "", "");
        Intent next = shadowOf(kami).getNextStartedActivity();
        assertEquals(GatewayBindTutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(kami.isFinishing());
    }
}
