/*
 * event polls the test cloud's reports for up to 10 s, scanning only the entries after index seen.
 * It returns the first event whose c field matches, with the whole report attached under report.
 * seen is set to the report count before anything is sent, so reports from earlier work are
 * skipped. The test marks Wi-Fi as the active network, sends one click event and two value events,
 * then checks event fields and common report fields.
 */
package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvania.yicamera.TestAntsApplication;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's events reach the log host's info.gif with the common parameters. */
@RunWith(RobolectricTestRunner.class)
public class StatisticHelperJobTest {
    /**
     * Count of reports that existed before the events were sent; it is never advanced, so each
     * poll rescans from this index.
     */
    private int seen;

    private JSONObject event(String name) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            List<JsonObject> reports = TestAntsApplication.cloud.reports();
            for (JsonObject r : reports.subList(seen, reports.size())) {
                // Each report's data is a string holding JSON, whose own data array is read only
                // at index 0, so a later event in the same report is not seen.
                JSONObject e = new JSONObject(r.get("data").getAsString()).getJSONArray("data").getJSONObject(0);
                if (name.equals(e.optString("c"))) {
                    e.put("report", new JSONObject(r.toString()));
                    return e;
                }
            }
            Thread.sleep(20);
        }
        // After 10 s without a match, the test fails naming the event.
        throw new AssertionError(name + " never reported");
    }

    @Test
    public void eventsAndValuesReachTheLogHost() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        seen = TestAntsApplication.cloud.reports().size();
        // The click event must come back with t set to e and result set to success; p and aid are
        // checked at report level.
        StatisticHelper.reportClickEvent(RuntimeEnvironment.getApplication(), StatisticHelper.ClickEvent.PAGE_HOME);
        JSONObject home = event("PageHome");
        assertEquals("e", home.getString("t"));
        assertEquals("success", home.getString("result"));
        JSONObject report = home.getJSONObject("report");
        assertEquals("android", report.getString("p"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.getString("aid"));

        HashMap<String, String> map = new HashMap<>();
        map.put("model", "m1");
        StatisticHelper.reportCalculateEvent(RuntimeEnvironment.getApplication(), "WatchTime", map, 42);
        // Two value events are sent and only WatchTime is looked up; its value 42 and the map's
        // model entry travel inside the event.
        StatisticHelper.reportCalculateEvent(RuntimeEnvironment.getApplication(), "Negative", map, -1);
        JSONObject watch = event("WatchTime");
        assertEquals("n", watch.getString("t"));
        assertEquals(42, watch.getLong("v"));
        assertEquals("m1", watch.getString("model"));
    }
}
