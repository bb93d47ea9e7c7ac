/*
 * Builds output file paths under a lazily resolved, cached storage directory and writes bitmaps
 * there as JPEG files off the main thread. saveBitmapAsync starts a SaveTask, whose background
 * step calls saveBitmapToFile. That method asks buildFilePath for a timestamped path under the
 * "preset" folder, and buildFilePath resolves the base directory once through getBaseDir and keeps
 * it in the static baseDir field. The saved path comes back through a one-element array and
 * reaches the SaveCallback only when compression succeeded.
 */
package com.syvolin.devicefunction;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.syvolin.base.util.WatermarkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtils {
    /**
     * Filled by the first getBaseDir call that resolves a path and reused afterwards; being
     * public, it can also be assigned from outside before that call.
     */
    public static String baseDir;
    /**
     * Last path chosen by resolveMediaDir; it stays null until either the cache dir exists or a
     * writable second volume is found.
     */
    private static String storagePath;
    /**
     * 17-digit stamp from year down to milliseconds, shared by every buildFilePath call.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

    /**
     * Called with the absolute path of the written file, only after a successful save.
     */
    public interface SaveCallback {
        public void onSaved(String path);
    }

    /**
     * Returns baseDir/destination/name and creates the destination folder when it is missing. An
     * extension starting with a dot is treated as a suffix and gets the current timestamp in
     * front, so ".jpg" becomes a 17-digit stamp plus ".jpg"; any other value is used as the whole
     * file name. If no base directory resolves, the result is an empty string, not null.
     */
    public static String buildFilePath(Context context, String destination, String extension) {
        StringBuilder pathBuilder = new StringBuilder();
        String baseDir = getBaseDir(context);
        if (null != baseDir) {
            if (extension.startsWith(".")) {
                Date mDate = new Date(System.currentTimeMillis());
                extension = timestampFormat.format(mDate) + extension;
            }
            // File drops the trailing separator, so getAbsolutePath below has no trailing slash
            // and one is appended explicitly.
            File dest = new File(baseDir + File.separator + destination + File.separator);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            pathBuilder.append(dest.getAbsolutePath());
            pathBuilder.append(File.separator);
            pathBuilder.append(extension);
        }
        return pathBuilder.toString();
    }

    public static String getCacheDirPath(Context context) {
        String cachePath;
        // Uses the external cache when storage is mounted or built in, and it has a cache
        // dir. Otherwise it uses internal storage.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }
        return cachePath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String resolveMediaDir(Context context) {
        File file = new File(getExternalCacheDirPath(context));
        if (file.exists()) {
            storagePath = getExternalCacheDirPath(context);
        } else {
            String[] list = getVolumePaths(context);
            if (list != null && list.length > 1) {
                File secondaryStorage = new File(list[1]);
                if (secondaryStorage.exists() && secondaryStorage.canWrite()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Lets the system create the app-specific directories on every volume
                        context.getExternalFilesDirs(null);
                    }
                    // The media folder is only named here, not created; buildFilePath later
                    // creates folders under it with mkdirs.
                    storagePath = list[1] + "/Android/data/" + context.getPackageName() + "/media/";
                }
            }
        }
        return storagePath;
    }

    /**
     * Below API 9 it uses the external cache path, otherwise resolveMediaDir. A null result is
     * stored as null, so resolution runs again on the next call.
     */
    public static String getBaseDir(Context context) {
        return baseDir != null ? baseDir :
                (baseDir = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? StorageUtils.getExternalCacheDirPath(context) : StorageUtils.resolveMediaDir(context));
    }

    public static String getExternalCacheDirPath(Context context) {
        if (context.getExternalCacheDir() != null) {
            return context.getExternalCacheDir().getAbsolutePath();
        }
        return context.getCacheDir().getAbsolutePath();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String[] getVolumePaths(Context context) {
        String[] result = null;
        if (context != null) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class storageManagerClass = null;
            Method getVolumePathsMethod = null;
            try {
                storageManagerClass = sm.getClass();
                getVolumePathsMethod = storageManagerClass.getMethod("getVolumePaths");
                result = (String[]) getVolumePathsMethod.invoke(sm);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * AsyncTask.execute must be called from the main thread; a null addWatermark throws on
     * unboxing in the SaveTask constructor.
     */
    public static void saveBitmapAsync(Bitmap bitmap, Boolean addWatermark, Context context, SaveCallback callback) {
        new SaveTask(bitmap, addWatermark, context, callback).execute(new Void[0]);
    }

    /**
     * Carries the arguments into doInBackground and reports the written path through outputPath,
     * which saveBitmapToFile fills.
     */
    static class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private Bitmap bitmap;
        private Context context;
        private SaveCallback callback;
        private boolean addWatermark;
        /**
         * One-element holder, because saveBitmapToFile returns only success and needs another way
         * to hand back the path.
         */
        private String[] outputPath = new String[1];

        public SaveTask(Bitmap bitmap, Boolean addWatermark, Context context, SaveCallback callback) {
            this.bitmap = bitmap;
            this.context = context;
            this.callback = callback;
            this.addWatermark = addWatermark;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return saveBitmapToFile(this.bitmap, this.addWatermark, this.context, this.outputPath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the callback is not called at all.
            if (result) {
                callback.onSaved(outputPath[0]);
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG, optionally watermarked by WatermarkUtils at the
     * bitmap's own size. The source bitmap, and any watermarked copy, is recycled only after a
     * successful compress, so callers must not use the bitmap they passed once the save succeeds.
     * A null bitmap or a null watermark result leaves an empty file and returns false.
     */
    private static boolean saveBitmapToFile(Bitmap bitmap, Boolean addWatermark, Context context, String[] outputPath) {
        FileOutputStream fos = null;
        boolean result = false;
        String path;
        if ((path = StorageUtils.buildFilePath(context, "preset", ".jpg")) != null) {
            try {
                File pathFile = new File(path);
                fos = new FileOutputStream(pathFile);
                if (bitmap != null) {
                    if (addWatermark) {
                        Bitmap watermarkBmp = WatermarkUtils.addWatermark(context, bitmap, bitmap.getWidth(), bitmap.getHeight());
                        if (watermarkBmp != null) {
                            result = watermarkBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            if (result) {
                                bitmap.recycle();
                                watermarkBmp.recycle();
                            }
                        }
                    } else {
                        result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        if (result) {
                            bitmap.recycle();
                        }
                    }
                }
                // The slot is written only on success and otherwise keeps its previous value.
                if (result && outputPath != null) {
                    outputPath[0] = path;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after success and after caught exceptions alike; a close error is only
                // printed and leaves result unchanged.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }
}
