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

/** J50: the store page asks Google Play for a plan; with Play unavailable nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /** What the store page does: calls a native method over the page bridge. */
    static Object pageCalls(WebView web, String method, String data) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_dsbridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return call.invoke(bridge, method,
                new org.json.JSONObject().put("data", data).put("callback", "cb").toString());
    }

    @Test
    public void playBillingUnavailableLeavesThePlanUnpaid() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        InternationalPurchaseActivity a = Robolectric.buildActivity(InternationalPurchaseActivity.class,
                new Intent().putExtra("path", TestAntsApplication.cloud.url() + "/store")).setup().get();
        pageCalls(a.findViewById(R.id.dWebview), "startGooglePlayBilling",
                "{\"orderCode\":\"O1\",\"productID\":\"cloud_month\",\"isSubscriptionPayment\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        boolean tip = false;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            tip |= f instanceof SimpleDialog;
        }
        assertTrue(tip);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
