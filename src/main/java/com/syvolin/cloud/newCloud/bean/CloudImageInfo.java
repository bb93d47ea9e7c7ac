/*
 * Describes one cloud image with public fields and derives four things from them: a local cache
 * path, a URL and password pair, an expiry check and a newest-first order. createTime feeds both
 * the cache path and the sort order, and expireTime is read as seconds against the current clock.
 */
package com.syvolin.cloud.newCloud.bean;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.Keep;

import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ImageUtils;

import java.io.File;

@Keep
public class CloudImageInfo implements Comparable<CloudImageInfo>{
    public static final int CATEGORY_HUMAN  = 1;
    public static final int CATEGORY_MOVE = 100;
    public static final int CATEGORY_MOVE_TRACE = 101;
    public static final int CATEGORY_BABY_CRYING = 102;
    public static final int CATEGORY_ABNORMAL_SOUND = 103;
    public static final int CATEGORY_FACE = 104;
    public static final int CATEGORY_PIR = 105;
    public static final int CATEGORY_FACE_RECOGNITION = 106;
    public static final int CATEGORY_DOORBELL = 107;
    public static final int CATEGORY_REMOVE = 108;
    public static final String CACHE_DIR_STR = "ivCache";
    public int type;
    public int dateIndex;
    public long createTime;
    public long expireTime;
    public long headerId;
    public String id;
    public String imagePassword;
    public String imageUrl;
    public String uid;

    public String getVideoThumbnailLocalPath(Context context){
        // The folder is ivCache followed by the date that DateUtils2 formats from createTime. The
        // file name is uid, an underscore, createTime and .jpg, so uid "a1" with createTime 1700
        // gives a1_1700.jpg.
        return ImageUtils.createFilePath(context, CACHE_DIR_STR + File.separator + DateUtils2.formatIsoDate(createTime), uid +"_" + createTime + ".jpg");
    }

    public Pair<String, String> getVideoThumbnailUrlPassword(){
        return new Pair<>(imageUrl, imagePassword);
    }

    public boolean isExpire(){
        // expireTime is in seconds, so the current milliseconds are divided by 1000. A value of 0
        // or less never expires. For example, expireTime 100 with the clock at 200000 ms (200 s)
        // returns true.
        if (expireTime > 0 && expireTime < (System.currentTimeMillis()  / 1000)){
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(CloudImageInfo o) {
        // A null argument makes this instance compare as greater.
        if (o == null){
            return 1;
        }

        // A larger createTime returns -1, so sorting puts the newest first. For example, 5 against
        // 3 gives -1, and the image at 5 sorts ahead.
        if (createTime < o.createTime){
            return 1;
        } else if (createTime > o.createTime){
            return -1;
        } else {
            return 0;
        }
    }
}
