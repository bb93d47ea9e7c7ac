/*
 * Client for an HTTP JSON service. Most request methods pack their arguments into a JSON "data"
 * string and call sendRequest with an API path, an HTTP method and an optional parser for the
 * reply. sendRequest adds clientId and accessToken and runs the call on an RxJava io thread. It
 * then hands the outcome to handleResponse or handleFailure on the Android main thread.
 * handleResponse reads the envelope's code and result, runs the method's parser on the text of
 * result, and reports to the caller's ResultCallback. syncTime alone builds its own request from
 * buildUrl and bypasses this path.
 */
package com.dorvania.yicamera.mihome;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.net.request.RequestParams;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the credentials and a single OkHttpClient shared by every call it starts;
 * calls may overlap, each finishing through its own callback.
 */
public class MiHomeRemoteApi {
    /**
     * Prefix for every sendRequest path, e.g. "/user/get_bindkey" is appended directly to it;
     * syncTime uses buildUrl instead.
     */
    private static final String BASE_URL="https://openapp.io.mi.com/openapp";
    private long clientId;
    private String accessToken;
    /**
     * Created once in the constructor and used from io-scheduler threads by every request.
     */
    OkHttpClient httpClient;

    private String logTag="mihome-sdk";

    /**
     * clientId and accessToken stay fixed for the instance's lifetime and are attached to every
     * sendRequest call.
     */
    public MiHomeRemoteApi(Context context, long clientId, String accessToken) {
        this.clientId = clientId;
        this.accessToken=accessToken;
        httpClient = new OkHttpClient();
    }


    /**
     * Turns the text of the envelope's result field into the callback's type; a JSONException
     * thrown here becomes error -1001 in handleResponse.
     */
    interface ResponseParser<T>{
        T parse(String json)throws JSONException;
    }

    enum HttpMethod{
        GET,
        POST,
    }

    /**
     * Builds the request on the calling thread, then executes it on the io scheduler and delivers
     * on the main thread, so its callbacks arrive later and on the main thread.
     */
    private <T>void sendRequest(String apiPath, HttpMethod methodType, String param, final ResponseParser<T> parser, final ResultCallback<T> callback){
        Request request;
        String url = BASE_URL+apiPath;
        RequestParams params =new RequestParams();
        params.put("clientId",Long.toString(clientId));
        params.put("accessToken",accessToken);
        if (param != null) {
            params.put("data", param);
        }
        // GET sends clientId, accessToken and data as a URL-encoded query string; e.g. data
        // {"did":"1"} is sent as data=%7B%22did%22%3A%221%22%7D.
        if (methodType == HttpMethod.GET) {
            Log.d(logTag, url + " GET");

            StringBuilder sb = new StringBuilder();

            // An encoding failure is swallowed, so the query then holds only the pairs appended
            // before it.
            try {
                sb.append(String.format("%s=%s", "clientId", URLEncoder.encode(Long.toString(clientId), "utf-8")));
                sb.append(String.format("&%s=%s", "accessToken", URLEncoder.encode(accessToken, "utf-8")));
                if (param != null) {
                    sb.append(String.format("&%s=%s", "data", URLEncoder.encode(param, "utf-8")));
                }
            } catch (Exception e) {

            }
            request = new Request.Builder().url(url + "?" + sb.toString())
                    .get()
                    .build();
        }else{
            // POST carries the same three fields in a form body, which FormBody encodes itself.
            Log.d(logTag, url + " POST");
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("clientId", Long.toString(clientId));
            formBuilder.add("accessToken", accessToken);
            if (param != null) {
                formBuilder.add("data", param);
            }
            RequestBody formBody = formBuilder.build();
            request = new Request.Builder().url(url).post(formBody).build();
        }

        // Observable.just carries the finished request; map runs the blocking execute() on the io
        // thread chosen by subscribeOn.
        Observable.just(request).map(new Function<Request, ApiResult>() {
            @Override
            public ApiResult apply(Request request) {
                try {
                    // execute() blocks until the reply arrives; isSuccessful is true for HTTP
                    // statuses 200 to 299.
                    Response response=httpClient.newCall(request).execute();
                    // Both branches read the body as bytes so a non-2xx reply can still be logged;
                    // e.g. HTTP 500 gives success false with code 500.
                    if (response.isSuccessful()){
                        return new ApiResult(MiHomeRemoteApi.this,true,response.code(),response.body().bytes(),parser,callback);
                    }else {
                        return new ApiResult(MiHomeRemoteApi.this,false,response.code(),response.body().bytes(),parser,callback);
                    }
                }catch (Exception e){
                    // Network and read errors become a failed result with code -1 and no body
                    // rather than an Rx error signal.
                    e.printStackTrace();
                    return new ApiResult(MiHomeRemoteApi.this,false,-1,null,parser,callback);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ApiResult wrapper) {
                        // Only 2xx replies go on to the JSON envelope check; other outcomes go to
                        // handleFailure without a Throwable.
                        if (wrapper.success) {
                            handleResponse(wrapper.code,wrapper.body,wrapper.parser,wrapper.callback);
                        }else{
                            handleFailure(wrapper.code,wrapper.body,null,wrapper.callback);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reports any error signalled by the Rx chain as code -1, passing the
                        // throwable along only for logging.
                        handleFailure(-1,null,e,callback);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Logs the body and exception message but gives the callback only the status code with msg
     * null; e.g. HTTP 404 gives onError(404, null), and a network failure gives onError(-1, null).
     */
    private <T> void handleFailure(int statusCode ,byte[] responseBody, Throwable error, ResultCallback<T> callback){
        String responseString="";
        if (responseBody!=null){
            responseString="failure:"+new String(responseBody);
        }
        if (error!=null){
            responseString+=", exception:"+error.getMessage();
        }
        Log.d(logTag,"error:"+responseString);
        if (callback !=null){
            callback.onError(statusCode,null);
        }
    }

    /**
     * Decodes a 2xx body as an envelope with code and result; optInt makes a missing code read as
     * 0, so e.g. {"result":{"bindkey":"k"}} counts as success.
     */
    private <T> void handleResponse(int statusCode,byte[] responseBody, ResponseParser<T> parser, ResultCallback<T> callback){
        String responseString="";
        if (responseBody==null){
            responseString="";
        }else {
            responseString=new String(responseBody);
        }
        Log.d(logTag,responseString);
        try {
            // An empty or non-JSON body throws here and ends as onError(-1001, null).
            JSONObject json=new JSONObject(responseString);
            int code=json.optInt("code");
            // result may be an object, array, string or number; its toString() is what the parser
            // receives, so an object arrives as JSON text and a string arrives without quotes.
            Object jsonResult=json.opt("result");

            // a non-zero "code" is a server-side error
            if (code != 0) {
                if (callback!=null) {
                    // E.g. {"code":-3,"result":"bad"} produces onError(-3, "bad"); without result
                    // the message is null.
                    if (jsonResult!=null){
                        callback.onError(code,jsonResult.toString());
                    }else{
                        callback.onError(code,null);
                    }
                }
            }else{
                if (callback!=null){
                    // With no parser or no result the callback gets onSuccess(null); otherwise it
                    // gets the parser's value, and a JSONException from the parser falls into the
                    // catch below as -1001.
                    callback.onSuccess(parser!=null?(jsonResult!=null?parser.parse(jsonResult.toString()):null):null);
                }
            }
        } catch (JSONException e) {
            if (callback != null) {
                callback.onError(-1001, null);
            }
        }
    }

    /**
     * Posts {"bindkey": key} and passes the result object through unchanged; a result that is not
     * a JSON object fails with -1001.
     */
    public void checkBindKey(String bindKey,final ResultCallback<JSONObject> callback){
        JSONObject json=new JSONObject();
        try {
            json.put("bindkey",bindKey);
        }catch (Exception ex){}

        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        sendRequest("/user/check_bindkey",HttpMethod.POST, json.toString(), new ResponseParser<JSONObject>() {
            @Override
            public JSONObject parse(String json) throws JSONException {
                return new JSONObject(json);
            }
        }
                ,callback);
    }

    /**
     * Unlike the other calls, this GET goes to the region URL from buildUrl and carries no
     * clientId, accessToken or data.
     */
    public void syncTime(final ResultCallback<Integer> callback){
        final Request request = new Request.Builder().url(buildUrl("/v2/ipc/sync_time")).get().build();
        Observable.create(new ObservableOnSubscribe<String>() {

            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    // Reads the whole body as text on the io thread; an IOException is passed to
                    // onError, and Observable.create also routes any other exception thrown here
                    // to onError.
                    emitter.onNext(httpClient.newCall(request).execute().body().string());
                }catch (IOException e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {
                        // Success depends only on the body's code equalling
                        // Response.getSuccessCode(), not on the HTTP status, and the callback
                        // receives that code.
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                JSONObject json=new JSONObject(s);
                                int code=json.optInt("code");
                                if (code==com.syvolin.base.http.Response.getSuccessCode()) {
                                    callback.onSuccess(code);
                                }else{
                                    callback.onError(code, null);
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                                // Unparseable JSON and transport errors both reach the callback as
                                // -10002.
                                callback.onError(-10002, null);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(-10002, null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public void onEvent(String eventType, String did){
    }


    public void deleteDeviceData(List<MiHomeAlertItem> uniqItems, final ResultCallback<Void> callback) {
        // A null or empty list fails at once, on the caller's thread, with Integer.MIN_VALUE, and
        // no request is sent.
        if(uniqItems==null||uniqItems.size()==0){
            callback.onError(Integer.MIN_VALUE, null);
            return;
        }

        // Each item becomes {did, type, key, time}, and all items go to the server in one batch
        // request.
        JSONArray jsonArray=new JSONArray();
        try {
            for (int i = 0; i < uniqItems.size(); i++) {
                MiHomeAlertItem uniqItem = uniqItems.get(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("did", uniqItem.did);
                jsonItem.put("type", uniqItem.type);
                jsonItem.put("key", uniqItem.key);
                jsonItem.put("time", uniqItem.time);
                jsonArray.put(jsonItem);
            }
        }catch (JSONException e){
            // A JSONException while building the array fails at once with -32700, before any
            // request is made.
            callback.onError(-32700, null);
            return;
        }


        RequestParams params=new RequestParams();
        params.put("data",jsonArray.toString());
        // No parser is passed, so a success reaches the callback as onSuccess(null), which matches
        // its Void type.
        sendRequest("/user/del_user_device_data_batch",HttpMethod.POST, jsonArray.toString(), null
                ,callback);
    }

    /**
     * The region checks run in the order China, USA, Europe; the first true one picks the
     * ServerUrls prefix, and sgUrl is used when none match.
     */
    protected String buildUrl(String apiPath){
        if (RegionManager.isChina()){
            return ServerUrls.globalUrl+apiPath;
        }else if (RegionManager.isUsa()){
            return ServerUrls.usUrl+apiPath;
        }else if (RegionManager.isEurope()){
            return ServerUrls.euUrl+apiPath;
        }else {
            return ServerUrls.sgUrl+apiPath;
        }
    }

    /**
     * Requests items in the time range start to end for the given type and key; the did argument
     * is sent under the model key.
     */
    public void getDeviceData(String did, String type, String key, long start, long end, int limit, final ResultCallback<List<MiHomeAlertItem>> callback){
        JSONObject json=new JSONObject();
        try {
            json.put("model",did);
            json.put("time_start",start);
            json.put("time_end",end);
            json.put("type",type);
            json.put("key",key);
            // limit is sent only when it is positive; 0 or less omits the field.
            if(limit>0){
                json.put("limit",limit);
            }
        }catch (JSONException e){
            callback.onError(-32700, null);
            return;
        }


        RequestParams params=new RequestParams();
        params.put("data",json.toString());
        sendRequest("/user/get_user_device_data",HttpMethod.POST, json.toString(), new ResponseParser<List<MiHomeAlertItem>>() {
                    @Override
                    public List<MiHomeAlertItem> parse(String json) throws JSONException {
                        // The parser expects result to be a JSON array; any other result fails the
                        // whole call with -1001.
                        List<MiHomeAlertItem> list=new ArrayList<>();
                        JSONArray array=new JSONArray(json);
                        for (int i=0;i<array.length();i++){
                            JSONObject jsonItem=array.optJSONObject(i);
                            MiHomeAlertItem item=new MiHomeAlertItem();
                            item.uid=jsonItem.optString("uid");
                            item.time=jsonItem.optLong("time");
                            item.did=jsonItem.optString("did");
                            item.type=jsonItem.optString("type");
                            item.key=jsonItem.optString("key");
                            // urls maps file names to objects holding get_url and out_time. The
                            // file extension decides whether an entry fills the video or the image
                            // fields, and when several entries share an extension the last one
                            // iterated wins.
                            JSONObject urls=jsonItem.optJSONObject("urls");
                            if(urls!=null) {
                                Iterator<String> keys = urls.keys();
                                while (keys.hasNext()) {
                                    String urlKey = keys.next();
                                    JSONObject urlValue = urls.optJSONObject(urlKey);
                                    if (urlKey.endsWith(".mp4")) {
                                        item.videoUrl = urlValue.optString("get_url");
                                        item.videoExpireTime = urlValue.optLong("out_time");

                                    } else if (urlKey.endsWith(".jpg") || urlKey.endsWith(".png")) {
                                        item.imageUrl = urlValue.optString("get_url");
                                        item.imageExpireTime = urlValue.optLong("out_time");

                                    }
                                }
                            }
                            // value is a string that holds a JSON array. A missing value gives "",
                            // which cannot be parsed and fails the whole list with -1001, and an
                            // empty array fails the same way at getString(0).
                            JSONArray jsonValue=new JSONArray(jsonItem.optString("value"));
                            // an item with a video URL is a video alert (2), otherwise a plain alert (1)
                            if(!TextUtils.isEmpty(item.videoUrl)){
                                item.alertType =2;
                                item.firstValue=jsonValue.getString(0);
                                // Index 0 is always read, and indexes 2 to 4 only when there are
                                // at least five entries; index 1 is not read. E.g.
                                // ["a","b","c","d","e"] gives first a, third c, fourth d and fifth
                                // e, while ["a","b"] sets only first a.
                                if (jsonValue.length()>=5 ) {
                                    item.thirdValue =jsonValue.getString(2);
                                    item.fourthValue =jsonValue.getString(3);
                                    item.fifthValue=jsonValue.getString(4);
                                }
                            }else {
                                // Value handling is the same as in the video branch; only
                                // alertType differs.
                                item.alertType =1;
                                item.firstValue=jsonValue.getString(0);
                                if (jsonValue.length()>=5 ) {
                                    item.thirdValue =jsonValue.getString(2);
                                    item.fourthValue =jsonValue.getString(3);
                                    item.fifthValue=jsonValue.getString(4);

                                }
                            }
                            list.add(item);
                        }
                        return list;
                    }
                }
                , callback);
    }

    /**
     * A GET with no data; the callback receives result's bindkey, or "" when that key is missing.
     */
    public void getBindKey(final ResultCallback<String> callback){
        RequestParams params=new RequestParams();
        sendRequest("/user/get_bindkey",HttpMethod.GET, null, new ResponseParser<String>() {
            @Override
            public String parse(String json) throws JSONException {
                JSONObject jsonObject=new JSONObject(json);
                return jsonObject.optString("bindkey");
            }
        }
                ,callback);

    }

    public void getYunyiPassword(String did,String pincode, final ResultCallback<String> callback){
        JSONObject json=new JSONObject();
        try {
            json.put("did",did);
            // pincode is sent only when it is non-null and non-empty, while pinCheck is always
            // sent as true.
            if (pincode!=null&&!pincode.equals("")) {
                json.put("pincode", pincode);
            }
            json.put("pinCheck", true);
        }catch (JSONException e){
            callback.onError(-32700, null);
            return;
        }


        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        // Sent as a GET, so the JSON travels URL-encoded in the query string; the callback
        // receives result's password, or "" if it is absent.
        sendRequest("/device/yunyi",HttpMethod.GET, json.toString(), new ResponseParser<String>() {
                    @Override
                    public String parse(String json) throws JSONException {
                        JSONObject jsonObject=new JSONObject(json);
                        return jsonObject.optString("password");
                    }
                }
                ,callback);

    }

    public void checkVersion(String did,String mac,String changeSource, final ResultCallback<MiHomeUpdateInfo> callback){
        JSONObject json=new JSONObject();
        try {
            // The arguments map to server keys as follows: did goes in model, mac in did and
            // changeSource in pid.
            json.put("model",did);
            json.put("did",mac);
            json.put("pid",changeSource);
        }catch (Exception ex){}

        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        sendRequest("/home/checkversion",HttpMethod.POST, json.toString(), new ResponseParser<MiHomeUpdateInfo>() {
            @Override
            public MiHomeUpdateInfo parse(String json) throws JSONException {
                MiHomeUpdateInfo result=new MiHomeUpdateInfo();
                JSONObject jsonObject=new JSONObject(json);
                // While updating is true, hasUpdate is forced to false; otherwise it is the
                // inverse of isLatest, so a missing isLatest reads as an available update. E.g.
                // {updating:false,isLatest:false} gives true, and {updating:true} gives false.
                if(jsonObject.optBoolean("updating")){
                    result.hasUpdate=false;
                }else {
                    result.hasUpdate = !jsonObject.optBoolean("isLatest");
                }
                result.currentVersion=jsonObject.optString("curr");
                result.latestVersion=jsonObject.optString("latest");
                result.description=jsonObject.optString("description");
                int force=jsonObject.optInt("force");
                result.updating=jsonObject.optBoolean("updating");
                // Through the opt getters, missing numbers read as 0 and missing strings as "".
                result.otaProgress=jsonObject.optInt("ota_progress");
                result.otaStatus=jsonObject.optString("ota_status");
                result.otaFailedCode=jsonObject.optInt("ota_failed_code");
                result.otaFailedReason=jsonObject.optString("ota_failed_reason");
                return result;
            }
        }
                ,callback);
    }

    public void  getSceneList(String deviceId, String sceneId, String identify, String name, final ResultCallback<List<Scene>> callback) {
        JSONObject json=new JSONObject();
        try {
            json.put("st_id",sceneId);
            json.put("did",deviceId);
            json.put("identify",identify);
            // name is sent only when it is non-empty; st_id, did and identify are always put.
            if(!TextUtils.isEmpty(name)){
                json.put("name",name);
            }
        }catch (Exception ex){}

        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        sendRequest("/scene/list",HttpMethod.POST, json.toString(), new ResponseParser<List<Scene>>() {
            @Override
            public List<Scene> parse(String json) throws JSONException {
                // result is an object whose values are scene objects; each value becomes one
                // Scene, in the object's key iteration order.
                JSONObject jsonResult=new JSONObject(json);
                List<Scene> list=new ArrayList<Scene>();
                Iterator<String> keyIterator=jsonResult.keys();
                while (keyIterator.hasNext()){
                    String key=keyIterator.next();
                    JSONObject value=jsonResult.optJSONObject(key);
                    Scene scene=new Scene();
                    scene.userId=value.optString("us_id");
                    value.optString("home_id");
                    value.optString("uid");
                    scene.sceneId=value.optString("st_id");
                    scene.name=value.optString("name");
                    scene.identify=value.optString("identify");
                    // setting and authed are read as strings with optString and parsed again into
                    // their own types, so a missing field hands an empty string to those
                    // constructors.
                    scene.setting=new SettingJSONObject(value.optString("setting"));
                    scene.authed=new AuthedJSONArray(value.optString("authed"));
                    list.add(scene);
                }
                return list;
            }
        }
                ,callback);
    }

    public void checkPinCode(String did, String pincode, final ResultCallback<Integer> callback) {
        JSONObject json=new JSONObject();
        try {
            json.put("did",did);
            json.put("pincode",pincode);
        }catch (JSONException e){
            callback.onError(-32700, null);
            return;
        }


        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        sendRequest("/pincode/check",HttpMethod.POST, json.toString(), new ResponseParser<Integer>() {
            @Override
            public Integer parse(String json) throws JSONException {
                // An empty result text gives 0, and otherwise the callback gets result's ret, or 0
                // if it is absent; when result is missing altogether the parser is skipped and the
                // callback gets onSuccess(null).
                if(TextUtils.isEmpty(json)){
                    return 0;
                }
                JSONObject jsonResult=new JSONObject(json);
                return jsonResult.optInt("ret");
            }
        }
                ,callback);
    }

    /**
     * Sends the new and the old pincode together; the reply is read the same way as in
     * checkPinCode.
     */
    public void setPinCode(String did, String pincode, String oldpincode,final ResultCallback<Integer> callback) {
        JSONObject json=new JSONObject();
        try {
            json.put("did",did);
            json.put("pincode", pincode);
            json.put("oldpincode", oldpincode);
        }catch (JSONException e){
            callback.onError(-32700, null);
            return;
        }


        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        sendRequest("/pincode/set",HttpMethod.POST, json.toString(), new ResponseParser<Integer>() {
                    @Override
                    public Integer parse(String json) throws JSONException {
                        if(TextUtils.isEmpty(json)){
                            return 0;
                        }
                        JSONObject jsonResult=new JSONObject(json);
                        return jsonResult.optInt("ret");
                    }
                }
                ,callback);
    }

    /**
     * The device id is appended to the path and data holds method and params; the parser hands
     * back result's text unchanged, so the caller must parse it.
     */
    public void callDeviceRpc(String did, String method, JSONArray params, final ResultCallback<String> callback) {
        JSONObject json=new JSONObject();
        try {
            json.put("method",method);
            json.put("params",params);
        }catch (Exception ex){}

        RequestParams requestParams=new RequestParams();
        requestParams.put("data",json.toString());

        sendRequest("/device/rpc/"+did,HttpMethod.POST, json.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String json) throws JSONException {
                return json;
            }
        }
                ,callback);
    }

    public void editScene(Scene scene, final ResultCallback<String> callback) {
        JSONObject json=new JSONObject();
        try {
            json.put("us_id",scene.userId);
            json.put("identify", scene.identify);
            json.put("name", scene.name);
            json.put("st_id", scene.sceneId);
            // setting and authed are added only when present, so a scene without them sends
            // neither key.
            if(scene.setting!=null) json.put("setting", scene.setting);
            if(scene.authed!=null) json.put("authed", scene.authed);
        }catch (Exception ex){}

        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        sendRequest("/scene/edit",HttpMethod.POST, json.toString(), new ResponseParser<String>() {
                    @Override
                    public String parse(String json) throws JSONException {
                        // The callback receives result's us_id, or "" if it is absent.
                        JSONObject jsonResult=new JSONObject(json);
                        return jsonResult.optString("us_id");
                    }
                }
                ,callback);
    }

    public void devUpgrade(String did,String pid, final ResultCallback<String> callback) {
        JSONObject json=new JSONObject();
        try {
            json.put("did",did);
            json.put("pid", pid);
        }catch (Exception ex){}

        RequestParams params=new RequestParams();
        params.put("data",json.toString());

        // Returns result's text unchanged, as callDeviceRpc does.
        sendRequest("/home/devupgrade",HttpMethod.POST, json.toString(), new ResponseParser<String>() {
                    @Override
                    public String parse(String json) throws JSONException {
                        return json;
                    }
                }
                ,callback);
    }
}
