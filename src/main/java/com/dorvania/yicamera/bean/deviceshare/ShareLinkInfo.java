/*
 * Creates a ShareLinkInfo from a JSON object, reading its invitationid, share_token and url
 * entries.
 */
package com.dorvania.yicamera.bean.deviceshare;

import org.json.JSONObject;

public class ShareLinkInfo
{
    public static ShareLinkInfo fromJson(JSONObject o)
    {
        // A null object yields null rather than an instance.
        if(o == null)
            return null;

        ShareLinkInfo info = new ShareLinkInfo();
        String invitationId = o.optString("invitationid");
        String shareToken = o.optString("share_token");
        String url = o.optString("url");

        return info;
    }
}
