/*
 * Writes a Bitmap to a file path on an AsyncTask background thread and reports the outcome through
 * a callback. Builder gathers the bitmap, path, format (JPEG by default), quality (100 by default)
 * and callback, and build copies them into a new task. doInBackground checks isValid, compresses
 * into a FileOutputStream and turns any IOException into false. onPostExecute then routes the
 * result to onComplete with the path, or to onFailure.
 */
package com.syvolin.babycam;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvolin.log.AntsLog;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileProcessTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = " FileProcessTask";

    Bitmap bitmap;
    String filePath;
    Bitmap.CompressFormat format;
    int quality;
    ProcessCompletedCallback callback;

    public interface ProcessCompletedCallback {
        void onComplete(String filePath);
        void onFailure();
    }

    public static class Builder {
        private Bitmap bitmap;
        private String filePath;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int quality = 100;
        private ProcessCompletedCallback callback;

        /**
         * Each build makes a new task from copied values, so changing the Builder afterwards does
         * not affect tasks already built.
         */
        public FileProcessTask build() {
            FileProcessTask task = new FileProcessTask();
            task.bitmap = bitmap;
            task.filePath = filePath;
            task.callback = callback;
            task.format = format;
            task.quality = quality;
            return task;
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setCallback(ProcessCompletedCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }
    }

    /**
     * The stream is flushed and closed before the compress result is checked, so a false return
     * throws only after the file is released.
     */
    private void processBitmap() throws IOException {
        if(isValid()) {
            FileOutputStream fos = new FileOutputStream(filePath);
            boolean compressed = bitmap.compress(format, quality, fos);
            fos.flush();
            fos.close();
            if (!compressed) {
                throw new IOException("Bitmap compression failed");
            }
        }
    }

    /**
     * Valid means a non-empty path and a bitmap that exists and is not recycled; an empty string
     * path counts as invalid.
     */
    public boolean isValid() {
        if (!TextUtils.isEmpty(filePath) && bitmap != null && !bitmap.isRecycled()) {
            return true;
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            AntsLog.d(TAG, " start process ..");
            // Checked here as well as inside processBitmap because processBitmap returns silently
            // on an invalid task, which would otherwise be reported as true.
            if (!isValid()) {
                return false;
            }
            processBitmap();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        AntsLog.d(TAG, " end process ..  result=" + result);
        if(result) {
            callback.onComplete(filePath);
        } else{
            callback.onFailure();
        }
    }
}
