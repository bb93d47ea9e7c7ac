package com.dorvania.yicamera.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import com.syvolin.base.util.ImageUtils;

/**
 * File locations and file helpers. Cache files (alert media, temp files, snapshots) live under the
 * app's external cache directory, or the internal one when there is no external storage. Files
 * saved for the user (snapshots, recordings, copies of alert media) go to the album directory that
 * AlbumManager.init chose, so the album lists them.
 */
public class FileUtils {

    public interface PathCallback {
        void onPathReady(String path);
    }

    private static final AtomicInteger sequence = new AtomicInteger();

    /** Root of the app's ".ants/home" cache folders. */
    public static String getExternalCacheRoot(Context context) {
        return getExternalCacheOrInternal(context);
    }

    public static String getStorageRootPath(Context context) {
        return getExternalCacheOrInternal(context);
    }

    public static String getExternalCacheOrInternal(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** Base of the media cache, ending with a separator: "ivCache" and "timelapsed" live here. */
    public static String getCacheBaseDir(Context context) {
        return getExternalCacheOrInternal(context) + File.separator;
    }

    /** A folder of its own under the cache base, which AlertManager.clearCache empties at home's start. */
    public static String getStorageDir(Context context) {
        return getCacheBaseDir(context) + "storage";
    }

    /** dir (under the cache base) is created when missing; the file itself is not. */
    public static String createFilePath(Context context, String dir, String fileName) {
        File folder = new File(getCacheBaseDir(context) + dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator + fileName;
    }

    /** A new, unused path with the given extension, e.g. ".mp4", in the temp folder. */
    public static String createFilePath(Context context, String extension) {
        return createFilePath(context, "temp", uniqueName(extension));
    }

    public static String createTempFilePath(Context context, String extension) {
        return createFilePath(context, extension);
    }

    public static String getAudioFilePath(Context context, String fileName) {
        return createFilePath(context, "audio", fileName);
    }

    /** The user's album folder (see AlbumManager.init). */
    public static String getYiCameraDcimDir() {
        String dir = AlbumManager.albumDir;
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/YiCamera";
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return dir;
    }

    public static String getDcimPath() {
        return getYiCameraDcimDir();
    }

    public static String getMediaDirectory() {
        return getYiCameraDcimDir();
    }

    /** A new file path in the album folder with the given extension. */
    public static String getDcimFilePath(String extension) {
        return getYiCameraDcimDir() + File.separator + uniqueName(extension);
    }

    public static String createMediaFilePath(String extension) {
        return getDcimFilePath(extension);
    }

    /** The time as yyyyMMddHHmmssSSS, which AlbumManager reads back from an album file's name, then a count. */
    private static String uniqueName(String extension) {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + "_" + sequence.incrementAndGet() + extension;
    }

    /** Lets the media scanner index a file saved into the album. */
    public static void saveToGallery(Context context, String path, boolean isImage) {
        if (path == null || !new File(path).exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    /** Deletes every other file in the folder of path, keeping path itself. */
    public static void deleteSiblings(String path) {
        File keep = new File(path);
        File[] siblings = keep.getParentFile() == null ? null : keep.getParentFile().listFiles();
        if (siblings == null) {
            return;
        }
        for (File sibling : siblings) {
            if (!sibling.getAbsolutePath().equals(keep.getAbsolutePath())) {
                deleteRecursively(sibling);
            }
        }
    }

    /** dest is the target file; a missing parent folder is created. */
    public static boolean copyFile(String src, String dest) {
        File source = new File(src);
        if (!source.isFile()) {
            return false;
        }
        File target = new File(dest);
        if (target.getParentFile() != null && !target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyRawResource(Context context, int resId, String dest) {
        try (InputStream in = context.getResources().openRawResource(resId); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static byte[] readFileBytes(String path) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return data;
    }

    /** Serialises object into the app's files folder under name. */
    public static void saveObject(Context context, String name, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The object saveObject stored under name, or null when there is none. */
    public static Object loadObject(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes bitmap as a JPEG: into the album when toAlbum, else into the cache; path or null. */
    public static String saveBitmap(Bitmap bitmap, boolean toAlbum, Context context) {
        String path = toAlbum ? getDcimFilePath(".jpg") : createFilePath(context, "snapshot", uniqueName(".jpg"));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (toAlbum) {
            saveToGallery(context, path, true);
        }
        return path;
    }

    public static void saveBitmap(Bitmap bitmap, boolean toAlbum, Context context, PathCallback callback) {
        String path = saveBitmap(bitmap, toAlbum, context);
        if (path != null && callback != null) {
            callback.onPathReady(path);
        }
    }

    /** Like saveBitmap, on a worker thread; the callback runs on the main thread. */
    public static void saveBitmapAsync(final Bitmap bitmap, final Boolean toAlbum, final Context context, final PathCallback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            final String path = saveBitmap(bitmap, toAlbum, appContext);
            if (path != null && callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onPathReady(path));
            }
        }).start();
    }

    public static int getImageRotationDegree(String path) {
        return ImageUtils.getImageRotation(path);
    }

    /** A blurred copy of source: a box blur of the given radius, run across and then down. */
    public static Bitmap blurBitmap(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        boxBlur(pixels, temp, w, h, radius, true);
        boxBlur(temp, pixels, w, h, radius, false);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
