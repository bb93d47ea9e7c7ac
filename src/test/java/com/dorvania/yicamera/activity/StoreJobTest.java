/*
 * Checks that the subscriptions page's buy-a-camera link opens the shop, which shows only the mall
 * for the user's region and opens it in the web page. The test signs in and adds two mall entries.
 * It opens the subscriptions page and touches its Cameras tab and buy link. It then builds the
 * started shop from that intent, waits for its list, and clicks the first row. Finally it checks
 * that the web page's intent carries the region's mall address.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.TestAntsApplication;
import com.dorvania.yicamera.config.RegionManager;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.cloud.Cameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The subscriptions page's buy-a-camera link (its Cameras tab, with no camera) opens the shop, which lists the malls of the user's region and opens
 * the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobTest {
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w393dp-h851dp")
    public void tappedMallOpensInTheWebPage() throws Exception {
        com.dorvania.yicamera.SignedIn.user();
        // This entry is under the current region's code, so it is the one row expected to show and
        // the one the click should open.
        TestAntsApplication.cloud.addMallEntry(RegionManager.getCountryCode(), "Our mall", "http://127.0.0.1/mall/1");
        // This entry sits under a different code; the later count of exactly one row proves it is
        // left out.
        TestAntsApplication.cloud.addMallEntry("ZZ", "Elsewhere", "http://127.0.0.1/mall/2");
        com.syvolin.cloud.newCloud.activity.CloudManagementActivity subscriptions = Robolectric.buildActivity(
                com.syvolin.cloud.newCloud.activity.CloudManagementActivity.class).setup().get();
        // The loading message is removed from the layout once the page has loaded, so findViewById
        // returns null; touching tabs before that could hit a page not yet filled.
        com.dorvania.yicamera.SignedIn.until(() -> subscriptions.findViewById(R.id.loadingMessage) == null);
        com.dorvania.yicamera.Screens.touch(subscriptions.findViewById(R.id.rb_device));
        com.dorvania.yicamera.Screens.touch(subscriptions.findViewById(R.id.tv_buy_device));
        Intent opened = shadowOf(subscriptions).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), opened.getComponent().getClassName());
        StoreActivity a = Robolectric.buildActivity(StoreActivity.class, opened).setup().get();
        RecyclerView list = a.findViewById(R.id.store_rv);
        // This polls up to 150 times at 20 ms, about 3 s in all, idling the main looper each time
        // so callbacks posted by the list's load can run; it stops as soon as any row exists.
        for (int i = 0; i < 150 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // Measuring and laying out the list at 1080 by 1920 pixels creates its row views, so
        // getChildAt(0) below has a row to click.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), next.getComponent().getClassName());
        // The mall's address reaches the web page under the "path" extra.
        assertEquals("http://127.0.0.1/mall/1", next.getStringExtra("path"));
    }
}
