/*
 * Builds a DeviceFeature from one JSON object for Gson. It clones the instance last passed to
 * cacheFeature, then overwrites each field named by a key through reflection, so keys left out
 * keep the base values. readConfig calls cacheFeature after parsing the base, so the base must be
 * read before the other configs; until then, results start from a fresh DeviceFeature. Writing
 * emits nothing.
 */
package com.dorvania.yicamera.feature;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

public class DeviceFeatureAdapter extends TypeAdapter<DeviceFeature> {
    /**
     * Static, so it carries the base across the new adapter that readConfig creates for each file;
     * passing null to cacheFeature leaves it unchanged.
     */
    private static DeviceFeature cachedFeature;

    public static void cacheFeature(DeviceFeature base) {
        if (base != null) {
            cachedFeature = base;
        }
    }

    public void print(String x){
        System.out.println(x);
    }

    @Override
    public void write(JsonWriter writer, DeviceFeature value) throws IOException {
    }

    @Override
    public DeviceFeature read(JsonReader reader) throws IOException {
        Log.i("DeviceFeatureAdapter","read: " +reader.toString());
        // Start from a copy of the base config, then overwrite the fields named in the JSON
        DeviceFeature result = null;
        if (cachedFeature != null) {
            try {
                result = (DeviceFeature) cachedFeature.clone();
                print("Clone success ");
            } catch (CloneNotSupportedException e) {
                result = new DeviceFeature();
            }
        } else {
            result = new DeviceFeature();
        }
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            try {
                // A key with no matching field raises NoSuchFieldException and its value is
                // skipped, so unknown keys are tolerated.
                Field field = DeviceFeature.class.getDeclaredField(name);
                Class type = field.getType();
                // Only int and String fields are assigned, so a field of any other type would
                // leave its value unread and misalign the reader. A JSON value of the wrong type
                // throws out of read and fails the whole file.
                if (type.equals(int.class)) {
                    field.set(result, reader.nextInt());
                } else if (type.equals(String.class)) {
                    field.set(result, reader.nextString());
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                reader.skipValue();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                reader.skipValue();
            }
        }
        return result;
    }
}
