/*
 * Shows alert and message pictures in ImageViews, using an image already saved at a local path
 * when there is one and otherwise fetching it by one of two routes. URLs containing .yitar go
 * through a FaceTagAlertPackage, which the TarLoad runnables download and parse on an RxJava io
 * thread before posting the display and callback back to the main thread. Other URLs are loaded by
 * Glide through ImageLoader, encoded through ShttpUrlCodec first when a key is given.
 * GlideListener then saves the decoded bitmap as a PNG at the local path, so later calls find the
 * local copy.
 */
package com.dorvania.yicamera.alertsupport;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.facetag.FaceTagAlertManager;
import com.dorvania.yicamera.facetag.FaceTagAlertPackage;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ShttpUrlCodec;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

public class PictureLoader {

    /**
     * Passed to FaceTagAlertManager.obtainPackage. It is empty unless the String constructor is
     * used.
     */
    private String baseDir;
    /**
     * When false, loadImage and loadMessageImage skip the existing-file check and always fetch;
     * loadAlertImage checks for the file either way.
     */
    private boolean useLocalCache = true;

    public PictureLoader(String baseDir) {
        this.baseDir = baseDir;
    }

    public PictureLoader(boolean useLocalCache) {
        this.useLocalCache = useLocalCache;
        this.baseDir = "";
    }

    public PictureLoader() {
        this.baseDir = "";
    }

    /**
     * An empty path or URL shows resId itself as the image. Otherwise the checks run in order:
     * local file, then .yitar package, then Glide. callback is invoked only on the .yitar and
     * Glide routes, so there is no callback when resId or the local file is shown.
     */
    public void loadImage(Context context, String url, String key, final String strImageLocalPath, final ImageView imageView, final int resId, LoadCallback callback) {
        if (TextUtils.isEmpty(strImageLocalPath) || TextUtils.isEmpty(url)) {
            ImageLoader.displayCenterCrop(context, resId, imageView, resId);
            return;
        }
        if (useLocalCache && new File(strImageLocalPath).exists()) {
            ImageLoader.displayCenterCrop(context, strImageLocalPath, imageView, resId);
            return;
        }
        if (url.contains(".yitar")) {
            FaceTagAlertPackage pkg = FaceTagAlertManager.obtainPackage(url, key, strImageLocalPath, baseDir);
            Schedulers.io().scheduleDirect(new TarLoadRunnable(this, pkg, context, imageView, callback));
        } else {
            final String path = !TextUtils.isEmpty(key) ? ShttpUrlCodec.encode(url, key) : url;
            String localCachePath = null;
            // For archive URLs the Glide cache file sits next to the image with .png swapped for
            // .tar; for example, /c/a1.png gives /c/a1.tar. Other URLs pass null.
            if (url.contains(".tar")) {
                localCachePath = strImageLocalPath.replace(".png", ".tar");
            }
            // ARGB_8888 keeps full colour depth. GlideListener receives the decoded bitmap and
            // saves it at strImageLocalPath.
            ImageLoader.displayWithFormat(context, new GlideUrl(path), imageView, resId, DecodeFormat.PREFER_ARGB_8888, localCachePath, new GlideListener(strImageLocalPath, callback));
        }
    }

    /**
     * Unlike the other loaders, the .yitar route here only hands the alert to FaceTagManager; it
     * neither displays anything nor calls callback. The local file is checked even when
     * useLocalCache is false.
     */
    public void loadAlertImage(final Context context, String url, String key, final String strImageLocalPath, final ImageView ivAlbum, Alert alert, LoadCallback callback) {
        if (TextUtils.isEmpty(strImageLocalPath) || TextUtils.isEmpty(url)) {
            ImageLoader.displayCenterCrop(context, R.drawable.ic_message_pic, ivAlbum, R.drawable.ic_message_pic);
            return;
        }
        final int resId = R.drawable.ic_message_pic;
        File fImg = new File(strImageLocalPath);
        if (fImg.exists()) {
            ImageLoader.displayCenterCrop(context, strImageLocalPath, ivAlbum, resId);
            return;
        }
        if (url.contains(".yitar")) {
            FaceTagManager.getInstance().saveAlert(alert);
        } else {
            final String path = !TextUtils.isEmpty(key) ? ShttpUrlCodec.encode(url, key) : url;
            String localCachePath = null;
            if (url.contains(".tar")) {
                localCachePath = strImageLocalPath.replace(".png", ".tar");
            }
            ImageLoader.displayWithFormat(context, new GlideUrl(path), ivAlbum, resId, DecodeFormat.PREFER_ARGB_8888, localCachePath, new GlideListener(strImageLocalPath, callback));
        }
    }

    /**
     * Follows the same order of checks as loadImage but with the fixed message placeholder, and
     * its .yitar route uses TarLoadSecondaryRunnable.
     */
    public void loadMessageImage(Context context, String url, String key, final String strImageLocalPath, final ImageView ivAlbum, LoadCallback callback) {
        if (TextUtils.isEmpty(strImageLocalPath) || TextUtils.isEmpty(url)) {
            ImageLoader.displayCenterCrop(context, R.drawable.ic_message_pic, ivAlbum, R.drawable.ic_message_pic);
            return;
        }
        final int resId = R.drawable.ic_message_pic;
        File fImg = new File(strImageLocalPath);
        if (useLocalCache && fImg.exists()) {
            ImageLoader.displayCenterCrop(context, strImageLocalPath, ivAlbum, resId);
        } else if (url.contains(".yitar")) {
            FaceTagAlertPackage pkg = FaceTagAlertManager.obtainPackage(url, key, strImageLocalPath, baseDir);
            Schedulers.io().scheduleDirect(new TarLoadSecondaryRunnable(this, pkg, context, ivAlbum, callback));
        } else {
            final String path = !TextUtils.isEmpty(key) ? ShttpUrlCodec.encode(url, key) : url;
            String localCachePath = null;
            if (url.contains(".tar")) {
                localCachePath = strImageLocalPath.replace(".png", ".tar");
            }
            ImageLoader.displayWithFormat(context, new GlideUrl(path), ivAlbum, resId, DecodeFormat.PREFER_ARGB_8888, localCachePath, new GlideListener(strImageLocalPath, callback));
        }
    }

    /**
     * Fetches without a view, only to fill the local copy. On the .yitar route callback runs on
     * the io thread, not the main thread, so a callback that touches views must switch threads
     * itself. Other URLs are preloaded by Glide and saved through GlideListener.
     */
    public void loadTarImage(final Context context, final String url, String key, final String strImageLocalPath, LoadCallback callback) {
        final String path = !TextUtils.isEmpty(key) ? ShttpUrlCodec.encode(url, key) : url;
        if (url.contains(".yitar")) {
            final FaceTagAlertPackage pkg = FaceTagAlertManager.obtainPackage(url, key, strImageLocalPath, baseDir);
            Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    // download must succeed before parse is tried, and a null package fails at
                    // once.
                    if (pkg != null && pkg.download() && pkg.parse()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } else {
            String localCachePath = null;
            if (url.contains(".tar")) {
                localCachePath = strImageLocalPath.replace(".png", ".tar");
            }
            ImageLoader.preloadBitmap(context, new GlideUrl(path), DecodeFormat.PREFER_ARGB_8888, localCachePath, new GlideListener(strImageLocalPath, callback));
        }
    }

    /**
     * Passes Glide results on to a LoadCallback and, on success, to BitmapWriteTask, which keeps a
     * local copy at path.
     */
    private final class GlideListener implements RequestListener<Bitmap> {

        private String path;
        private LoadCallback callback;

        public GlideListener(String path, LoadCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            if (resource != null) {
                // The PNG encode and write run in an AsyncTask rather than inside this listener.
                // onSuccess is called even when resource is null.
                new BitmapWriteTask().execute(path, resource);
            }
            if (callback != null) {
                callback.onSuccess();
            }
            // Returning false lets Glide go on to deliver the bitmap or error drawable to the
            // target as usual.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (callback != null) {
                callback.onFailure();
            }
            return false;
        }
    }

    /**
     * Expects two arguments, the destination path and then the Bitmap, as passed by GlideListener.
     * A null path writes nothing.
     */
    private final class BitmapWriteTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            String strIconPath = (String) objects[0];
            Bitmap bitmap = (Bitmap) objects[1];
            if (strIconPath != null) {
                // Write to a temporary file first, then move it into place.
                String tmp = strIconPath + "temp";
                // A temp file left from an earlier failed attempt is removed, so the new write
                // starts from an empty file.
                File tmpFile = new File(tmp);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                FileOutputStream outStream = null;
                boolean written = false;
                try {
                    outStream = new FileOutputStream(new File(tmp));
                    // If compress returns false or anything throws, written stays false, and the
                    // finally block deletes the temp file instead of renaming it.
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                } catch (Exception e) {
                    written = false;
                    AntsLog.d("ImageDownTask", "ImageDownTask Exception : " + e.toString());
                    e.printStackTrace();
                } finally {
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                        File temp = new File(tmp);
                        if (written) {
                            // Renaming only after a complete write means strIconPath never holds a
                            // half-written PNG while the encode is still running.
                            temp.renameTo(new File(strIconPath));
                        } else {
                            temp.delete();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            return null;
        }

    }

    public interface LoadCallback {

        void onSuccess();

        void onFailure();
    }
}
