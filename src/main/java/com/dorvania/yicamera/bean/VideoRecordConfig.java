/*
 * Holds the video record length, read from and written to the "video_record_length" key of a JSON
 * object, defaulting to 6.
 */
package com.dorvania.yicamera.bean;

import org.json.JSONObject;

public class VideoRecordConfig  {

    public int recordLength = 6;

    public void load(JSONObject json) {
        recordLength = json.optInt("video_record_length", 6);
    }

    public void save(JSONObject json) {
        try {
            json.put("video_record_length", recordLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
