/*
 * Makes an org.json JSONArray Java-serializable by storing it as its JSON text and parsing that
 * text back on reading.
 */
package com.dorvania.yicamera.mihome;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthedJSONArray extends JSONArray implements Serializable {
    public AuthedJSONArray (String s) throws JSONException {
        super(s);
    }

    /**
     * JSONArray is not Serializable, so its values are written as the JSON text and put back on
     * reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    /**
     * Deserialization runs JSONArray's no-argument constructor, so this instance starts empty and
     * put appends the saved elements in order; a parse error is rethrown as
     * InvalidObjectException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            JSONArray saved = new JSONArray((String) in.readObject());
            for (int i = 0; i < saved.length(); i++) {
                put(saved.get(i));
            }
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
