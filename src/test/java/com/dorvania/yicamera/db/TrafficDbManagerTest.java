/*
 * Checks that TrafficDbManager, set up with the test application, keeps one row per record id and
 * keeps Wi-Fi and mobile traffic of the same day and camera apart. Three writes go in through
 * updateOrInsertTrafficInfo and are read back through getDaysTraffic.
 */
package com.dorvania.yicamera.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.dorvania.yicamera.bean.TrafficInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrafficDbManagerTest {

    /**
     * Every record gets user "user1" and camera "cam1". The callers build the id from the day,
     * user, camera and network flag, so two writes for the same day and network share an id.
     */
    private static TrafficInfo traffic(String id, long day, int isWifi, double mb) {
        TrafficInfo info = new TrafficInfo();
        info.id = id;
        info.uid = "user1";
        info.did = "cam1";
        info.time = day;
        info.isWifi = isWifi;
        info.megabytes = mb;
        return info;
    }

    @Test
    public void dayTrafficIsReplacedPerKeyAndKeptApartPerNetwork() {
        TrafficDbManager db = TrafficDbManager.getInstance();
        db.init(RuntimeEnvironment.getApplication());
        long day = 1_700_000_000_000L;

        // These two writes share an id, and the read below expects the second value (7.25) instead
        // of a second row. The third write has a different id because its isWifi is 0.
        db.updateOrInsertTrafficInfo(traffic(day + "user1cam1-1", day, 1, 3.5));
        db.updateOrInsertTrafficInfo(traffic(day + "user1cam1-1", day, 1, 7.25));
        db.updateOrInsertTrafficInfo(traffic(day + "user1cam1-0", day, 0, 1.0));

        // Start and end are the same day, and the network flag picks one of the two rows for cam1.
        List<TrafficInfo> wifi = db.getDaysTraffic(day, day, 1, "cam1");
        assertEquals(1, wifi.size());
        assertEquals(7.25, wifi.get(0).megabytes, 0.0001);
        List<TrafficInfo> mobile = db.getDaysTraffic(day, day, 0, "cam1");
        assertEquals(1, mobile.size());
        assertEquals(1.0, mobile.get(0).megabytes, 0.0001);
    }
}
