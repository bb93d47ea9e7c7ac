/*
 * Writes a bitmap to a file off the main thread and reports the outcome through SaveCallback on
 * the main thread. Builder collects the bitmap, path and callback and copies them into a new task.
 * doInBackground checks canSave and then writes through writeBitmap. onPostExecute turns the
 * Boolean result into onComplete(path) or onFailure.
 */
package com.dorvania.yicamera.alertsupport;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvolin.log.AntsLog;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSaveTask extends AsyncTask<Void, Void, Boolean> {

    Bitmap bitmap;
    String path;
    SaveCallback callback;
    /**
     * Set only by Builder.build. Builder has no setters for format or quality, so every built task
     * uses JPEG at quality 100.
     */
    Bitmap.CompressFormat format;
    int quality;

    /**
     * Does nothing when canSave() is false; doInBackground then reports a failure.
     */
    private void writeBitmap() throws IOException {
        if (canSave()) {
            FileOutputStream fout = new FileOutputStream(path);
            // compress reports an encoding failure by returning false rather than throwing; the
            // check below turns that into an IOException so doInBackground treats it like a write
            // error.
            boolean compressed = bitmap.compress(format, quality, fout);
            // The stream is flushed and closed before the result is checked, so a failed compress
            // still leaves a file at path.
            fout.flush();
            fout.close();
            if (!compressed) {
                throw new IOException("Bitmap compression failed");
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            AntsLog.d(" FileProcessTask", " start process ..");
            if (!canSave()) {
                return Boolean.FALSE;
            }
            writeBitmap();
            return Boolean.TRUE;
        } catch (IOException e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }

    }

    /**
     * True only for a non-empty path and a bitmap that is present and not recycled; both
     * doInBackground and writeBitmap check it.
     */
    public boolean canSave() {
        return (!TextUtils.isEmpty(path) && bitmap != null && !bitmap.isRecycled());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AntsLog.d(" FileProcessTask", " end process ..  result=" + result);
        // result is FALSE when nothing could be saved or writing threw an IOException.
        if (result) {
            callback.onComplete(path);
        } else {
            callback.onFailure();
        }
    }

    public static class Builder {

        private Bitmap bitmap;
        private String path;
        private SaveCallback callback;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int quality = 100;

        public Builder() {
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCallback(SaveCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * Each call returns a new task because an AsyncTask instance can run only once, so one
         * builder can serve several saves.
         */
        public BitmapSaveTask build() {
            BitmapSaveTask task = new BitmapSaveTask();
            task.bitmap = bitmap;
            task.path = path;
            task.callback = callback;
            task.format = format;
            task.quality = quality;
            return task;
        }
    }

    public interface SaveCallback {
        void onComplete(String path);

        void onFailure();
    }
}
