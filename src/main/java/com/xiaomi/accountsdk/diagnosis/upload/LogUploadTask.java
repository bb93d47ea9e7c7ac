/*
 * Runs as an AsyncTask that gathers the .log files from the log directory plus a fresh logcat
 * dump, zips them into the upload directory and uploads the archive to the diagnosis domain.
 * Afterwards it deletes the upload and logcat directories. The random number at the front of the
 * archive name is passed back as the upload name, and a non-empty name means success to the
 * callback.
 */
package com.xiaomi.accountsdk.diagnosis.upload;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.accountsdk.diagnosis.DiagnosisController;
import com.xiaomi.accountsdk.diagnosis.DiagnosisPaths;
import com.xiaomi.accountsdk.diagnosis.remote.LogUploader;
import com.xiaomi.accountsdk.diagnosis.util.FileUtils;
import com.xiaomi.accountsdk.diagnosis.util.LocaleUtils;
import com.xiaomi.accountsdk.diagnosis.util.LogcatCollector;
import com.xiaomi.accountsdk.diagnosis.util.ZipUtils;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class LogUploadTask extends AsyncTask<Void, Void, String> {
    private final UploadCallback callback;

    /**
     * When true, the upload goes ahead even with no diagnosis domain configured, and that domain
     * value is passed to LogUploader as it is.
     */
    private final boolean allowWithoutDomain;

    private Random random = new Random();

    public interface UploadCallback {
        void onFinished(boolean succeeded, String uploadName);
    }

    public LogUploadTask(UploadCallback callback, boolean allowWithoutDomain) {
        this.callback = callback;
        this.allowWithoutDomain = allowWithoutDomain;
    }

    private String randomSuffix() {
        // Gives a decimal string from 0 to 999999, the only part of the archive name that is
        // returned to the caller.
        return String.valueOf(random.nextInt(1000000));
    }

    private String encodedDeviceModel() {
        return Base64.encodeToString(Build.MODEL.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private String buildArchiveName(String randomSuffix) {
        String logName = DiagnosisController.getLogName();
        String encodedModel = encodedDeviceModel();
        String locale = LocaleUtils.formatLocale(Locale.getDefault());
        long timestamp = System.currentTimeMillis() / 1000;
        // With suffix 42 the name reads "42-<logName>-<model>-<locale>-<seconds>". URL-safe Base64
        // with no wrapping keeps slashes and line breaks out of the model part.
        return randomSuffix + "-" + logName + "-" + encodedModel + "-" + locale + "-" + timestamp;
    }

    protected String uploadLogs(Void... params) {
        String domain = DiagnosisController.get().getDiagnosisDomain();
        if (TextUtils.isEmpty(domain) && !allowWithoutDomain) {
            return null;
        }

        File logcatFile = LogcatCollector.dumpLogcat();

        File logDir = DiagnosisPaths.getLogDir();
        ArrayList<File> allFiles = new ArrayList<File>();
        for (File logFile : logDir.listFiles()) {
            // Only regular files whose names end in .log are taken; subdirectories and other files
            // are skipped.
            if (!logFile.isFile() || !logFile.getName().endsWith(".log")) {
                continue;
            }
            allFiles.add(logFile);
        }

        // A null dump, which happens when the logcat directory could not be made, just leaves
        // logcat out of the archive.
        if (logcatFile != null) {
            allFiles.add(logcatFile);
        }

        String randomSuffix = randomSuffix();

        String archiveName = buildArchiveName(randomSuffix);

        File archiveFile = new File(DiagnosisPaths.getUploadDir(), archiveName + ".zip");

        File uploadDir = archiveFile.getParentFile();
        if (!uploadDir.exists()) {
            uploadDir.mkdirs();
        }

        // Stays null if zipping or uploading throws an IOException, and a null result makes the
        // task report failure.
        PutObjectResult result = null;
        try {
            File[] allFilesArray = allFiles.toArray(new File[0]);
            ZipUtils.zip(allFilesArray, archiveFile);

            result = LogUploader.upload(archiveFile, domain);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cleanup runs whether or not the upload worked. It removes the whole upload directory,
        // including the archive, and then the logcat directory.
        try {
            File archiveDir = archiveFile.getParentFile();
            FileUtils.deleteDir(archiveDir);
            if (logcatFile != null) {
                File logcatDir = logcatFile.getParentFile();
                FileUtils.deleteDir(logcatDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result == null) {
            return null;
        } else {
            return randomSuffix;
        }
    }

    protected void notifyFinished(String uploadName) {
        boolean succeeded = !TextUtils.isEmpty(uploadName);
        callback.onFinished(succeeded, uploadName);
    }

    @Override
    protected String doInBackground(Void... params) {
        return uploadLogs(params);
    }

    @Override
    protected void onPostExecute(String uploadName) {
        notifyFinished(uploadName);
    }
}
