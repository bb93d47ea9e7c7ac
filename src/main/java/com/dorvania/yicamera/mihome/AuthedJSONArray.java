package com.dorvania.yicamera.mihome;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthedJSONArray extends JSONArray implements Serializable {
    /**
     * Parses the text as JSONArray does and throws JSONException when it is malformed.
     */
    public AuthedJSONArray (String s) throws JSONException {
        super(s);
    }
}
