/*
 * Loads every JSON file under the assets folder feature_config into DeviceFeature instances and
 * indexes them in static maps: by model, by server model, and, for server model "10000", by
 * identifier. init reads config_base.json first so that DeviceFeatureAdapter can seed each later
 * file from it, then reads the rest. Callers resolve a server model and uid to a model with
 * getModelFromServerModel, then fetch its features with getFeature, which falls back to the base
 * config.
 */
package com.dorvania.yicamera.feature;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syvolin.log.AntsLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

public class DeviceFeatureManager {

    /**
     * Static and shared by all callers; a later config with the same key replaces the earlier
     * entry in each map.
     */
    private static HashMap<String, DeviceFeature> featuresByModel = new HashMap<>();
    private static HashMap<String, String> modelByServerModel = new HashMap<>();
    private static HashMap<String, String> modelByIdentifier = new HashMap<>();

    private DeviceFeature baseFeature;

    private static DeviceFeatureManager instance = null;

    public static DeviceFeatureManager getInstance() {
        if (null == instance) {
            instance = new DeviceFeatureManager();
        }
        return instance;
    }

    /**
     * serverModel must not be null. For "10000" the first five characters of uid pick the model,
     * so uid "ab123xyz" looks up "ab123". A uid shorter than five characters, or any key with no
     * entry, gives null.
     */
    public static String getModelFromServerModel(String serverModel, String uid){
        Log.d("DeviceFeatureManager", "getModelFromServerModel: servermodel is "+serverModel+"  uid is "+uid);
        // IoT devices share one server model and are told apart by the first five characters of the uid
        if (serverModel.equals("10000")){
            if (!TextUtils.isEmpty(uid) && uid.length()>=5){
                Log.d("DeviceFeatureManager", "getModelFromServerModel: result "+modelByIdentifier.get(uid.substring(0,5)));
               return  modelByIdentifier.get(uid.substring(0,5));
            }else {
                Log.e("DeviceFeatureManager", "getModelFromServerModel get uid null!!!" );
                return null;
            }
        }
        Log.d("DeviceFeatureManager", "getModelFromServerModel: result "+modelByServerModel.get(serverModel));
        return  modelByServerModel.get(serverModel);
    }


    /**
     * Reads the whole asset as UTF-8. On an IOException it returns whatever bytes were read before
     * the failure, possibly none, rather than throwing.
     */
    private String readAssetFile(Context context, String fileName) {
        StringBuffer result = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream is = context.getAssets().open(fileName);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] tmp = new byte[4096];
            int ln;
            while ((ln = bis.read(tmp)) > 0) {
                bytes.write(tmp, 0, ln);
            }
            is.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.append(new String(bytes.toByteArray(), Charset.forName("utf-8")));
        return result.toString();
    }

    private void setBaseFeature(DeviceFeature base) {
        this.baseFeature = base;
    }

    /**
     * Matches by startsWith against every identifier, so an identifier longer than five characters
     * can match here but never in getModelFromServerModel's five-character lookup. uid must not be
     * null.
     */
    public boolean hasIdentifierPrefix(String uid){
        for (String temp:modelByIdentifier.keySet()){
            if (uid.startsWith(temp)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored instance itself, not a copy. An unknown model falls back to
     * "config_base"; if that is also absent, as it is before init has read it, a RuntimeException
     * is thrown.
     */
    public DeviceFeature getFeature(String model) {
        Log.i("DeviceFeatureManager","get model: " + model);
        DeviceFeature result = featuresByModel.get(model);
        if (null == result) {
            Log.w("DeviceFeatureManager","cannot find feature config for " + model + ", using default config instead");
            result = featuresByModel.get("config_base");
        }
        if (null == result) {
            throw new RuntimeException("DeviceFeatureManager has no available features!!!");
        }
        AntsLog.d("DeviceFeatureManager","get model: " + result.toString());
        return result;
    }

    /**
     * Must run before getFeature. A failed file is logged and skipped. If the base fails, later
     * files start from fresh DeviceFeature defaults instead of the base values.
     */
    public void init(Context context) {
        Log.d("DeviceFeatureManager", "init: read config");
        String baseConfig = readAssetFile(context, "feature_config" + File.separator + "config_base.json");
        if (0 != readConfig(baseConfig)) {
            AntsLog.e("DeviceFeatureManager","read base config error");
        }
        String[] fileNames = null;
        try {
            fileNames = context.getAssets().list("feature_config");
            for (String i : fileNames) {
                AntsLog.d("DeviceFeatureManager","Read config : " + i);
                // The base was already read above; skipping it here avoids parsing it twice.
                if (!i.equals("config_base.json")) {
                    String configString = readAssetFile(context, "feature_config" + File.separator + i);
                    if (0 != readConfig(configString)) {
                        AntsLog.e("DeviceFeatureManager","read  config " + i + " error");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns 0 on success and -101 on any exception, such as invalid JSON, a root that is not an
     * object, or a value of the wrong type.
     */
    public int readConfig(String config) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(config);
            JsonElement root = element.getAsJsonObject();
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            builder.registerTypeAdapter(DeviceFeature.class, new DeviceFeatureAdapter());
            Gson gson = builder.create();
            DeviceFeature newFeature = gson.fromJson(root, DeviceFeature.class);
            // The cached base changes only when the new base has a strictly higher version: a
            // version 3 base replaces a version 2, while another version 2 does not.
            // featuresByModel below still stores the newer read under config_base either way.
            if (newFeature.model.equals("config_base") && (baseFeature == null ||
                    baseFeature.getVersion() < newFeature.getVersion())) {
                setBaseFeature(newFeature);
                DeviceFeatureAdapter.cacheFeature(newFeature);
            }
            AntsLog.d("DeviceFeatureManager", "read config for model:" + newFeature.model + "identifier:" + newFeature.identifier + " success");
            // A "10000" config with an empty identifier gets no lookup entry, though it is still
            // stored by model below.
            if (newFeature.serverModel.equals("10000")) {
                if (!TextUtils.isEmpty(newFeature.identifier)) {
                    modelByIdentifier.put(newFeature.identifier, newFeature.model);
                } else {
                    Log.e("DeviceFeatureManager", "readDeviceFeatureConfigFromString: model " + newFeature.model + " with yiiot servermodel but identifier is empty");
                }
            } else {
                modelByServerModel.put(newFeature.serverModel, newFeature.model);
            }
            featuresByModel.put(newFeature.model, newFeature);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -101;
        }
    }

}
