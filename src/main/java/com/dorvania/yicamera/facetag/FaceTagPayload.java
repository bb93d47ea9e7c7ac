/*
 * Carries one face tag as Gson-exposed fields named after their JSON keys, and inherits the
 * signing fields and HMAC logic of PostBody2. Payloads are built either by parsing a JSON document
 * of alerts and faces or by copying a stored FaceTag. They are compared by their six face fields.
 */
package com.dorvania.yicamera.facetag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceTagPayload extends PostBody2 {
    @Expose
    @SerializedName("facepwd")
    public String facePwd;
    @Expose
    @SerializedName("faceurl")
    public String faceUrl;
    @Expose
    @SerializedName("facetag")
    public String faceTag;
    @Expose
    @SerializedName("alertid")
    public String alertId;
    @Expose
    @SerializedName("faceid")
    public int faceId;
    @Expose
    @SerializedName("facename")
    public String faceName;

    /**
     * Requires both the alerts and faces keys at the root; without either, or on unparseable JSON,
     * the list comes back empty. Any exception midway is swallowed and the entries gathered so far
     * are returned.
     */
    public static List<FaceTagPayload> parseFaceTags(String json) {
        List<FaceTagPayload> result = new ArrayList<>();
        try {
            JSONObject rootObject = new JSONObject(json);
            if (rootObject.has("alerts") && rootObject.has("faces")) {
                JSONArray alertArray = rootObject.optJSONArray("alerts");
                if (alertArray != null && alertArray.length() > 0) {
                    for (int i = 0; i < alertArray.length(); i++) {
                        JSONObject jsonObject = alertArray.optJSONObject(i);
                        if (jsonObject != null) {
                            JSONArray pwdArray = jsonObject.optJSONArray("facepwd");
                            JSONArray faceUrlArray = jsonObject.optJSONArray("faceurl");
                            JSONArray faceTagArray = jsonObject.optJSONArray("facetag");
                            JSONArray facIdArray = jsonObject.optJSONArray("faceid");
                            String alertId = jsonObject.optString("alertid");
                            // An alert contributes entries only when all four arrays are present.
                            if (!(pwdArray == null || faceUrlArray == null)) {
                                if (!(faceTagArray == null || facIdArray == null)) {
                                    // The arrays are read in parallel by index, and the facetag
                                    // array sets the count. Shorter arrays fall back to
                                    // optString's empty string and optInt's 0, so with facetag [a,
                                    // b] and faceid [7] the second entry gets faceId 0.
                                    for (int j = 0; j < faceTagArray.length(); j++) {
                                        FaceTagPayload tagBean = new FaceTagPayload();
                                        tagBean.setFacetag(faceTagArray.optString(j));
                                        tagBean.setFacepwd(pwdArray.optString(j));
                                        tagBean.setFaceurl(faceUrlArray.optString(j));
                                        tagBean.setFaceId(facIdArray.optInt(j));
                                        tagBean.setAlertid(alertId);
                                        result.add(tagBean);
                                    }
                                }
                            }
                        }
                    }
                }
                // The second pass fills in facename. Each face object's faceid is compared against
                // every parsed entry, so all entries sharing that id get the same name.
                JSONArray faceArray = rootObject.optJSONArray("faces");
                if (faceArray != null && faceArray.length() > 0) {
                    for (int i = 0; i < faceArray.length(); i++) {
                        JSONObject faceObject = faceArray.optJSONObject(i);
                        for (FaceTagPayload tagBean : result) {
                            if (tagBean.getFaceId() == faceObject.optInt("faceid")) {
                                tagBean.setFacename(faceObject.optString("facename"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The long faceid is narrowed to int, so values outside the int range wrap. localPath, uid and
     * facealertswitch are not carried over.
     */
    public static FaceTagPayload fromFaceTag(FaceTag faceTag) {
        FaceTagPayload tagBean = new FaceTagPayload();
        tagBean.faceId = (int) faceTag.faceid;
        tagBean.faceName = faceTag.facename;
        tagBean.alertId = faceTag.getAlertid();
        tagBean.faceTag = faceTag.facetag;
        tagBean.faceUrl = faceTag.faceurl;
        tagBean.facePwd = faceTag.facepwd;
        return tagBean;
    }

    public void setAlertid(String alertid) {
        this.alertId = alertid;
    }

    public String getFacetag() {
        return this.faceTag;
    }

    public void setFacepwd(String facepwd) {
        this.facePwd = facepwd;
    }

    public void setFacetag(String facetag) {
        this.faceTag = facetag;
    }

    public int getFaceId() {
        return this.faceId;
    }

    public void setFacename(String facename) {
        this.faceName = facename;
    }

    public void setFaceurl(String faceurl) {
        this.faceUrl = faceurl;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public String getAlertid() {
        return this.alertId;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal payloads hash alike. The inherited seq,
        // timestamp, hmac and userid are ignored by both.
        return Objects.hash(new Object[]{this.faceUrl, this.facePwd, this.alertId, Integer.valueOf(this.faceId), this.faceName, this.faceTag});
    }

    @Override
    public void calcHmac(String userid, String key) {
        // Delegates unchanged. The subclass's exposed fields still enter the signature because the
        // superclass serializes with the runtime class.
        super.calcHmac(userid, key);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a subclass instance is never equal to a
        // FaceTagPayload.
        if (obj == null || FaceTagPayload.class != obj.getClass()) {
            return false;
        }
        FaceTagPayload that = (FaceTagPayload) obj;
        if (this.faceId != that.faceId || !Objects.equals(this.faceUrl, that.faceUrl) || !Objects.equals(this.facePwd, that.facePwd) || !Objects.equals(this.alertId, that.alertId) || !Objects.equals(this.faceName, that.faceName) || !Objects.equals(this.faceTag, that.faceTag)) {
            equal = false;
        }
        return equal;
    }
}
