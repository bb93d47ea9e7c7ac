/*
 * Serializable summary of a user returned by a share search, holding user id, nickname and image.
 * fromJson fills it through the setters from the keys userid, nickname and image.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.io.Serializable;

import org.json.JSONObject;

public class DeviceShareSearchUserInfo implements Serializable {
    private String userId;
    private String nickName;
    private String image;

    public DeviceShareSearchUserInfo()
    {

    }

    /**
     * Returns null for a null object; a missing key sets that field to an empty string.
     */
    public static DeviceShareSearchUserInfo fromJson(JSONObject o)
    {
        if(o == null)
            return null;

        DeviceShareSearchUserInfo info = new DeviceShareSearchUserInfo();
        info.setUserId(o.optString("userid"));
        info.setNickName(o.optString("nickname"));
        info.setImage(o.optString("image"));
        return info;
    }
    public String getNickName() {
        return nickName;
    }

    public String getImage() {
        return image;
    }




    public String getUserId() {
        return userId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setImage(String image) {
        this.image = image;
    }





    public void setUserId(String userId) {
        this.userId = userId;
    }
}
