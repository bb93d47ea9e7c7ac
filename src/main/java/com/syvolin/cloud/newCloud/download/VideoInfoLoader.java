/*
 * Downloads an m3u8 playlist from a URL into an app cache directory, parses it with a
 * CloudVideoParser, and reports the parser or an error to a ParseCallback on the main thread.
 * loadVideoInfo empties the cache directory and disposes earlier work held in disposables. It then
 * downloads on a five-thread pool, and on success chains to parseM3u8, which reuses a parser
 * cached per video id. Both background steps lock on the class, so downloads and parses run one at
 * a time despite the pool. Failures reach the callback as onError(0), with no distinction of
 * cause.
 */
package com.syvolin.cloud.newCloud.download;

import com.syvolin.base.BaseApplication;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.base.log.AppLogger;
import com.syvolin.cloud.newCloud.util.CloudVideoParser;
import com.syvolin.devicefunction.StorageUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Singleton; the parser cache, subscriptions and thread pool are shared by every caller.
 */
public class VideoInfoLoader {
    private static VideoInfoLoader instance;

    private String TAG = VideoInfoLoader.class.getSimpleName();

    /**
     * Parsers keyed by video id; entries are never removed, so loading the same id again reuses
     * the same parser object.
     */
    private Map<String, CloudVideoParser> parserCache = new HashMap<>();

    /**
     * Holds the download and parse subscriptions; loadVideoInfo clears it, disposing any earlier
     * request so its callback no longer fires.
     */
    private CompositeDisposable disposables;

    private Scheduler ioScheduler;

    private VideoInfoLoader(){
        disposables = new CompositeDisposable();
        // The pool allows five threads, but the class-level lock in both tasks lets only one run
        // at a time.
        ioScheduler = Schedulers.from(Executors.newFixedThreadPool(5));
    }

    /**
     * Deletes everything inside path but keeps the directory itself; a plain file, a missing
     * directory or an empty one is left untouched.
     */
    public static void clearDirectory(String path){
        File mfile = new File(path);
        if (mfile.isFile()) return;
        File[] files = mfile.listFiles();
        if (files==null||files.length==0) return;
        for (int i = 0; i < files.length; i++) {
            deleteRecursively(files[i]);
        }
    }

    /**
     * Depth first: children are removed before their directory because File.delete fails on a
     * non-empty directory. Results of delete are ignored, so a failure leaves entries behind
     * silently.
     */
    public static void deleteRecursively(File file){
        if(file == null) return;
        if(file.isFile()) {
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
            }else {
                for (int i = 0; i < childFile.length; i++) {
                    deleteRecursively(childFile[i]);
                }
                file.delete();
            }
        }
    }

    private CloudVideoParser getParser(String videoId){
        CloudVideoParser cloudVideoParser = null;
        // A missing key and a key mapped to null are treated alike: a new parser is created and
        // stored under the id.
        if (!parserCache.containsKey(videoId)||(parserCache.containsKey(videoId)&&
                parserCache.get(videoId) == null)){
            cloudVideoParser = new CloudVideoParser();
            parserCache.put(videoId, cloudVideoParser);
        }else {
            cloudVideoParser = parserCache.get(videoId);
        }
        return cloudVideoParser;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized VideoInfoLoader getInstance(){
        if (instance == null){
            instance = new VideoInfoLoader();
        }
        return instance;
    }

    /**
     * Results are delivered on the main thread; errorType is always 0 from this class.
     */
    public interface ParseCallback<T>{
        void onSuccess(T info);
        void onError(int errorType);
    }

    /**
     * parse m3u8
     */
    private void parseM3u8(final String videoId, final String filePath, final boolean isPartial,
                           final boolean autoMode, final int hevcDefinition, final ServerInfo.ServerLocation serverLocation,
                           final ParseCallback<CloudVideoParser> callback){
        disposables.add(Observable.create(new ObservableOnSubscribe<CloudVideoParser>() {
                    @Override
                    public void subscribe(ObservableEmitter<CloudVideoParser> oyTaskEmitter) throws Exception {
                        // Locks on the class, the same lock the download task takes, so a parse
                        // never overlaps a playlist download.
                        synchronized (VideoInfoLoader.class) {
                            AppLogger.debug("get cloud video info start parsing m3u8");
                            CloudVideoParser mCloudVideoParser = getParser(videoId);
                            try {
                                AppLogger.errorWithTag("timing", "time1:"+ System.currentTimeMillis());
                                mCloudVideoParser.loadPlaylist(filePath, isPartial, autoMode, hevcDefinition, serverLocation);
                                AppLogger.errorWithTag("timing", "time4:"+ System.currentTimeMillis());
                                oyTaskEmitter.onNext(mCloudVideoParser);
                            } catch (IOException | CloudVideoParser.ParserException e) {
                                e.printStackTrace();
                                // The original exception is replaced by a bare RuntimeException,
                                // so the subscriber learns only that parsing failed.
                                oyTaskEmitter.onError(new RuntimeException());
                            }
                        }
                    }
                }).subscribeOn(ioScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CloudVideoParser>() {
                    @Override
                    public void accept(CloudVideoParser info) throws Exception {
                        AppLogger.debug("get cloud video info start parse m3u8 success");
                        callback.onSuccess(info);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error("get cloud video info start parse m3u8 fail");
                        callback.onError(0);
                    }
                }));
    }

    /**
     * load video info
     */
    public void loadVideoInfo(final String videoId, final String url, final boolean needPartial,
                              final boolean autoMode, final int hevcDefinition,
                              final ServerInfo.ServerLocation serverLocation, final ParseCallback<CloudVideoParser> callback){
        // Playlists live in a fixed subdirectory of the app cache, created on first use; if it
        // cannot be created the callback gets onError(0) synchronously.
        String dirPath = StorageUtils.getCacheDirPath(BaseApplication.getApplication()) + "/.ants" +
                    "/home/cloud_storage/";

        File mDirFile = new File(dirPath);
        if (!mDirFile.exists()){
            if (!mDirFile.mkdirs()){
                AppLogger.errorWithTag(TAG, "Create directory fail");
                callback.onError(0);
                return;
            }
        }
        AppLogger.debug("get cloud video info start download m3u8");
        // Cleared on every call before the new download, so playlists from earlier videos do not
        // accumulate.
        clearDirectory(dirPath);
        // For videoId "abc" the full playlist goes to the directory plus abc_playlist.m3u8 and the
        // partial one to abc_partialplaylist.m3u8; needPartial picks which one is written and
        // later parsed.
        final String playListFilePath = dirPath + videoId + "_playlist.m3u8";
        final String partialPlaylistFilePath = dirPath + videoId + "_partialplaylist.m3u8";
        // Disposing earlier work here means only the most recent loadVideoInfo call reaches its
        // callback.
        disposables.clear();
        disposables.add(Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> oyTaskEmitter) throws Exception {
                        synchronized (VideoInfoLoader.class) {
                            InputStream inputStream = null;
                            HttpURLConnection conn = null;
                            File file = null;
                            FileOutputStream fileOutputStream = null;
                            try {
                                URL myFileUrl = new URL(url);
                                conn = (HttpURLConnection) myFileUrl
                                        .openConnection();
                                // Reading the response code sends the request; an HTTP error
                                // status then makes getInputStream throw, which takes the error
                                // path.
                                conn.getResponseCode();
                                inputStream = conn.getInputStream();
                                file = new File(needPartial ? partialPlaylistFilePath : playListFilePath);
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                fileOutputStream = new FileOutputStream(file);
                                // Copies the body in 2048-byte chunks until read returns -1 at end
                                // of stream.
                                byte[] buf = new byte[2048];
                                int length = 0;
                                while ((length = inputStream.read(buf)) != -1) {
                                    fileOutputStream.write(buf, 0, length);
                                }
                                fileOutputStream.flush();
                                // The emitted empty string only signals success; the path is
                                // already known to the subscriber.
                                oyTaskEmitter.onNext("");
                            } catch (Exception e) {
                                e.printStackTrace();
                                oyTaskEmitter.onError(e);
                                // Removes a partly written playlist so a failed download leaves no
                                // truncated file behind.
                                if (file != null && file.exists())
                                    file.delete();
                            } finally {
                                try {
                                    if (fileOutputStream != null)
                                        fileOutputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (inputStream != null)
                                        inputStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (conn != null)
                                    conn.disconnect();
                            }
                        }
                    }
                }).subscribeOn(ioScheduler)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        AppLogger.debug("get cloud video info download m3u8 success ");
                        // The same flag that chose the download file selects the matching file and
                        // partial mode for parsing.
                        if (!needPartial) {
                            parseM3u8(videoId, playListFilePath, false, autoMode, hevcDefinition, serverLocation,
                                    callback);
                        }else {
                            parseM3u8(videoId, partialPlaylistFilePath, true, autoMode, hevcDefinition, serverLocation,
                                    callback);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error("get cloud video info download m3u8 fail "+ throwable.getMessage());
                        callback.onError(0);
                    }
                }));
    }

}
