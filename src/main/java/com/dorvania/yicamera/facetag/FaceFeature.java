/*
 * Record of one stored face feature: its face, user, MD5 string and name, keyed by featureId.
 */
package com.dorvania.yicamera.facetag;

public class FaceFeature {

    /**
     * Stays 0 from the constructor; insert stores 0 as NULL, and getByMd5 fills it from the row.
     */
    public long featureId;

    public String uid;

    public long faceId;

    public String faceFeatureMd5;

    public String userId;

    public String faceFeatureName;

    public FaceFeature(String uid, long faceId, String faceFeatureMd5, String faceFeatureName, String userId) {
        this.uid = uid;
        this.faceId = faceId;
        this.faceFeatureMd5 = faceFeatureMd5;
        this.userId = userId;
        this.faceFeatureName = faceFeatureName;
    }

    @Override
    public String toString() {
        // Leaves out faceFeatureName.
        return "FaceFeature{" +
                "featureid=" + featureId +
                ", uid='" + uid + "'" +
                ", faceid=" + faceId +
                ", faceFeatureMd5='" + faceFeatureMd5 + "'" +
                ", userId='" + userId + '\'' +
                '}';
    }
}
