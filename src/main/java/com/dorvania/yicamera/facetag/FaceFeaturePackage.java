/*
 * Manages one user's face feature library as an archive file plus an extracted directory in
 * FaceTagManager.cacheDir, both named from the user id and the archive's md5. A remote package is
 * fetched with OkHttp, decrypted with its password into the archive file and extracted, after
 * which parseFaceFeature rebuilds the user's FaceFeature rows from the faceid and short-MD5
 * folders. Entries are added or removed in the current directory, which is the per-user temp
 * directory for a package made with the no-arg constructor. packUp then tars that directory, takes
 * the tar's MD5 as the new md5 and renames the file and directory to the md5-based names. equals
 * and hashCode compare md5 only.
 */
package com.dorvania.yicamera.facetag;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.Md5Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Keep
public class FaceFeaturePackage extends PostBody2 {
    private static final String TAG = "FaceFeaturePackage";
    /**
     * Download URL of the encrypted package; remotePwd below is the key handed to
     * FaceTagCrypto.decryptStream.
     */
    @Expose
    @SerializedName("featureurl")
    public String remoteUrl;
    @Expose
    @SerializedName("featurepwd")
    public String remotePwd;
    @Expose
    @SerializedName("facemd5")
    public String faceMd5 = "";
    /**
     * MD5 of the archive file; it names both local paths and is the only field equals and hashCode
     * compare. packUp replaces it with the MD5 of the newly built tar.
     */
    @Expose
    @SerializedName("featuremd5")
    public String md5;
    @Expose
    @SerializedName("faceurl")
    public String remoteFaceUrl = "";
    @Expose
    @SerializedName("facepwd")
    public String remoteFacePwd = "";
    @Expose
    @SerializedName("uid")
    private String uid;
    /**
     * Logged-in user's id, read from UserManager in every constructor; it scopes the local paths
     * and the rows that parseFaceFeature and removeFaceFeature delete.
     */
    public String userId;
    /**
     * Archive path: cacheDir + "face_library_<userId>_<md5>" + packageExtension.
     */
    private String localFeaturePath;
    /**
     * Extracted directory: the same name without the extension, ending in "/". For a no-arg
     * package it starts as the temp directory.
     */
    private String localFeatureDirPath;
    private String localFeatureTempDirPath;
    private String localFeatureTempPath;
    /**
     * A non-empty md5 is required as well, because generateLocalDirPath throws on an empty one.
     * With userId "u1" and md5 "abc" the directory cacheDir + "face_library_u1_abc/" is created at
     * once.
     */
    public FaceFeaturePackage(String remoteUrl, String remotePwd,String md5, String uid) {
        if(TextUtils.isEmpty(uid)) throw new IllegalArgumentException("uid is null");
        userId = UserManager.getInstance().getUserInfo().getUserId();
        this.remoteUrl = remoteUrl;
        this.remotePwd = remotePwd;
        this.md5 = md5;
        this.uid = uid;
        generateLocalDirPath();
        generateLocalPath();
    }
    /**
     * For a package already known by md5; remoteUrl and remotePwd stay null until
     * updateFaceFeatureUrlAndPwd sets them for a download.
     */
    public FaceFeaturePackage(String md5, String uid) {
        if(TextUtils.isEmpty(uid)) throw new IllegalArgumentException("uid is null");
        userId = UserManager.getInstance().getUserInfo().getUserId();
        this.md5 = md5;
        this.uid = uid;
        generateLocalDirPath();
        generateLocalPath();
    }
    /**
     * Starts a new, empty library with no md5 and no uid, working in the per-user temp directory.
     * uid stays null unless updateUid is called, and addFaceFeature rows carry that value.
     */
    public FaceFeaturePackage() {
        userId = UserManager.getInstance().getUserInfo().getUserId();
        getTempLocalFeatureDirPath();
    }
    private void generateLocalDirPath(){
        generateLocalFeatueDirPath();
    }
    /**
     * Uses mkdir, which creates only the last path level, so cacheDir must already exist for the
     * directory to appear.
     */
    private void generateLocalFeatueDirPath(){
        if(TextUtils.isEmpty(md5)) throw new IllegalArgumentException("md5 is empty");
        localFeatureDirPath = FaceTagManager.cacheDir + "face_library_" + userId + "_" +
                md5 + "/";
        File file = new File(localFeatureDirPath);
        if(!file.exists()) file.mkdir();
        AntsLog.d("FaceTag_Log", "11-------FaceFeaturePackage-------generateLocalFeatueDirPath ; localFeatureDirPath = " + localFeatureDirPath);
    }
    private void generateLocalFeaturePath(){
        if(TextUtils.isEmpty(md5)) throw new IllegalArgumentException("md5 is empty");
        localFeaturePath = FaceTagManager.cacheDir + "face_library_" + userId+
                "_" + md5 + FaceTagManager.packageExtension;
        AntsLog.d("FaceTag_Log", "10-------FaceFeaturePackage-------localFeaturePath = " + localFeaturePath);
    }
    private void generateLocalPath(){
        generateLocalFeaturePath();
    }
    /**
     * Keeps the first computed temp path and always points localFeatureDirPath at it, so later
     * addFaceFeature calls write into the temp directory; mkdirs also creates any missing parents.
     */
    private String getTempLocalFeatureDirPath(){
        if(TextUtils.isEmpty(localFeatureTempDirPath))
           localFeatureTempDirPath = FaceTagManager.cacheDir +
                    "face_tag_" + userId + "_temp_dir/";
        new File(localFeatureTempDirPath).mkdirs();
        localFeatureDirPath = localFeatureTempDirPath ;
        return localFeatureTempDirPath;
    }
    /**
     * The temp archive name carries no user id, so every package packs into the same cacheDir
     * file.
     */
    private String getTempLocalFeaturePath(){
        if(TextUtils.isEmpty(localFeatureTempPath))
            localFeatureTempPath = FaceTagManager.cacheDir + "temp" +FaceTagManager.packageExtension;
        AntsLog.d("FaceTag_Log", "12-------FaceFeaturePackage-------localFeatureTempPath = " + localFeatureTempPath);
        return localFeatureTempPath;

    }
    /**
     * Each face is stored as <dir>/<faceid>/<first 6 chars of the feature MD5>/ holding .dat, .jpg
     * and .info copies. For example, faceid 7 and feature MD5 "3fa9c1…" give 7/3fa9c1/3fa9c1.dat.
     * An empty or missing input path only logs and returns, leaving the directory and dao
     * untouched.
     */
    public void addFaceFeature(long faceid, String facefeaturepath, String faceImagePath, String faceInfoPath, FaceFeatureDao dao){
        if(!isLocalDirAvailable()) throw new IllegalStateException("extract dir first");
        if(TextUtils.isEmpty(facefeaturepath)) {
            Log.e(TAG, "addFaceFeature: facefeaturepath cannot be empty");
            return;
        }
        if(TextUtils.isEmpty(faceImagePath)) {
            Log.e(TAG, "addFaceFeature: faceImagePath cannot be empty");
            return;
        }
        if(TextUtils.isEmpty(faceInfoPath)) {
            Log.e(TAG, "addFaceFeature: faceInfoPath cannot be empty");
            return;
        }
        File featureFile = new File(facefeaturepath);
        if(!featureFile.exists()) {
            Log.e(TAG, "addFaceFeature: facefeature "+facefeaturepath+" not exists");
            return;
        }
        File imageFile = new File(faceImagePath);
        if(!imageFile.exists()) {
            Log.e(TAG, "addFaceFeature: faceimage "+faceImagePath+" not exists");
            return;
        }
        File infoFile = new File(faceInfoPath);
        if(!infoFile.exists()) {
            Log.e(TAG, "addFaceFeature: faceinfo "+faceInfoPath+" not exists");
            return;
        }
        String md5 = Md5Util.fileMd5(featureFile);
        // substring throws if fileMd5 returns fewer than 6 characters.
        String shortMd5 = md5.substring(0,6);
        String directory = localFeatureDirPath + "/"  + faceid + "/" + shortMd5;
        String facefeaturename = directory + "/" + shortMd5 + ".dat";
        File dir = new File(directory);
        // replace whatever non-directory is in the way of the feature directory
        if((dir.exists() || !dir.mkdirs()) && !dir.isDirectory()){
            FileUtils.deleteRecursively(dir);
            dir.mkdirs();
        }
        FileUtils.copyFile(facefeaturepath, facefeaturename);
        // The three copies share one base name and differ only in extension.
        String faceimagename = facefeaturename.replace(".dat", ".jpg");
        FileUtils.copyFile(faceImagePath, faceimagename);
        String faceinfoname = faceimagename.replace(".jpg", ".info");
        FileUtils.copyFile(faceInfoPath,faceinfoname);
        if(dao != null){
            // The row keeps both the full feature MD5 and its 6-character prefix.
            dao.insert(new FaceFeature(uid,faceid,md5,shortMd5,userId));
        }
    }
    public void delete(){
        // Paths are rebuilt from md5. The directory is removed together with its contents.
        if(TextUtils.isEmpty(md5)) return;
        // Regenerating overwrites localFeatureDirPath, so the md5-based directory is removed even
        // when the temp directory was in use. A package with no md5 yet has already returned
        // above, leaving its temp directory in place. generateLocalDirPath also recreates the
        // directory just before it is deleted.
        generateLocalDirPath();
        generateLocalPath();
        File file = new File(localFeaturePath);
        if(file.exists()) file.delete();
        File dir = new File(localFeatureDirPath);
        if(dir.exists()) FileUtils.deleteRecursively(dir);
    }


    /**
     * Both md5-based paths are recomputed first, so the download goes to the archive path and
     * extraction to the library directory even if the temp directory was current. Returns false on
     * an HTTP error or on any checked exception caught in the private overload.
     */
    public boolean downloadAndExtractPackage(OkHttpClient client){
        AntsLog.d("FaceTag_Log", "9-------FaceFeaturePackage-------downloadsAndExtractPackage: ");
        generateLocalPath();
        generateLocalDirPath();
        return downloadAndExtractPackage(client,remoteUrl,remotePwd,localFeaturePath,localFeatureDirPath);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(this == obj) return  true;
        // Uses getClass() equality rather than instanceof, so a subclass instance never equals a
        // FaceFeaturePackage; two packages whose md5 is null count as equal.
        if(obj!=null && obj.getClass() == FaceFeaturePackage.class){
           FaceFeaturePackage other = (FaceFeaturePackage) obj;
            return Objects.equals(md5, other.md5);
        }
        return false;
    }

    public String getLocalFeaturePath() {
        return localFeaturePath;
    }

    @Override
    public int hashCode() {
        return Objects.hash(md5);
    }

    /**
     * Checks only that the archive file exists, not the extracted directory; an empty md5 returns
     * false without building any path.
     */
    public boolean isLocalAvailable(){
        if(TextUtils.isEmpty(md5)) return false;
        if(TextUtils.isEmpty(localFeaturePath)) generateLocalPath();
        File file = new File(localFeaturePath);
        return file.exists();
    }
    /**
     * When no directory path is set yet, generateLocalDirPath runs; it throws on an empty md5 and
     * otherwise creates the directory, so the result is then true if mkdir succeeded.
     */
    public boolean isLocalDirAvailable(){
        AntsLog.d(TAG,"localFeatureDirPath = " + localFeatureDirPath);
        if(TextUtils.isEmpty(localFeatureDirPath)){
            generateLocalDirPath();
        }
        File dir = new File(localFeatureDirPath);
        return dir.exists();
    }
    /**
     * Tars the current directory into the shared temp archive. On success the tar's MD5 becomes
     * md5, the tar is renamed to the md5-based archive path and the source directory to the
     * matching directory name.
     */
    public boolean packUp(){
        if(TextUtils.isEmpty(localFeatureDirPath)){
            Log.e(TAG, "packUp: localdirpath is empty" );
            return false;
        }
        File src = new File(localFeatureDirPath);
        if(!src.exists() || !src.isDirectory()){
            Log.e(TAG, "packUp: dir not exist");
            return false;
        }
        Log.d(TAG, "packUp: "+localFeatureDirPath);
        try {
            // createTar reports success with 0; any other result deletes the partial temp archive
            // and returns false.
            int result = YitarArchive.createTar(localFeatureDirPath,getTempLocalFeaturePath());
            File source = new File(getTempLocalFeaturePath());
            if(result == 0){
                md5 = Md5Util.fileMd5(source);
                Log.d(TAG, "packUp: md5 = " + md5);
                generateLocalFeaturePath();
                File dest = new File(localFeaturePath);
                source.renameTo(dest);
                generateLocalFeatueDirPath();
                File destDir = new File(localFeatureDirPath);
                src.renameTo(destDir);
                // After a successful rename the source no longer exists, so this delete only acts
                // when the rename left it behind.
                if(source.exists()) source.delete();
                return true;
            }else {
                Log.e(TAG, "packUp: make yitar failed");
                if(source.exists()) source.delete();
                return false;
            }
        }catch (Exception e){
            Log.e(TAG, "packUp: has exception : ");
            e.printStackTrace();
            return  false;
        }
    }

    /**
     * Clears every row for this user before extracting, so a failed extraction leaves the user
     * with no rows. It expects the layout addFaceFeature writes: numeric faceid folders, each with
     * short-MD5 folders holding .dat files. Each .dat yields a row with its full MD5 and the
     * folder name as the short MD5.
     */
    public boolean parseFaceFeature(FaceFeatureDao dao){
        if(dao == null) throw new IllegalArgumentException("facefeaturedao cannot be null");
        Log.d(TAG, "parseFaceFeature: ");
        dao.deleteByUserId(userId);
        AntsLog.d("FaceTag_Log", "5-1-------------------localFeaturePath = " + localFeaturePath);
        AntsLog.d("FaceTag_Log", "5-2-------------------localFeatureDirPath = " + localFeatureDirPath);
        boolean isSuccess = YitarArchive.extractPackage(localFeaturePath, localFeatureDirPath, false);
        if(isSuccess){
            File directory = new File(localFeatureDirPath);
            String[] entryNames = directory.list();
            for(String s : entryNames){
                // Entries starting with "." are skipped.
                if (s.startsWith(".")) continue;
                try {
                    // A non-numeric name throws NumberFormatException, and a faceid entry that is
                    // a plain file makes listFiles return null. Both are caught below, so the loop
                    // moves on to the next entry.
                    long faceId = Long.valueOf(s);
                    String faceUid = uid;
                    String faceDirectoryPath = localFeatureDirPath + "/" + s;

                    //md5目录
                    for (File child : new File(faceDirectoryPath).listFiles()) {
                        if (child.getName().startsWith(".")) continue;
                       String featureMd5 = child.getName();
                        File[] files = child.listFiles();
                        //資料夾下面的檔案
                        for (File file : files) {
                            String path = file.getAbsolutePath();
                            if (path.endsWith(".dat")) {
                                String md5 = Md5Util.fileMd5(file);
                                AntsLog.d("FaceTag_Log", "5-3-------------------faceid = " + faceId);
                                AntsLog.d("FaceTag_Log", "5-4-------------------featuremd5 = " + md5);
                                FaceFeature temp = new FaceFeature(faceUid, faceId, md5, featureMd5,userId);
                                dao.insert(temp);
                            }
                        }

                    }

                } catch (Exception e) {
                    Log.e(TAG, "parseFaceFeature: get face id failed ");
                    e.printStackTrace();
                }

            }
            // Returns true once extraction succeeds, even if some entries failed to parse.
            return  true;

        }else{
            Log.e(TAG, "parseFaceFeature: cannot extract dir file");
            return false;
        }
    }
    /**
     * Deletes the whole faceid folder, including all of its short-MD5 subfolders, and that face's
     * rows for this user; a null dao changes only the files.
     */
    public void removeFaceFeature(long faceId, FaceFeatureDao dao){
        if(!isLocalDirAvailable()) throw new IllegalStateException("extract dir first");
        String path = localFeatureDirPath + "/" + faceId;
        File file = new File(path);
        if(file.exists()) FileUtils.deleteRecursively(file);
        else {
            AntsLog.d(TAG, "removeFaceFeature: faceid not exists "+file.getAbsolutePath());
        }
        if(dao != null) dao.deleteByUserIdAndFaceId(userId, faceId);
    }
    public void updateFaceFeatureUrlAndPwd(String url, String pwd){
        remoteUrl = url;
        remotePwd = pwd;
    }
    /**
     * Sets the uid written into FaceFeature rows by later addFaceFeature and parseFaceFeature
     * calls.
     */
    public void updateUid(String uid){
        this.uid = uid;
    }

    /**
     * Streams the HTTP body through FaceTagCrypto.decryptStream into filePath, then extracts that
     * file into dirPath, but only for a successful response. try-with-resources closes the
     * response on every path. The checked I/O and cipher exceptions listed are logged and become
     * false.
     */
    private boolean downloadAndExtractPackage(OkHttpClient client, String url,
                                                       String pwd, String filePath, String dirPath){
        AntsLog.d("FaceFeaturePackage", "downloadAndExtractPackage: ");
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if(response.isSuccessful()){
                FaceTagCrypto.decryptStream(pwd, response.body().byteStream(),
                        new FileOutputStream(new File(filePath)));
                return YitarArchive.extractPackage(filePath, dirPath, true);
            }else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return false;
    }

}
