/*
 * Row linking a face id to an alert id; recordId fills the id column.
 */
package com.dorvania.yicamera.facetag;

public class AlertFaceTag {
    public long recordId;

    public long faceId;

    public String alertId;

    public AlertFaceTag(long faceId, String alertId) {
        this.faceId = faceId;
        this.alertId = alertId;
    }
}
