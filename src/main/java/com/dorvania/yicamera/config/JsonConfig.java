/*
 * Base class for the remote config sections. Each constructor stores the object, runs the
 * subclass's parseJson, and sets valid according to whether parsing threw.
 */
package com.dorvania.yicamera.config;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonConfig {
    public boolean valid;
    public JSONObject json;

    /**
     * Any exception is caught here, including a null-pointer exception from null input. parseJson
     * runs before subclass field initializers, so a subclass must not give an initializer to a
     * field it fills in parseJson.
     */
    public JsonConfig(String jsonString) {
        try {
            json = new JSONObject(jsonString);
            parseJson();
            valid = true;
        } catch (Exception e) {
            valid = false;
            onParseError();
        }

    }

    public JsonConfig(JSONObject jsonObject) {
        try {
            this.json = jsonObject;
            parseJson();
            valid = true;
        } catch (Exception e) {
            valid = false;
            onParseError();
        }
    }

    protected void onParseError() {

    }

    protected abstract void parseJson() throws JSONException;

    @Override
    public String toString() {
        return json == null ? "" : json.toString();
    }
}
