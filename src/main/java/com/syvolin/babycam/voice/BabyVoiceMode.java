/*
 * Request body naming a device by devUid and a numeric mode; a Gson instance that honours @Expose
 * serializes these two fields.
 */
package com.syvolin.babycam.voice;

import com.google.gson.annotations.Expose;
import com.syvolin.babycam.util.PostBody;

public class BabyVoiceMode extends PostBody{

    @Expose
    public String devUid;
    @Expose
    public int mode;

    public BabyVoiceMode(String devUid, int mode) {
        this.devUid = devUid;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "BabyVoiceMode{" +
                "devUid='" + devUid + '\'' +
                ", mode=" + mode +
                '}';
    }
}
