/*
 * Has the same shape as CloudImageInfo but uses url and password fields and has no cache-path
 * method. The expiry check and the newest-first ordering work the same way.
 */
package com.syvolin.cloud.newCloud.bean;

import android.util.Pair;

import androidx.annotation.Keep;

@Keep
public class CloudImageInfos implements Comparable<CloudImageInfos>{

    public static final String CACHE_DIR_STR = "ivCache";
    public int type;
    public int dateIndex;
    public long createTime;
    public long expireTime;
    public long headerId;
    public String id;
    public String password;
    public String uid;
    public String url;

    /**
     * The first element is url and the second is password.
     */
    public Pair<String, String> getVideoThumbnailUrlPassword(){
        return new Pair<>(url, password);
    }

    public boolean isExpire(){
        // Compares seconds as CloudImageInfo does, so an expireTime of 0 or less never expires.
        if (expireTime > 0 && expireTime < (System.currentTimeMillis()  / 1000)){
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(CloudImageInfos o) {
        if (o == null){
            return 1;
        }

        // The larger createTime sorts first.
        if (createTime < o.createTime){
            return 1;
        } else if (createTime > o.createTime){
            return -1;
        } else {
            return 0;
        }
    }
}
