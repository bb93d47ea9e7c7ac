/*
 * Holds a user's id, nickname, image and time, parsed from JSON by fromJson and exposed only
 * through getters. TimeComparator orders lists of these by time, newest first.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.util.Comparator;

import org.json.JSONObject;

public class SharedUserInfo {
    private String userId;
    private String nickName;
    private String image;
    private long time;

    /**
     * Null input gives null; missing keys give 0 or an empty string.
     */
    public static SharedUserInfo fromJson(JSONObject o)
    {
        if(o == null)
            return null;

        SharedUserInfo info = new SharedUserInfo();
        info.userId = o.optString("userid");
        info.nickName = o.optString("nickname");
        info.image = o.optString("image");
        info.time = o.optLong("time");

        return info;
    }

    public String getImage() {
        return image;
    }

    public String getNickName() {
        return nickName;
    }

    public long getTime() {
        return time;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "userId="+userId+" nickName="+nickName+" time="+time;
    }

    public static class TimeComparator implements Comparator<SharedUserInfo>
    {

        @Override
        public int compare(SharedUserInfo o1, SharedUserInfo o2) {

            if(o1.getTime() > o2.getTime())
                return -1;
            if(o1.getTime() == o2.getTime())
                return 0;
            return 1;
        }
    }
}
