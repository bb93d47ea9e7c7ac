/*
 * Face record that Gson reads and writes as JSON and that can also be Java-serialized; it extends
 * PostBody2. Fields marked @Expose carry the JSON data. localPath has no @Expose and ties the
 * record to a PNG named after faceid in FaceTagManager.faceTagCacheDir. generateLocalPath derives
 * that path and creates the directory, and deleteFaceImage and setLocalImage both call it first,
 * so faceid must be set before either runs.
 */
package com.dorvania.yicamera.facetag;

import com.dorvania.yicamera.util.FileUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class FaceTag extends PostBody2 implements Serializable {
    /**
     * equals and hashCode include it, so two tags that match on every other compared field still
     * differ while only one of them has a path.
     */
    public String localPath;
    @Expose
    @SerializedName("faceid")
    public long faceid;
    @Expose
    @SerializedName("faceurl")
    public String faceurl;
    @Expose
    @SerializedName("facetag")
    public String facetag;
    @Expose
    @SerializedName("alertid")
    public String alertid;
    @Expose
    @SerializedName("facename")
    public String facename;
    @Expose
    @SerializedName("facepwd")
    public String facepwd;
    @Expose
    public String uid;
    @Expose
    @SerializedName("facealertswitch")
    public int facealertswitch;

    public FaceTag() {
    }

    public FaceTag(String facename, String uid) {
        super();
        this.facename = facename;
        this.uid = uid;
    }

    public void deleteFaceImage() {
        // Recomputes the path from the current faceid, so the file removed is the cache PNG for
        // that id.
        generateLocalPath();
        File file = new File(localPath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void calcHmac(String secret, String key) {
        super.calcHmac(secret, key);
    }

    /**
     * Makes the same superclass call as calcHmac, so both give the same result.
     */
    public void calcHmacWithoutFaceId(String secret, String key) {
        super.calcHmac(secret, key);
    }

    public String generateLocalPath() {
        File cacheDir = new File(FaceTagManager.faceTagCacheDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Plain concatenation: faceid 42 gives faceTagCacheDir followed by 42.png, which lies
        // inside the directory only if faceTagCacheDir ends with a separator.
        localPath = FaceTagManager.faceTagCacheDir + faceid + ".png";
        return localPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FaceTag.class != o.getClass()) return false;
        FaceTag faceTag = (FaceTag) o;
        // facetag, alertid and facealertswitch are not compared; hashCode uses the same six
        // fields, so equal tags have equal hashes.
        return faceid == faceTag.faceid &&
                Objects.equals(faceurl, faceTag.faceurl) &&
                Objects.equals(facepwd, faceTag.facepwd) &&
                Objects.equals(localPath, faceTag.localPath) &&
                Objects.equals(facename, faceTag.facename) &&
                Objects.equals(uid, faceTag.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(faceurl, facepwd, localPath, faceid, facename, uid);
    }

    public long getFaceid() {
        return faceid;
    }

    public void setFaceid(long faceid) {
        this.faceid = faceid;
    }

    public String getFaceurl() {
        return faceurl;
    }

    public void setFaceurl(String faceurl) {
        this.faceurl = faceurl;
    }

    public String getFacetag() {
        return facetag;
    }

    public void setFacetag(String facetag) {
        this.facetag = facetag;
    }

    public String getAlertid() {
        return alertid;
    }

    public void setAlertid(String alertid) {
        this.alertid = alertid;
    }

    public String getFacename() {
        return facename;
    }

    public void setFacename(String facename) {
        this.facename = facename;
    }

    public String getFacepwd() {
        return facepwd;
    }

    public void setFacepwd(String facepwd) {
        this.facepwd = facepwd;
    }

    public void setLocalImage(String sourcePath) {
        // copy the given image to the cache path derived from the face id
        generateLocalPath();
        FileUtils.copyFile(sourcePath, localPath);
        // After the copy, localPath holds sourcePath, so getLocalPath returns the source file, not
        // the cache copy.
        localPath = sourcePath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
