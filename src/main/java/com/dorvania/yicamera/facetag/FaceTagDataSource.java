/*
 * Loads, adds, saves and clears face tags; loading returns an RxJava Single of the list.
 */
package com.dorvania.yicamera.facetag;

import java.util.List;

import io.reactivex.Single;

public interface FaceTagDataSource {
    Single<List<FaceTag>> loadFaceTags();

    void addFaceTag(FaceTag faceTag);

    void saveFaceTag(FaceTag faceTag);

    void clearFaceTags();
}
