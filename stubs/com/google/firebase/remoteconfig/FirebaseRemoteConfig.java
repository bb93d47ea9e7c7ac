// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, 19.x API (no registry serves
// firebase-config). Values come from three layers, as in the real client: the defaults read from
// the app's XML resource (setDefaults), the values fetched from the config service, and the
// activated ones. The config service is this process: fetch() takes the values that a setting or a
// test published with publish(...) (none by default), activateFetched() makes them the ones read.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    /** What the config service would serve to this app. */
    private static final Map<String, String> published = new HashMap<>();

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** Sets what the config service serves from now on. */
    public static void publish(Map<String, String> values) {
        synchronized (published) {
            published.clear();
            published.putAll(values);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Reads a defaults map (&lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;...) from res/xml. */
    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key.trim(), value == null ? "" : value.trim());
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return;
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(values);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (published) {
            Map<String, String> values = new HashMap<>(published);
            synchronized (this) {
                fetched = values;
            }
        }
        return Tasks.forResult(null);
    }

    /** True when fetched values were there to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    /** The active value, else the default, else 0; a value that is no number reads as 0. */
    public synchronized long getLong(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
