package com.syvolin.cloud.newCloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.dorvania.yicamera.TestAntsApplication;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.cloud.R;
import com.syvolin.cloud.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The store pages (the one from the Cloud tab's subscribe button, for a camera that may take its free
 * service: that service's page, by the camera's name; the one from a face-detection camera on the
 * subscriptions page) ask Google Play / Alipay / WeChat for a plan; with none on the phone nothing is bought.
 * The task page's tasks: a page visited answers the task done on return; a rewarded ad shows nothing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /** What the store page does: calls a native method over the page bridge. */
    public static Object pageCalls(WebView web, String method, String data) throws Exception {
        return pageCalls(web, method, (Object) data, "cb");
    }

    /** The same, with the page's data (a string or a JSON object) and the name of its callback. */
    public static Object pageCalls(WebView web, String method, Object data, String callback) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return call.invoke(bridge, method,
                new org.json.JSONObject().put("data", data).put("callback", callback).toString());
    }

    /** The address a store page loaded: the H5 store that the app's params files name, which the H5 host setting puts
     * at the stand-in, and which it serves. */
    public static String storePage(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(TestAntsApplication.cloud.url() + "/#/"));
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        page.setReadTimeout(10_000);
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        return url;
    }

    /** The same for the store page that the intent opens. */
    public static String storePage(Intent opened) throws Exception {
        assertEquals(InternationalPurchaseActivity.class.getName(), opened.getComponent().getClassName());
        InternationalPurchaseActivity page = Robolectric.buildActivity(InternationalPurchaseActivity.class, opened)
                .setup().get();
        return storePage((WebView) page.findViewById(R.id.dWebview));
    }

    /** How a store page's address names a camera: its name and uid. */
    public static String cameraQuery(String uid) throws Exception {
        return "?name=" + java.net.URLEncoder.encode(
                com.dorvania.yicamera.db.DeviceManager.getInstance().getDeviceByUid(uid).nickName, "utf-8") + "&uid=" + uid;
    }

    @Test
    public void playBillingUnavailableLeavesThePlanUnpaid() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMBUY1", "yunyi.camera.y20");
        // the camera's cloud state and free-service offer, as the home screen's camera list loads them
        com.syvolin.cloud.newCloud.download.CloudManager cloudState = com.syvolin.cloud.newCloud.download.CloudManager.getInstance();
        Cameras.first(cloudState.queryDeviceStatuses());
        Cameras.first(cloudState.queryFreeCloudInfos("CAMBUY1"));
        CloudVideoActivity cloud = Robolectric.buildActivity(CloudVideoActivity.class,  // the Cloud tab's screen
                new Intent().putExtra("uid", "CAMBUY1")).create().start().postCreate(null).resume().visible().get();
        android.widget.TextView subscribe = cloud.findViewById(R.id.toActivate);
        Cameras.await(250, subscribe::hasOnClickListeners);  // live once the camera's cloud state is in
        shadowOf(Looper.getMainLooper()).idle();  // the camera has no plan: the tab offers one, a button the user sees
        assertTrue(subscribe.isShown() && subscribe.getWidth() > 0 && subscribe.getHeight() > 0);
        assertEquals(cloud.getString(R.string.cloud_empty_text_cloud_service_to_subscribe), subscribe.getText().toString());
        subscribe.performClick();
        Intent opened = shadowOf(cloud).getNextStartedActivity();
        assertEquals(InternationalPurchaseActivity.class.getName(), opened.getComponent().getClassName());
        InternationalPurchaseActivity a = Robolectric.buildActivity(InternationalPurchaseActivity.class, opened).setup().get();
        String page = storePage((WebView) a.findViewById(R.id.dWebview));  // its free service's page
        assertTrue(page, page.endsWith("#/toCloudActivate" + cameraQuery("CAMBUY1")));
        pageCalls(a.findViewById(R.id.dWebview), "startGooglePlayBilling",
                "{\"orderCode\":\"O1\",\"productID\":\"cloud_month\",\"isSubscriptionPayment\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        boolean tip = false;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            tip |= f instanceof SimpleDialog;
        }
        assertTrue(tip);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        pageCalls(a.findViewById(R.id.dWebview), "toAppBindDevice", "");  // the page's camera link: the cloud help page
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storePage(shadowOf(a).getNextStartedActivity()).endsWith("#/toCloudHelp"));
    }

    @Test
    public void chinaStoreWithoutAlipayPaysNothingAndOffersTheChargeCard() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        ChinaPurchaseActivity a = Robolectric.buildActivity(ChinaPurchaseActivity.class,
                new Intent().putExtra("path", TestAntsApplication.cloud.url() + "/store")).setup().get();
        WebView page = a.findViewById(R.id.dWebview);
        pageCalls(page, "aliPay", "O1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        pageCalls(page, "startChargeCard", "CAM1");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChargeCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CAM1", next.getStringExtra("uid"));
    }

    @Test
    public void faceServiceStoreWithoutWechatPaysNothing() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        Cameras.bind("CAMFACE1", "d201");
        CloudManagementActivity subscriptions = Robolectric.buildActivity(CloudManagementActivity.class).setup().get();
        subscriptions.findViewById(R.id.rb_device).performClick();
        androidx.recyclerview.widget.RecyclerView cameras = subscriptions.findViewById(R.id.recyclerView);
        Cameras.await(150, () -> cameras.getAdapter().getItemCount() > 0);
        cameras.measure(1080, 1920);
        cameras.layout(0, 0, 1080, 1920);
        cameras.getChildAt(0).performClick();  // a camera with face detection and no face service
        Intent opened = shadowOf(subscriptions).getNextStartedActivity();
        assertEquals(ChinaFacePurchaseActivity.class.getName(), opened.getComponent().getClassName());
        ChinaFacePurchaseActivity a = Robolectric.buildActivity(ChinaFacePurchaseActivity.class, opened).setup().get();
        pageCalls(a.findViewById(R.id.dWebview), "wechatPay", "O2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.payment_buy_no_wechat), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void taskPageVisitedIsAnsweredOnReturnAndAdsGrantNothing() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        org.robolectric.android.controller.ActivityController<TaskActivity> c = Robolectric.buildActivity(
                TaskActivity.class, new Intent().putExtra("path", TestAntsApplication.cloud.url() + "/task")).setup();
        WebView page = c.get().findViewById(R.id.dWebview);
        pageCalls(page, "taskShowAdVideo", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb(\"0\")", shadowOf(page).getLastEvaluatedJavascript());
        pageCalls(page, "taskOpenUrl", TestAntsApplication.cloud.url() + "/task/visit");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(TestAntsApplication.cloud.url() + "/task/visit", next.getStringExtra("path"));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb(\"1\")", shadowOf(page).getLastEvaluatedJavascript());
    }

    /** An ad of the GDT, TT, KS or LanRen platform that finds none to show: the page hears so. */
    @Test
    public void taskPageHearsWhenNoAdLoads() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        TaskActivity a = Robolectric.buildActivity(TaskActivity.class,
                new Intent().putExtra("path", TestAntsApplication.cloud.url() + "/task")).setup().get();
        WebView page = a.findViewById(R.id.dWebview);
        for (String platform : new String[]{"0", "1", "2", "3"}) {
            pageCalls(page, "taskShowAdVideoV2", "{\"platform\":\"" + platform + "\"}", "cb" + platform);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("cb" + platform + "(\"0\")", shadowOf(page).getLastEvaluatedJavascript());
        }
    }
}
