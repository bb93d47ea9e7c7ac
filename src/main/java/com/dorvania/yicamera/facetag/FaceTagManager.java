/*
 * Keeps the current user's face tags, face feature packages and alert payloads in step across
 * local DAOs, in-memory caches and a remote API, as a lazily created singleton. The constructor
 * creates the cache directories, loads package records and stored tags, and then builds the API
 * service and HTTP client. refresh picks a device and starts three independent background fetches.
 * Operations with several remote steps, such as createFaceTag, appendFaceTag and
 * uploadFeaturePackage, chain Singles with concat, so each step starts only after the previous one
 * succeeds, and any failure turns the result into -1 or false. Registered FaceTagCallback
 * listeners receive tag, image and alert updates.
 */
package com.dorvania.yicamera.facetag;

import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.room.AppDataBase;
import com.syvolin.babycam.BaseResponse;
import com.dorvania.yicamera.soundfile.BabyHttpClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FaceTagManager {

    /**
     * The notify methods call these in insertion order. addListener skips a callback that is
     * already present, so each one is held at most once.
     */
    private List<FaceTagCallback> listeners = new ArrayList<>();

    /**
     * Face tags keyed by faceid. loadFaceTags and syncFaceTagsWithRemote rebuild it wholesale,
     * createFaceTag and updateFaceTag put single entries, and deleteFaceTag removes them.
     * getFaceTagById reads it as the final lookup of getFaceTagByImage.
     */
    private ConcurrentHashMap<Long, FaceTag> faceTagMap = new ConcurrentHashMap<>();
    /**
     * Feature packages keyed by userId. Because it is static, every instance shares it;
     * loadFeaturePackages, getOrCreateFeaturePackage and fetchFaceFeaturePackage read and write it
     * while holding the manager's own monitor.
     */
    private static HashMap<String, FaceFeaturePackage> featurePackages = new HashMap<>();


    /**
     * The constructor sets this to the app cache root plus "/face/". It is static, so it stays
     * null until getInstance has built the manager once.
     */
    public static String cacheDir;

    public static String faceTagCacheDir;

    public static String packageExtension = ".yitar";




    private FaceFeatureDao faceFeatureDao = AppDataBase.Companion.getInstance().getFaceTagDao();
    private FaceTagDataSource faceTagDao = AppDataBase.Companion.getInstance().getFaceTagSyncDao();
    private AlertFaceTagDao alertDao = AppDataBase.Companion.getInstance().getFaceTagRecordDao();
    /**
     * Null until initNetwork runs as the last constructor step; loadFeaturePackages and
     * loadFaceTags run earlier and do not use it.
     */
    private FaceTagApi apiService;
    /**
     * Carries the raw PUT uploads of images and packages and is handed to FaceFeaturePackage for
     * package downloads.
     */
    private OkHttpClient okHttpClient;
    /**
     * Package-private so ImageUploadCallback can read it. The constructor sets it and refresh sets
     * it again; it keys featurePackages and the md5 preference and is passed to every HMAC
     * calculation.
     */
    String userId;
    /**
     * Device uid set by refresh or by uploadFeaturePackageForUid; uploadFeaturePackage uses it for
     * the upload-URL request and stores it in the package.
     */
    private String uid;

    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile FaceTagManager instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * managers. The first call runs the constructor, which blocks on the face tag query in
     * loadFaceTags.
     */
    public static FaceTagManager getInstance(){
        if (instance == null){
            synchronized (FaceTagManager.class){
                if (instance == null)
                    instance = new FaceTagManager();
            }
        }
        return instance;
    }


    /**
     * Order matters here. userId must be set before loadFeaturePackages builds the md5 preference
     * key from it, and initNetwork runs last, so apiService and okHttpClient are null while the
     * two loads run.
     */
    FaceTagManager(){
        cacheDir  = ImageUtils.getCacheRootDirPath(BaseApplication.getApplication())+"/face/";
        faceTagCacheDir  = ImageUtils.getCacheRootDirPath(BaseApplication.getApplication())+"/face/facetag/";
        userId = UserManager.getInstance().getUserInfo().getUserId();
        AntsLog.d("FaceTag_Log","1-------------CACHE_DIR = "+cacheDir);
        AntsLog.d("FaceTag_Log","2-------------FACETAG_CACHE_DIR = "+faceTagCacheDir);
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) cacheDirFile.mkdirs();
        File faceTagCachDirFile = new File(faceTagCacheDir);
        if (!faceTagCachDirFile.exists())faceTagCachDirFile.mkdirs();
        loadFeaturePackages();
        loadFaceTags();
        initNetwork();

    }

    /**
     * Only runs for devices that support face recognition, and only an md5 stored under
     * "facefeaturepackage_md5_" + userId gives an entry, keyed by userId. Existing entries are
     * overwritten, never removed.
     */
    private synchronized void loadFeaturePackages() {
        // Every device reads the same preference key. With a stored md5 and two supporting
        // devices, A then B, the map ends with one entry under userId that holds B's uid.
        List<DeviceInfo> normalDevices = DeviceManager.getDeviceManager().getNormalDevices();
        for (DeviceInfo item: normalDevices) {
            if (item.isFaceRecognitionSupported()){
                String uid = item.uid;
                String md5 = PreferenceManager.getInstance().getString("facefeaturepackage_md5_"+userId, "");
                if (!TextUtils.isEmpty(md5)){
                    FaceFeaturePackage facePackage = new FaceFeaturePackage(md5, uid);
                    featurePackages.put(userId, facePackage);
                }
            }
        }
    }

    /**
     * Sends img as a PUT body with no content type and returns at once; callback receives the
     * outcome later on an OkHttp thread. If building the request throws, for example on a
     * malformed url, the exception is logged and callback is not invoked.
     */
    final void uploadByteArray(byte[] img, String url, Callback callback){
        try {
            RequestBody body = RequestBody.create(null,img);
            Request request = new  Request.Builder().put(body).url(url).build();
            okHttpClient.newCall(request).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FaceTagManager", "uploadByteArray: failed "+e.getMessage() );
        }
    }
    /**
     * Encrypts the file at path with password into the sibling file path + "_enc", then PUTs that
     * copy to pacakgeUrl with a streaming body. The encrypted copy stays on disk, and
     * uploadFeaturePackage deletes it after a 200 response. Errors raised before the call is
     * enqueued are logged and callback is not invoked.
     */
    private void encryptAndUploadFile(String path, String password, String pacakgeUrl, Callback callback){
        try {
            FaceTagCrypto.encryptStream(password, new FileInputStream(path), new FileOutputStream(path+"_enc"));
            FileInputStream fileInputStream = new FileInputStream(path+"_enc");
            // The byte count comes from available() on a fresh stream and is taken once.
            // contentLength returns it, so OkHttp sends a fixed Content-Length rather than a
            // chunked body.
            int length = fileInputStream.available();
            fileInputStream.close();
            Log.d("FaceTagManager", "encryptAndUploadFile: "+path);
            // writeTo reopens the encrypted file on each call, so a request that is sent again
            // streams the file from the start.
            RequestBody requestBody = new RequestBody() {


                @Override
                public long contentLength() throws IOException {
                    return length;
                }

                @Override
                public MediaType contentType() {
                    return null;
                }

                @Override
                public void writeTo(BufferedSink bufferedSink) throws IOException {
                    Log.e("FaceTagManager", "------------------------------------writeTo-----------------------------------");
                    try {
                        FileInputStream f = new FileInputStream(path+"_enc");
                        Source source = Okio.source(f);
                        Buffer buffer = new Buffer();
                        long readCount;
                        // Copies at most 10240 bytes per read; read returns -1 at end of file,
                        // which ends the loop.
                        while ((readCount = source.read(buffer, 10240)) > 0){
                            bufferedSink.write(buffer, readCount);
                        }
                        bufferedSink.flush();
                        bufferedSink.close();
                        source.close();
                        f.close();
                        // The stream opened only to measure the length is already closed, so this
                        // call has no effect.
                        fileInputStream.close();
                    } catch (Exception e) {
                        Log.e("FaceTagManager", "encryptAndUploadFile: writeTo failed ");
                        e.printStackTrace();
                    }
                }
            };

            Request request = new  Request.Builder().put(requestBody).url(pacakgeUrl).build();
            okHttpClient.newCall(request).enqueue(callback);
            Log.e("FaceTagManager", "------------------------------------newCall(request)-----------------------------------");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FaceTagManager", "encryptAndUploadFile: failed "+e.getMessage() );
        }
    }

    /**
     * Returns the faceId of the stored feature with this md5, or -1 when there is none. -1 is the
     * not-found value that getFaceTagById and getFaceTagByImage test for.
     */
    public long getFaceIdByFeatureMd5(String md5){
        FaceFeature  feature =  findFaceFeatureByMd5(md5);
        if (feature!=null) return feature.faceId;
        return -1;
    }

    /**
     * An id of -1 returns null without consulting the map.
     */
    public FaceTag getFaceTagById(long faceId){
        if (faceId == -1) return null;
        synchronized (faceTagMap){
            return faceTagMap.get(faceId);
        }
    }

    /**
     * Resolves the face id in up to three steps, each tried only while the result is still -1:
     * first a cached alert payload matching the image's directory and alert id, then the stored
     * feature with the image's feature md5, then the image's own faceid. Example: with no payload
     * match, no feature row and faceImage.faceid = 7, it returns the tag under key 7, or null if
     * there is none.
     */
    public FaceTag getFaceTagByImage(FaceImage faceImage){
        long faceId = findFaceIdByImage(faceImage);
        if (faceId == -1){
            faceId = getFaceIdByFeatureMd5(faceImage.featureMd5);
        }
        if (faceId == -1)faceId = faceImage.faceid;
        return getFaceTagById(faceId);
    }

    /**
     * Blocks the calling thread on the tag query, replaces the map with the result and returns the
     * list. If the query throws, the exception is swallowed, the map is left untouched and an
     * empty list is returned.
     */
    public List<FaceTag> loadFaceTags(){
        List<FaceTag> faceTagList = new ArrayList<>(0);
        try {
            faceTagList = faceTagDao.loadFaceTags().blockingGet();
            AntsLog.d("FaceTag_Log","3-------------faceTagList.size() = "+faceTagList.size());
            faceTagMap.clear();
            synchronized (faceTagMap){
                for (FaceTag item: faceTagList) {
                    faceTagMap.put(item.faceid, item);
                }
            }
        } catch (Exception e) {
        }
        return faceTagList;
    }
    /**
     * Fetches the tags for uid on an io thread and passes them to syncFaceTagsWithRemote on the
     * main thread. A network error is replaced by a fresh BaseResponse. map returns data only when
     * isSuccess() is true and otherwise returns an empty list, which the sync treats as no tags
     * and clears local storage.
     */
    public void fetchFaceTagsFromRemote(String uid){
        Log.d("FaceTag_Log","6-1-------------getAllFaceTagFromRemote: uid : " +uid);
        apiService.getFaceTags(uid, userId)
                .onErrorReturn(new Function<Throwable, BaseResponse<List<FaceTag>>>() {
                    @Override
                    public BaseResponse<List<FaceTag>> apply(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        return new BaseResponse<List<FaceTag>>();
                    }
                })
                .map(new Function<BaseResponse<List<FaceTag>>, List<FaceTag>>() {
                    @Override
                    public List<FaceTag> apply(BaseResponse<List<FaceTag>> listBaseResponse) throws Exception {
                        if (listBaseResponse.data != null){
                            Log.d("FaceTag_Log","6-------------getAllFaceTagFromRemote: size : " +listBaseResponse.data.size());
                        }else{
                            Log.d("FaceTag_Log","6-------------getAllFaceTagFromRemote: == null ");
                        }
                        if ( listBaseResponse.isSuccess() )
                            return listBaseResponse.data;
                        return new ArrayList<>();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FaceTag>>() {
                    @Override
                    public void accept(List<FaceTag> faceTags) throws Exception {
                        syncFaceTagsWithRemote(faceTags);
                    }
                });
    }

    /**
     * Compares the server's current feature package, given as url, password and md5, with the one
     * held for userId. A matching md5 needs no work. Otherwise the old package's files are
     * deleted, the new md5 is saved, and the new package is downloaded, extracted and parsed into
     * faceFeatureDao. Everything runs on an io thread, the Boolean result is ignored and errors
     * are only printed.
     */
    public void fetchFaceFeaturePackage(String uid, String deviceModel){
        AntsLog.d("FaceTag_Log","4-0-------------getFaceTagPackageAndFacePackage ： uid = "+uid);

       apiService.getFeaturePackage(uid).onErrorReturn(new Function<Throwable, BaseResponse<JsonElement>>() {
                    @Override
                    public BaseResponse<JsonElement> apply(Throwable throwable) throws Exception {
                        AntsLog.d("FaceTag_Log","4-0-------------getFaceTagPackageAndFacePackage ： Throwable = ");
                        throwable.printStackTrace();
                        AntsLog.d("FaceTag_Log","4-0-------------getFaceTagPackageAndFacePackage ： Throwable = ");
                        return new BaseResponse<JsonElement>();
                    }
                }).map(new Function<BaseResponse<JsonElement>, Boolean>() {
            @Override
            public Boolean apply(BaseResponse<JsonElement> baseResponse) throws Exception {
                AntsLog.d("FaceTag_Log","4-1-------------getFaceTagPackageAndFacePackage ： uid = "+uid);

                if (baseResponse.isSuccess()){
                    // An unsuccessful response gives false, and so does a successful one without a
                    // featureurl field.
                    if (baseResponse.data != null && baseResponse.data.getAsJsonObject() != null && baseResponse.data.getAsJsonObject().get("featureurl") != null) {
                        AntsLog.d("FaceTag_Log","4-2-------------getFaceTagPackageAndFacePackage ： jsonElementBaseResponse received");
                        String localUrl = baseResponse.data.getAsJsonObject().get("featureurl").getAsString();
                        String localPwd = baseResponse.data.getAsJsonObject().get("featurepwd").getAsString();
                        String localMd5 = baseResponse.data.getAsJsonObject().get("featuremd5").getAsString();

                        FaceFeaturePackage faceFeaturePackage = new FaceFeaturePackage(localUrl, localPwd, localMd5, uid);
                        FaceFeaturePackage localPackage;
                        // Locks the manager instance, the same monitor held by the synchronized
                        // methods that touch featurePackages.
                        synchronized (FaceTagManager.this) {
                            localPackage = featurePackages.get(userId);
                        }
                        // same package already downloaded and parsed
                        if (localPackage != null && localPackage.md5.equals(localMd5) ){
                            Log.d("FaceTagManager", "4-3-------------getFaceTagPackageAndFacePackage: pacakge downloaded and parsed for uid "+uid );
                            return true;
                        }else{
                            Log.d("FaceTagManager", "4-4-------------getFaceTagPackageAndFacePackage: pacakge downloading and parsing for uid "+uid );
                            if (localPackage != null){
                                localPackage.delete();
                            }
                            // The md5 preference and the map entry are written before the download
                            // starts, so a later loadFeaturePackages rebuilds an entry from this
                            // md5.
                            PreferenceManager.getInstance().putString("facefeaturepackage_md5_"+userId, localMd5);
                            synchronized (FaceTagManager.this) {
                                featurePackages.put(userId, faceFeaturePackage);
                            }

                            boolean downloadAndExtractPackage = faceFeaturePackage.downloadAndExtractPackage(okHttpClient);
                            // parseFaceFeature runs only when download and extraction returned
                            // true, because && short-circuits.
                            return downloadAndExtractPackage && faceFeaturePackage.parseFaceFeature(faceFeatureDao);
                        }
                    }
                }
                return false;
            }
        })
        .subscribeOn(Schedulers.io())
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });

    }

    /**
     * Constructs a BabyHttpClient before reading its static retrofit field, from which the
     * FaceTagApi service is created, then builds the OkHttp client used for uploads and downloads.
     */
    public void initNetwork() {
        new BabyHttpClient();
        apiService = BabyHttpClient.retrofit.create(FaceTagApi.class);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

    }

    /**
     * True when a tag with a different faceid already carries newName. The tag being renamed is
     * excluded, so keeping its current name is not a clash. Example: with tags 1 'Ann' and 2
     * 'Bob', renaming tag 1 to 'Ann' gives false and renaming it to 'Bob' gives true. The
     * comparison is case-sensitive.
     */
    public boolean isFaceNameDuplicated ( FaceTag name, String newName){
        synchronized (faceTagMap){
            Collection<FaceTag> values = faceTagMap.values();
            for (FaceTag item: values) {
                if (newName.equals(item.facename) && name.faceid != item.faceid){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Case-sensitive exact match against all cached tag names; unlike isFaceNameDuplicated, no tag
     * is excluded.
     */
    public boolean hasFaceName(String faceName){
        synchronized (faceTagMap){
            Collection<FaceTag> values = faceTagMap.values();
                for (FaceTag item: values) {
                    if (faceName.equals(item.facename))
                        return true;
                }
            return false;
        }
    }

    /**
     * Re-reads userId, then takes the first device in list order for which isD201() and
     * isFaceRecognitionSupported() are both true, and stores its uid for later uploads. Without
     * such a device nothing is fetched and uid keeps its previous value. With one, three
     * independent asynchronous fetches start and may finish in any order.
     */
    public void refresh(){
        userId = UserManager.getInstance().getUserInfo().getUserId();

        List<DeviceInfo> normalDevices = DeviceManager.getDeviceManager().getNormalDevices();

        DeviceInfo deviceInfo = null;
        if (normalDevices!=null)
        for (DeviceInfo item: normalDevices) {
            if (item.isD201() && item.isFaceRecognitionSupported()){
                uid = item.uid;
                deviceInfo = item;
                break;
            }
        }

        Log.d("FaceTag_Log","-------------FaceTagManager  : deviceInfo = " +(deviceInfo == null));
        if (deviceInfo!=null) {
            fetchFaceTagsFromRemote(deviceInfo.uid);
            fetchAlertItems();
            fetchFaceFeaturePackage(deviceInfo.uid, deviceInfo.deviceModel);
        }else {
            Log.d("FaceTag_Log","-------------FaceTagManager  : "  );
        }
    }

    /**
     * Clears the alert cache and the in-memory maps and lists, then the feature and tag tables.
     * All of this runs inside one try, so an exception stops the remaining steps and is only
     * printed.
     */
    public void reset(){
        try {
            clearAlertCache();
            featurePackages.clear();
            alertItems.clear();
            faceTagMap.clear();
            faceFeatureDao.deleteAll();
            faceTagDao.clearFaceTags();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes only the first payload with this face id. Breaking right after remove stops the
     * for-each loop before its iterator sees the changed list, which would otherwise throw
     * ConcurrentModificationException.
     */
    public void removeAlert(int faceId){
        for ( FaceTagPayload item: alertItems) {
            if (faceId == item.getFaceId()){
                alertItems.remove(item);
                break;
            }
        }

    }

    /**
     * Uses the user's package, creating an empty one if none exists, and repacks it after the
     * removal; the result of packUp is discarded.
     */
    public void removeFaceFeature(long faceId){
        FaceFeaturePackage facePackage = getOrCreateFeaturePackage(userId);
        facePackage.removeFaceFeature(faceId, faceFeatureDao);
        facePackage.packUp();
    }

    /**
     * The alert payload, map entry and face image are removed locally when this method is called,
     * before anyone subscribes; only the server delete waits for subscription. The Single yields
     * true on success and false on an error. The cast to int keeps the low 32 bits, so faceid
     * 4294967301 is matched as 5.
     */
    public Single<Boolean> deleteFaceTag(FaceTag faceTag){
        removeAlert((int) faceTag.faceid);
        faceTagDao.saveFaceTag(faceTag);
        faceTagMap.remove(faceTag.faceid);
        faceTag.deleteFaceImage();
        return apiService.deleteFaceTag(faceTag).onErrorReturn(new Function<Throwable, BaseResponse<JsonElement>>() {
                    @Override
                    public BaseResponse<JsonElement> apply(Throwable throwable) throws Exception {
                        return new BaseResponse<JsonElement>();
                    }
                }).
                map(new Function<BaseResponse<JsonElement>, Boolean>() {
                    @Override
                    public Boolean apply(BaseResponse<JsonElement> baseResponse) throws Exception {
                        return baseResponse.isSuccess();
                    }
                });
    }


    public void removeListener(FaceTagCallback callback){
        listeners.remove(callback);
    }


    public void removeAlerts(List<Alert> alerts){
        FaceTagAlertManager.getInstance().removeAlerts(alerts);
    }


    public void clearAlertCache(){
       FaceTagAlertManager.getInstance().reset();
    }


    /**
     * Treats the remote list as the complete set: the map and the table are cleared and refilled
     * with it, and listeners are notified, all while the map lock is held. An empty list leaves
     * both empty and notifies listeners with a new empty list.
     */
    public void syncFaceTagsWithRemote(List<FaceTag> remoteFaceTagList) {
        synchronized (faceTagMap){
            Log.d("FaceTag_Log","7------------- sync FaceTag between local and remote : "+remoteFaceTagList.size());
            Log.d("FaceTag_Log","8------------- faceTagMap.keySet().size() : "+faceTagMap.keySet().size());
            if (remoteFaceTagList.size() > 0){
                faceTagMap.clear();
                faceTagDao.clearFaceTags();
                for ( FaceTag item: remoteFaceTagList) {
                    faceTagMap.put(item.getFaceid() ,item);
                    faceTagDao.addFaceTag(item);
                }
                notifyFaceTagsChanged(remoteFaceTagList);
            }else {
                faceTagMap.clear();
                faceTagDao.clearFaceTags();
                notifyFaceTagsChanged(new ArrayList<FaceTag>());
            }
        }
    }

    /**
     * Runs three steps in order through concat. First it gets a fresh upload URL and password with
     * type 1 and computes the package HMAC, then it encrypts and PUTs the local feature file, and
     * last it sends the package record to the server. The result is the last step's success flag,
     * and an error in either earlier step ends the chain with false. A null package, one not
     * available locally, or an empty md5 gives false without any request.
     */
    public Single<Boolean> uploadFeaturePackage(FaceFeaturePackage facePackage) {
        if (facePackage != null && facePackage.isLocalAvailable() && !TextUtils.isEmpty(facePackage.md5)) {
            // This Single is only built here, like the other steps; nothing is requested until the
            // returned chain is subscribed.
            Single<Boolean> refreshRemoteUrl = apiService.getUploadUrl(uid, 1).map(new Function<BaseResponse<JsonElement>, Boolean>() {
                @Override
                public Boolean apply(BaseResponse<JsonElement> kBaseResponse) throws Exception {
                    Log.e("FaceTagManager", "apply: getupload url ");
                    if (!kBaseResponse.isSuccess())
                        throw new Exception("get face image url failed");
                    JsonObject res = kBaseResponse.data.getAsJsonObject();
                    // concat subscribes uploadPackage only after this map has returned, so the
                    // package changes made here are in place when the upload reads remoteUrl and
                    // remotePwd.
                    facePackage.updateFaceFeatureUrlAndPwd(res.get("featureUrl").getAsString(), res.get("featurePwd").getAsString());
                    facePackage.updateUid(uid);
                    // The HMAC key argument is the session token and token secret joined by '&'.
                    facePackage.calcHmac(userId, UserManager.getInstance().getUserInfo().getToken() + "&" + UserManager.getInstance().getUserInfo().getTokenSecret());
                    return true;
                }
            });
            Single<Boolean> uploadPackage = Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                    Log.d("FaceTagManager", "subscribe: start upload package to cloud");
                    // This is checked when the step is subscribed, after the URL step, not when
                    // the chain is built.
                    if (!TextUtils.isEmpty(facePackage.remoteUrl) && !TextUtils.isEmpty(facePackage.remotePwd)) {
                        encryptAndUploadFile(facePackage.getLocalFeaturePath(), facePackage.remotePwd, facePackage.remoteUrl, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                emitter.onError(new Throwable("pacakge upload failed"));
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Closing first releases the connection; the status code can still
                                // be read from the closed response.
                                response.close();
                                // Only status 200 counts. Any other code, including another 2xx
                                // code such as 204, ends the step with an error.
                                if (response.code() == HttpURLConnection.HTTP_OK) {
                                    File f = new File(facePackage.getLocalFeaturePath()+"_enc");
                                    // The encrypted copy is removed only after a 200; after a
                                    // failure it remains until the next upload overwrites it.
                                    if (f.exists())f.delete();
                                    emitter.onSuccess(true);
                                } else emitter.onError(new Throwable("package upload error code " + response.code()));
                            }
                        });
                    } else
                        emitter.onError(new Throwable("face upload url is null"));
                }
            }).subscribeOn(Schedulers.io());
            // Errors from the update request become a fresh BaseResponse, so this step reports
            // failure through isSuccess() instead of through an error.
            return Single.concat(refreshRemoteUrl, uploadPackage, apiService.updateFeaturePackage(facePackage).onErrorReturn(new Function<Throwable, BaseResponse<JsonElement>>() {
                @Override
                public BaseResponse<JsonElement> apply(Throwable throwable) throws Exception {
                    return new BaseResponse<>();
                }
            }).map(new Function<BaseResponse<JsonElement>, Boolean>() {
                @Override
                public Boolean apply(BaseResponse<JsonElement> kBaseResponse) throws Exception {
                    Log.d("FaceTagManager", "subscribe: start update package url");
                    Log.d("FaceTagManager", "subscribe: start update package url"+kBaseResponse.toString());
                    return kBaseResponse.isSuccess();
                }
            })).lastOrError().onErrorReturn(new Function<Throwable, Boolean>() {
                @Override
                public Boolean apply(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                    return false;
                }
            });
        }
        Log.e("FaceTagManager", "updateFaceFeature: invalid facefaturepackage");
        return Single.just(false);
    }

    /**
     * Stores uid for uploadFeaturePackage, then uploads the user's package if it is available
     * locally; an empty package entry is created if none exists.
     */
    public Single<Boolean> uploadFeaturePackageForUid( String uid) {
        this.uid = uid;
        FaceFeaturePackage  facePackage= getOrCreateFeaturePackage(userId);
        if (facePackage.isLocalAvailable()){
            return uploadFeaturePackage(facePackage);
        }
        Log.e("FaceTagManager", "updateFaceFeaturePackage: package is not available");
        return Single.just(false);
    }

    /**
     * Writes the tag to the table and the map first, then computes its HMAC and returns the server
     * update, which yields true on success and false on error. The local change stays even if the
     * server rejects it.
     */
    public Single<Boolean> updateFaceTag (FaceTag faceTag){
        faceTagDao.addFaceTag(faceTag);
        faceTagMap.put(faceTag.faceid,faceTag);
        faceTag.calcHmacWithoutArgs(userId, UserManager.getInstance().getUserInfo().getToken() + "&" + UserManager.getInstance().getUserInfo().getTokenSecret()
                ,"facealertswitch","alertid","facetag");
        return apiService.updateFaceTag(faceTag).onErrorReturn(new Function<Throwable, BaseResponse<JsonElement>>() {
            @Override
            public BaseResponse<JsonElement> apply(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                return new BaseResponse<JsonElement>();
            }
        }).map(new Function<BaseResponse<JsonElement>, Boolean  >() {
            @Override
            public Boolean apply(BaseResponse<JsonElement> baseResponse) throws Exception {
                return baseResponse.isSuccess();
            }
        });
    }


    /**
     * Adds the feature to the user's package without repacking, creating an empty package if
     * needed; addFaceFeatureAndPackUp adds the packUp step and returns its result.
     */
    public void addFaceFeature(long faceId, String featurePath, String imagePath, String infoPath){
        FaceFeaturePackage facePackage = getOrCreateFeaturePackage(userId);
        facePackage.addFaceFeature(faceId, featurePath, imagePath, infoPath, faceFeatureDao);
    }

    public boolean addFaceFeatureAndPackUp(long faceId, String featurePath, String imagePath, String infoPath){
        addFaceFeature(faceId, featurePath, imagePath, infoPath);
        FaceFeaturePackage facePackage = getOrCreateFeaturePackage(userId);
            return facePackage.packUp();
    }

    public void addListener (FaceTagCallback faceTagCallback){
        if (!listeners.contains(faceTagCallback)){
            listeners.add(faceTagCallback);
        }
    }


    /**
     * Uses the same four-step chain as createFaceTag: get an image upload URL and password with
     * type 0, encrypt and PUT the image, post the tag through appendFaceTag, then reload the alert
     * payloads. Unlike createFaceTag it needs no face name, does not store the tag in the map or
     * table, and yields 0 on success. Any failure gives -1.
     */
    public Single<Long> appendFaceTag(String localImage, FaceTag faceTag) {
        if (TextUtils.isEmpty(localImage)) {
            Log.e("FaceTagManager", "appendFaceTag: img or name cannot be empty");
            return Single.just(-1L);
        }
        // The URL step fills this array and the upload step reads it. A local array is enough
        // because concat runs them one after the other.
        final String[] urls = new String[2];
        String uid = faceTag.uid;

        Single<Long> refreshUrls = apiService.getUploadUrl(uid, 0).map(new Function<BaseResponse<JsonElement>, Long>() {
            @Override
            public Long apply(BaseResponse<JsonElement> responseBody) throws Exception {
                Log.e("FaceTagManager", "apply: getupload url ");
                if (!responseBody.isSuccess())
                    throw new Exception("get face image url failed");
                urls[0] = responseBody.data.getAsJsonObject().get("faceUrl").getAsString();
                urls[1] = responseBody.data.getAsJsonObject().get("facePwd").getAsString();
                faceTag.setFacepwd(urls[1]);
                faceTag.setFaceurl(urls[0]);
                faceTag.setLocalImage(localImage);
                // This runs after the URL, password and image path have been set on the tag.
                faceTag.calcHmacWithoutArgs(userId, UserManager.getInstance().getUserInfo().getToken()+"&"+UserManager.getInstance().getUserInfo().getTokenSecret(), "uid", "facename", "facealertswitch");
                return  0L;
            }
        });

        Single<Long> fileUpload = Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) throws Exception {
                Log.e("FaceTagManager", "subscribe: start upload image to cloud");
                // This is checked when the step is subscribed, which concat delays until
                // refreshUrls has filled the array.
                if (!TextUtils.isEmpty(urls[0]) && !TextUtils.isEmpty(urls[1])) {
                    // A missing image file throws here, outside the try. Single.create passes the
                    // exception to the emitter, and the chain gives -1.
                    FileInputStream f = new FileInputStream(new File(localImage));
                    try {
                        byte[] bytes = FaceTagCrypto.encryptToBytes(urls[1], f);
                        uploadByteArray(bytes, urls[0], new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                                emitter.onError(new Throwable("upload file failed:"+e.getMessage()));
                            }
                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // string() reads the whole body and closes it; the status check
                                // below uses the response code, which stays available.
                                Log.i("FaceTagManager", "onResponse: " + response.body().string());
                                if (response.code() == HttpURLConnection.HTTP_OK) {
                                    emitter.onSuccess(0L);
                                } else emitter.onError(new Throwable("upload file error"));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(new Throwable("encrypt error !!!"));
                    }
                } else emitter.onError(new Throwable("face upload url is null"));
            }
        }).subscribeOn(Schedulers.io());

        // Only a successful response lets the chain go on; otherwise the thrown exception ends it
        // with -1.
        Single<Long> postTag = apiService.appendFaceTag(faceTag).map(new Function<BaseResponse<JsonElement>, Long>() {
            @Override
            public Long apply(BaseResponse<JsonElement> responseBody) throws Exception {
                Log.i("FaceTagManager", "apply: post face tag callback ");
                if (responseBody.isSuccess()) {
                    return 0L;
                }else {
                    throw new Exception("post face tag failed");
                }
            }
        });

        // Reloads alert payloads for userId and moves this map to the main thread. The list is
        // replaced only when the parse yields at least one item, so null data or an empty result
        // keeps the old payloads. No listeners are notified here.
        Single<Long> refresh = apiService.getFaceTagAlerts("", userId).observeOn(AndroidSchedulers.mainThread()).map(new Function<BaseResponse<JsonElement>, Long>() {
            @Override
            public Long apply(BaseResponse<JsonElement> jsonElementBaseResponse) throws Exception {
                if (jsonElementBaseResponse.data != null) {
                    Log.d("FaceTag_Log","10-------------jsonElementBaseResponse = "+jsonElementBaseResponse.data.toString());
                    List<FaceTagPayload> faceTagPayloads = FaceTagPayload.parseFaceTags(jsonElementBaseResponse.data.toString());
                    if (faceTagPayloads != null && faceTagPayloads.size() > 0) {
                        alertItems.clear();
                        alertItems.addAll(faceTagPayloads);
                    }
                }
                return 0L;
            }
        });

        Log.e("FaceTagManager", "appendFaceTag: return a concat flowerbale" );

        // lastOrError keeps the final step's value, 0 here, and onErrorReturn turns a failure in
        // any step into -1.
        return Single.concat(refreshUrls, fileUpload, postTag, refresh).lastOrError().onErrorReturn(new Function<Throwable, Long>() {
            @Override
            public Long apply(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                return -1L;
            }
        });

    }

    /**
     * Creates a new tag through four ordered steps: get an image upload URL and password with type
     * 0, encrypt and upload the image through FaceImageUploader, post the tag, then reload the
     * alert payloads. Both the image path and the face name must be non-empty. On success it
     * yields the faceid assigned by the server, which is also written to faceTag, the map, the
     * table and alertItems. Any failure gives -1.
     */
    public Single<Long> createFaceTag(String localImage, FaceTag faceTag) {
        String name = faceTag.facename;
        if (TextUtils.isEmpty(localImage) || TextUtils.isEmpty(name)) {
            Log.e("FaceTagManager", "createFaceTag: img or name cannot be empty");
            return Single.just(-1L);
        }
        String uid = faceTag.uid;
        Log.d("FaceTagManager", "create face tag start");
        final String[] urls = new String[2];
        Single<Long> refreshUrls = apiService.getUploadUrl(uid, 0).map(new Function<BaseResponse<JsonElement>, Long>() {
            @Override
            public Long apply(BaseResponse<JsonElement> responseBody) throws Exception {
                Log.e("FaceTagManager", "apply: getupload url ");
                if (responseBody != null)
                    Log.e("FaceTagManager", "apply: getupload url  = "+responseBody.toString());
                // A null response is treated like an unsuccessful one, and the thrown exception
                // ends the chain.
                if (responseBody == null || !responseBody.isSuccess())
                    throw new Exception("get face image url failed");
                urls[0] = responseBody.data.getAsJsonObject().get("faceUrl").getAsString();
                urls[1] = responseBody.data.getAsJsonObject().get("facePwd").getAsString();
                faceTag.setFacepwd(urls[1]);
                faceTag.setFaceurl(urls[0]);
                faceTag.setLocalImage(localImage);
                // The server's faceid is assigned only later, in postTag, so this call runs with
                // whatever faceid the tag held when it was passed in.
                faceTag.calcHmacWithoutArgs(userId, UserManager.getInstance().getUserInfo().getToken()+"&"+UserManager.getInstance().getUserInfo().getTokenSecret(),"faceid","id");
                return 0L;
            }
        });

        // Reads the same urls array that refreshUrls fills. On a 200, the upload callback makes a
        // further HMAC call on faceTag before the post step runs.
        Single<Long> fileUpload = Single.create(new FaceImageUploader(this, urls, localImage, faceTag)).subscribeOn(Schedulers.io());

        Single<Long> postTag = apiService.createFaceTag(faceTag).map(new Function<BaseResponse<JsonElement>, Long>() {
            @Override
            public Long apply(BaseResponse<JsonElement> responseBody) throws Exception {
                Log.i("FaceTagManager", "apply: post face tag callback ");
                if (!responseBody.isSuccess()) {
                    throw new Exception("post face tag failed");
                }else {
                    // The faceid from the response becomes the tag's key in both the map and the
                    // table.
                    long faceid = responseBody.data.getAsJsonObject().get("faceid").getAsLong();
                    faceTag.faceid = faceid;
                    faceTagMap.put(faceTag.faceid,faceTag);
                    faceTagDao.addFaceTag(faceTag);
                    // A payload built from the new tag is added at once. The following refresh
                    // step replaces the whole list if the server returns any payloads.
                    alertItems.add(FaceTagPayload.fromFaceTag(faceTag));
                }
                return faceTag.faceid;
            }
        });

        Single<Long> refresh = apiService.getFaceTagAlerts("", userId).observeOn(AndroidSchedulers.mainThread()).map(new Function<BaseResponse<JsonElement>, Long>() {
            @Override
            public Long apply(BaseResponse<JsonElement> jsonElementBaseResponse) throws Exception {
                if (jsonElementBaseResponse.data != null) {
                    Log.d("FaceTag_Log","10-------------jsonElementBaseResponse = "+jsonElementBaseResponse.data.toString());
                    List<FaceTagPayload> faceTagPayloads = FaceTagPayload.parseFaceTags(jsonElementBaseResponse.data.toString());
                    if (faceTagPayloads != null && faceTagPayloads.size() > 0) {
                        alertItems.clear();
                        alertItems.addAll(faceTagPayloads);
                    }
                }
                // Returns the faceid set in postTag, so the chain's last value is the new id.
                return faceTag.faceid;
            }
        });

        Log.e("FaceTagManager", "createFaceTag: return a concat flowerbale" );

        return Single.concat(refreshUrls, fileUpload,postTag, refresh).lastOrError().onErrorReturn(new Function<Throwable, Long>() {
            @Override
            public Long apply(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                return -1L;
            }
        });
    }




    public void saveAlert(Alert alert){
        FaceTagAlertManager.getInstance().enqueueAlert(alert);
    }
    public void saveAlertList(List<Alert> alerts){
        FaceTagAlertManager.getInstance().enqueueAlerts(alerts);
    }

    /**
     * Callbacks run on the caller's thread while the list is iterated directly, so adding or
     * removing a listener inside a callback would throw ConcurrentModificationException.
     */
    public void notifyAlertsChanged(List<FaceTagPayload> faceTagPayloads){
        for (FaceTagCallback item: listeners) {
            item.onFaceTagPayloads(faceTagPayloads);
        }
    }

    public void notifyImagesChanged(List<FaceImage> faceImages){
        for (FaceTagCallback item: listeners) {
            item.onFaceImages(faceImages);
        }
    }

    public void notifyFaceTagsChanged(List<FaceTag> faceTags){
        for (FaceTagCallback item: listeners) {
            item.onFaceTags(faceTags);
        }
    }

    public Single<List<Alert>> getAlertsForFace(long faceId){
        return alertDao.getAlertsByFaceId(faceId);
    }


    /**
     * Static, so every instance shares it. fetchAlertItems and the refresh steps of createFaceTag
     * and appendFaceTag replace it, createFaceTag also appends to it, removeAlert trims it, reset
     * clears it, and findFaceIdByImage searches it.
     */
    private static List<FaceTagPayload> alertItems = new ArrayList<>();
    /**
     * Loads alert payloads on an io thread. On the main thread it replaces alertItems when the
     * parsed list is non-empty, then notifies listeners with the parsed list even when that list
     * is empty or null. A response with null data notifies no one, and errors are only logged.
     */
    public void fetchAlertItems(){ apiService.getFaceTagAlerts("", userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BaseResponse<JsonElement>>() {
                @Override
                public void accept(BaseResponse<JsonElement> jsonElementBaseResponse) throws Exception {
                    if (jsonElementBaseResponse.data != null) {
                        Log.d("FaceTag_Log","10-------------jsonElementBaseResponse = "+jsonElementBaseResponse.data.toString());
                        List<FaceTagPayload> faceTagPayloads = FaceTagPayload.parseFaceTags(jsonElementBaseResponse.data.toString());
                        if (faceTagPayloads != null && faceTagPayloads.size() > 0) {
                            alertItems.clear();
                            alertItems.addAll(faceTagPayloads);
                        }
                        notifyAlertsChanged(faceTagPayloads);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.d("FaceTag_Log","10-------------jsonElementBaseResponse = "+throwable.getMessage());

                }
            });
    }

    public FaceFeature findFaceFeatureByMd5(String md5){
        return faceFeatureDao.getByMd5(md5);
    }

    /**
     * Synchronized on the instance, so two threads cannot both insert a package for the same
     * userId. The parameter shadows the field, and callers here pass the field.
     */
    public synchronized FaceFeaturePackage getOrCreateFeaturePackage(String userId){
        FaceFeaturePackage faceFeaturePackage = featurePackages.get(userId);
        if (faceFeaturePackage == null){
            faceFeaturePackage = new FaceFeaturePackage();
            featurePackages.put(userId, faceFeaturePackage);
        }
        return faceFeaturePackage;
    }

    /**
     * Linear search for the first payload whose facetag equals the image's directory and whose
     * alertid equals its alertId. An empty directory or alert id matches nothing, and no match
     * gives -1.
     */
    public long findFaceIdByImage(FaceImage faceImage){
        for (FaceTagPayload item: alertItems) {
            if (!TextUtils.isEmpty(faceImage.directory)
                    && faceImage.directory.equals(item.getFacetag())
                    && !TextUtils.isEmpty(faceImage.alertId)
                    && faceImage.alertId.equals(item.getAlertid())){
                return item.faceId;
            }
        }
        return -1;
    }
}
