package com.dorvania.yicamera.mihome;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingJSONObject extends JSONObject implements Serializable {

    public SettingJSONObject() {
        super();
    }

    /**
     * Parses the text as JSONObject does and throws JSONException when it is malformed.
     */
    public SettingJSONObject(String s) throws JSONException {
        super(s);
    }
}
