/*
 * save writes one TrafficInfo record into TrafficReportManager for a day offset and a network
 * flag. The screen is then built and its two labels are read. Records with isWifi 1 add to the
 * Wi-Fi label, and records with 0 add to the other network's label.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.dorvania.yicamera.DialogClicks;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.TrafficInfo;
import com.dorvania.yicamera.db.TrafficReportManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The traffic screen totals the last 15 days per network (MB, GB from 1024 MB) and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatisticsActivityJobTest {
    /**
     * uid is empty, and the id joins the day start, uid and flag, so records on different days or
     * networks get different ids.
     */
    private static void save(int daysAgo, int isWifi, double mb) {
        TrafficInfo info = new TrafficInfo();
        info.uid = "";
        info.did = "cam1";
        info.time = DateTimeUtil.getStartOfDaysAgo(daysAgo);
        info.isWifi = isWifi;
        info.id = info.time + info.uid + info.isWifi;
        info.megabytes = mb;
        TrafficReportManager.getInstance().saveTraffic(info);
    }

    private static String text(TrafficStatisticsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void totalsPerNetworkThenDelete() {
        // Wi-Fi gets 1536 + 512 = 2048 MB, shown as 2.0GB. The other network's 12.34 MB shows as
        // 12.3MB. The 500 MB record from twenty days back lies outside the window and is not
        // added.
        save(0, 1, 1536);
        save(3, 1, 512);
        save(1, 0, 12.34);
        save(20, 0, 500);

        TrafficStatisticsActivity screen = Robolectric.buildActivity(TrafficStatisticsActivity.class).setup().get();
        assertEquals("2.0GB", text(screen, R.id.tStatisticsWifiFlow));
        assertEquals("12.3MB", text(screen, R.id.tStatisticsNetFlow));

        screen.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation and the right dialog button confirms it. After that the
        // label reads 0MB, and every daily value in the list returned for argument 1 is zero.
        DialogClicks.right(screen);
        assertEquals("0MB", text(screen, R.id.tStatisticsWifiFlow));
        for (double day : TrafficReportManager.getInstance().getDailyTrafficList(1)) {
            assertTrue(day == 0);
        }
    }
}
