/*
 * Checks BabyReportFragment's interval helpers on a plain instance. mergeData joins intervals that
 * touch, while parseGeneralDot and parseActiveDot turn dots into (start, end) pairs and drop empty
 * ones.
 */
package com.syvolin.babycam;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.syvolin.babycam.report.ActiveDot;
import com.syvolin.babycam.report.GeneralDot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/** How the night report turns the camera's dots into the intervals it draws and adds up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BabyReportRulesTest {

    /**
     * Created directly and never attached; the tests call only its interval methods.
     */
    private final BabyReportFragment report = new BabyReportFragment();

    @Test
    public void touchingIntervalsMergeAndGapsStay() {
        // (10,20) and (21,30) are one apart and merge, and (30,35) shares 30 and merges too,
        // giving (10,35). (40,50) starts 5 after 35 and stays apart, so a gap of 1 counts as
        // touching and a gap of 5 does not.
        List<Pair<Long, Long>> merged = report.mergeData(Arrays.asList(
                new Pair<>(10L, 20L), new Pair<>(21L, 30L), new Pair<>(30L, 35L), new Pair<>(40L, 50L)));
        assertEquals(Arrays.asList(new Pair<>(10L, 35L), new Pair<>(40L, 50L)), merged);
        // A single interval comes back unchanged.
        List<Pair<Long, Long>> one = Collections.singletonList(new Pair<>(5L, 6L));
        assertEquals(one, report.mergeData(one));
    }

    @Test
    public void dotsBecomeIntervalsEndingAtTheirTimestampAndEmptyOnesAreSkipped() {
        // Start is timestamp minus time: 1000 - 300 = 700, which gives (700, 1000). The dot with
        // time 0 yields no interval.
        GeneralDot rest = new GeneralDot();
        rest.setTimestamp(1000);
        rest.setTime(300);
        GeneralDot none = new GeneralDot();
        none.setTimestamp(2000);
        none.setTime(0);
        assertEquals(Collections.singletonList(new Pair<>(700L, 1000L)),
                report.parseGeneralDot(Arrays.asList(rest, none)));

        // Active dots use activeTime: 5000 - 120 = 4880. The dot with activeValue 0 is dropped
        // even though its activeTime is 60.
        ActiveDot active = new ActiveDot();
        active.setTimestamp(5000);
        active.setActiveTime(120);
        active.setActiveValue(3);
        ActiveDot still = new ActiveDot();
        still.setTimestamp(6000);
        still.setActiveTime(60);
        still.setActiveValue(0);
        assertEquals(Collections.singletonList(new Pair<>(4880L, 5000L)),
                report.parseActiveDot(Arrays.asList(active, still)));
    }
}
