/*
 * Asks the cloud for a log upload slot for a user by posting a signed parameter set to the
 * upload-log endpoint.
 */
package com.dorvania.yicamera.api;

import com.dorvania.yicamera.net.request.RequestParams;
import com.dorvania.yicamera.config.RegionManager;

import java.util.LinkedHashMap;

public class LogUploadClient extends SecureApiClient {

    public LogUploadClient(String APIKey, String APISecret) {
        super(APIKey, APISecret);
    }

    public void uploadLog(String userId, String fileExt, final ResponseCallback callback) {
        LinkedHashMap<String, String> dict = new LinkedHashMap<String, String>();
        dict.put("seq", "1");
        dict.put("userid", userId);
        dict.put("file_ext", fileExt);
        if (RegionManager.isChina()) {
            dict.put("storage_type", "mifds");
        }

        RequestParams params = new RequestParams(dict);
        // The HMAC covers seq, userid, file_ext and, in China, storage_type, in that order, keyed
        // with key&secret. It is added after signing, so seq=1&userid=42&file_ext=zip is signed
        // while hmac itself is not.
        params.add("hmac", signParams(dict, apiKey + "&" + apiSecret));

        httpClient.postWithParams(buildFullUrl("/v3/devices/upload_log"),
                                  params,
                                  callback);
        logRequestUrl("/v3/devices/upload_log", params);
    }
}
