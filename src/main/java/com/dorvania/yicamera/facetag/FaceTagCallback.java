/*
 * Receives lists of face images, face-tag payloads or stored face tags as results.
 */
package com.dorvania.yicamera.facetag;

import java.util.List;

public interface FaceTagCallback {
    void onFaceImages(List<FaceImage> list);

    void onFaceTagPayloads(List<FaceTagPayload> list);

    void onFaceTags(List<FaceTag> list);
}
