/*
 * Holds a device's people-counting setting (on/off, a time period, and a rectangular area with a
 * resolution) and converts it to and from the "HumanTraffic" object of a settings JSON.
 * parseFromJson fills fields from that object and writeToJson writes them back in the same shape,
 * so the key names in both must stay aligned. clone gives an independent copy that can be edited
 * before being written back.
 */
package com.dorvania.yicamera.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerDeviceInfoPeopleStatistics implements Serializable, Cloneable {

    public boolean enabled = false;
    public int timePeriodFlag = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int resolution = 0;
    public int leftTopX = 0;
    public int leftTopY = 0;
    public int rightBottomX = 0;
    public int rightBottomY = 0;

    /**
     * resultObject must be non-null. When it has no HumanTraffic object nothing changes, so the
     * earlier values survive.
     */
    public void parseFromJson(JSONObject resultObject) {
        JSONObject humanTraffic = resultObject.optJSONObject("HumanTraffic");
        if (humanTraffic != null) {
            enabled = humanTraffic.optInt("open") == 1;
            JSONObject timePeriod = humanTraffic.optJSONObject("timeperiod");
            if (timePeriod != null) {
                timePeriodFlag = timePeriod.optInt("flag");
                // start and end are read as ints and widened into the long fields; a missing
                // timeperiod resets all three values to 0.
                startTime = timePeriod.optInt("start");
                endTime = timePeriod.optInt("end");
            } else {
                timePeriodFlag = 0;
                startTime = 0;
                endTime = 0;
            }

            JSONObject area = humanTraffic.optJSONObject("area");
            if (area != null) {
                resolution = area.optInt("resolution");
                leftTopX = area.optInt("leftTopX");
                leftTopY = area.optInt("leftTopY");
                rightBottomX = area.optInt("rightBottomX");
                rightBottomY = area.optInt("rightBottomY");
            } else{
                // A missing area falls back to resolution 5 with a zero rectangle, unlike the
                // field defaults of 0.
                resolution = 5;
                leftTopX = 0;
                leftTopY = 0;
                rightBottomX = 0;
                rightBottomY = 0;
            }
        }
    }

    public void writeToJson(JSONObject data) {
        try {
            // Existing nested objects are reused, so keys this class does not know stay in place
            // and only the listed keys are overwritten. Any exception is printed and swallowed.
            JSONObject humanTraffic = data.optJSONObject("HumanTraffic");
            if (null == humanTraffic) {
                humanTraffic = new JSONObject();
            }
            JSONObject timePeriodObject = humanTraffic.optJSONObject("timeperiod");
            if (null == timePeriodObject) {
                timePeriodObject = new JSONObject();
            }
            JSONObject areaObject = humanTraffic.optJSONObject("area");
            if (null == areaObject) {
                areaObject = new JSONObject();
            }
            timePeriodObject.put("flag", timePeriodFlag);
            timePeriodObject.put("start", startTime);
            timePeriodObject.put("end", endTime);
            areaObject.put("resolution", resolution);
            areaObject.put("leftTopX", leftTopX);
            areaObject.put("leftTopY", leftTopY);
            areaObject.put("rightBottomX", rightBottomX);
            areaObject.put("rightBottomY", rightBottomY);
            humanTraffic.put("open", enabled ? 1 : 0);
            humanTraffic.put("area", areaObject);
            humanTraffic.put("timeperiod", timePeriodObject);
            data.put("HumanTraffic", humanTraffic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object clone() {
        Object res = null;
        try {
            // Object.clone copies each field; all of them are primitives, so the copy is
            // independent. Callers must cast the Object result.
            res = super.clone();
        } catch (CloneNotSupportedException ignore) {}
        return res;
    }
}
