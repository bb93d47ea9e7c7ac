/*
 * Stores face-to-alert links and lazily reads back the alerts linked to one face.
 */
package com.dorvania.yicamera.facetag;

import com.dorvania.yicamera.alert.Alert;

import java.util.List;

public interface AlertFaceTagDao {
    void insert(AlertFaceTag alertFaceTag);

    io.reactivex.Single<List<Alert>> getAlertsByFaceId(long faceId);
}
