/*
 * Parses the P2P resolution settings: a peak rate, a normal rate and a list of peak time periods.
 * A null object is accepted as valid and gives both rates 0 and no periods.
 */
package com.dorvania.yicamera.config;

import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class P2pResolutionJson extends JsonConfig {

    public List<PeakPeriod> peakPeriods;
    public int peakRate;
    public int normalRate;


    public P2pResolutionJson(String json) {
        super(json);
        AntsLog.d("P2pResolutionJson", "json=" + json);
    }

    public P2pResolutionJson(JSONObject json) {
        super(json);
    }

    /**
     * Only peakPeriods is reset on failure. peakRate and normalRate keep whatever parseJson had
     * already read.
     */
    @Override
    protected void onParseError() {
        super.onParseError();
        peakPeriods = new ArrayList<>();
    }

    @Override
    protected void parseJson() throws JSONException {

        AntsLog.d("P2pResolutionJson", "mJson=" + json);
        peakPeriods = new ArrayList<>();
        if (json != null) {
            peakRate = json.optInt("peak_rate", 0);
            normalRate = json.optInt("normal_rate", 0);
            // A non-null object without "peak_periods" makes arr null, so length() throws after
            // the rates are set. The config then ends invalid but keeps its rates.
            JSONArray arr = json.optJSONArray("peak_periods");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                String startTime = item.optString("starttime");
                String endTime = item.optString("endtime");
                PeakPeriod peak = new PeakPeriod(startTime, endTime);
                peakPeriods.add(peak);
            }
        } else {
            peakRate = 0;
            normalRate = 0;
        }
    }

    /**
     * Inner class, so each period holds a reference to its enclosing config. Start and end times
     * are kept as the raw strings from the json.
     */
    public class PeakPeriod {

        private String startTime;

        private String endTime;

        PeakPeriod(String s, String e) {
            startTime = s;
            endTime = e;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getStartTime() {
            return startTime;
        }

    }
}
