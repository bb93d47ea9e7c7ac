/*
 * Describes one captured face: its image, feature and info file paths, optional face id, capture
 * time and alert id, plus its directory and position in a list. Whenever a non-empty feature path
 * is given, the constructors hash that file at once into featureMd5 with Md5Util, so building an
 * instance reads the file. compareTo orders by time descending, so sorting puts the newest first.
 */
package com.dorvania.yicamera.facetag;

import android.text.TextUtils;

import com.dorvania.yicamera.util.Md5Util;

import java.io.File;
import java.io.Serializable;

public class FaceImage implements Comparable<FaceImage>, Serializable {
    public String directory;
    public int position;
    /**
     * -1 means no face id; the three-path constructor leaves it that way, and time stays 0.
     */
    public long faceid = -1L;
    public String imagePath = "", featurePath = "";
    public String featureMd5 = "";
    public String infoPath = "";
    public long time = 0;

    public String alertId;

    public FaceImage(String imagePath, String featurePath, String infoPath) {
        this.imagePath = imagePath;
        this.featurePath = featurePath;
        this.infoPath = infoPath;
        if(!TextUtils.isEmpty(featurePath)) computeFeatureMd5();
    }

    private void computeFeatureMd5() {
        File file = new File(featurePath);
        featureMd5 = Md5Util.fileMd5(file);
    }

    public String getDirectory() {
        return directory;
    }

    public int getPosition() {
        return position;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setPosition(int position) {
        this.position = position;
    }



    @Override
    public String toString() {
        return "FaceImage{" +
                "faceid=" + faceid +
                ", imagePath='" + imagePath + '\'' +
                ", featurePath='" + featurePath + '\'' +
                ", infoPath='" + infoPath + '\'' +
                '}';
    }

    /**
     * Larger time sorts first. For example, comparing a time of 100 against one of 200 returns 1,
     * so the 200 entry comes first. Equal times give 0, and a null argument gives -1, placing this
     * before it.
     */
    @Override
    public int compareTo(FaceImage o) {
       if(o == null){
           return -1;
       }else {
           if(o.time > time) return 1;
           else if(o.time == time) return 0;
           else return -1;
       }
    }

    /**
     * Sets a face id without an info path, leaving infoPath empty and time 0.
     */
    public FaceImage(long faceid, String imagePath, String featurePath) {
        this.faceid = faceid;
        this.imagePath = imagePath;
        this.featurePath = featurePath;
        if(!TextUtils.isEmpty(featurePath)) computeFeatureMd5();
    }

    public FaceImage(long faceid, String imagePath, String featurePath, long time) {
        this.faceid = faceid;
        this.imagePath = imagePath;
        this.featurePath = featurePath;
        this.time = time;
        if(!TextUtils.isEmpty(featurePath)) computeFeatureMd5();
    }

    /**
     * The only constructor that records an alert id; alertId stays null in all others.
     */
    public FaceImage(long faceid, String imagePath, String featurePath, long time, String alertId) {
        this.faceid = faceid;
        this.imagePath = imagePath;
        this.featurePath = featurePath;
        this.time = time;
        this.alertId = alertId;
        if(!TextUtils.isEmpty(featurePath)) computeFeatureMd5();
    }
}
