package com.dorvania.yicamera.mihome;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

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

    /**
     * JSONObject is not Serializable, so its entries are written as the JSON text and put back
     * on reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            JSONObject saved = new JSONObject((String) in.readObject());
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, saved.get(key));
            }
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
