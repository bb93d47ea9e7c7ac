/*
 * Inserts face features, deletes them by user, face or all, and finds one by MD5.
 */
package com.dorvania.yicamera.facetag;

public interface FaceFeatureDao {

    void deleteByUserId(String UserId);

    void deleteAll();

    void deleteByUserIdAndFaceId(String UserId, long faceId);

    FaceFeature getByMd5(String faceFeatureMd5);

    void insert(FaceFeature facefeature);
}
