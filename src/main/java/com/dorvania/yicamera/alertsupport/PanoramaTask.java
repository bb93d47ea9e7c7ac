/*
 * Builds one watermarked panorama image at a local path from a remote tar archive of image tiles,
 * working on an AsyncTask background thread. doInBackground downloads the archive, decrypting it
 * when a key is given, and extracts its regular files. It reads rotation and mirroring settings
 * from a param.txt entry, has PicEdit stitch the sorted .jpg tiles, adds the watermark and writes
 * the result. The params, angle and mirrorFlip fields are filled during doInBackground, and
 * onPostExecute reads params afterwards. A file that already exists at the target path counts as
 * success without any download.
 */
package com.dorvania.yicamera.alertsupport;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvania.yicamera.util.EncryptedPacketUtils;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.WatermarkUtils;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.picture.process.PicEdit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class PanoramaTask extends AsyncTask<PanoramaTask.PanoramaParams, Void, Boolean> {

    /**
     * Supplied at construction and drawn onto the stitched panorama before it is saved.
     */
    private Bitmap watermark;
    private PanoramaParams params;
    /**
     * Both start at 0. They keep 0 when param.txt is missing or lacks the key, because optInt
     * returns 0 for an absent key, and they are left unchanged when the JSON does not parse.
     */
    private int angle;
    private int mirrorFlip;

    public PanoramaTask(Bitmap watermark) {
        this.watermark = watermark;
    }

    /**
     * Reads the whole response body into memory, decrypts it with EncryptedPacketUtils if needed,
     * then writes it to localPath in one call, so the payload must fit in memory. Any exception,
     * including a 5 s connect or 10 s read timeout, gives false. The finally block closes the
     * stream and disconnects in every case.
     */
    private boolean downloadTar(String url, String localPath, String key) {
        HttpURLConnection connection = null;
        InputStream inStream = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(10 * 1000);
            inStream = connection.getInputStream();

            File file = new File(localPath);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte buffer[] = new byte[2048];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            byte[] content = outputStream.toByteArray();
            outputStream.close();
            // An empty or null key means the payload is stored exactly as downloaded.
            if (!TextUtils.isEmpty(key)) {
                content = EncryptedPacketUtils.decryptPacket(content, key);
            }

            if (!file.exists()) {
                file.createNewFile();
            }
            OutputStream output = new FileOutputStream(file);
            output.write(content);
            output.close();
            return true;
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "download exception:" + e.getMessage());
            return false;
        } finally {
            try {
                if (inStream != null) inStream.close();
            } catch (Exception ignored) {
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Extracts each non-directory tar entry under extractionDirectory and returns the absolute
     * paths sorted as strings, or null on any exception. The sort is by text, not by number: names
     * 01.jpg, 02.jpg, 10.jpg stay in that order, but 1.jpg, 2.jpg, 10.jpg come out as 1.jpg,
     * 10.jpg, 2.jpg.
     */
    private ArrayList<String> unzipTar(String gzipFileName, String extractionDirectory) {
        TarInputStream inputStream = null;
        OutputStream out = null;
        try {
            ArrayList<String> unZipFiles = new ArrayList<>();
            // The canonical base gets a trailing separator so that a sibling such as
            // /data/panorama2 fails the prefix test for /data/panorama/.
            String basePath = new File(extractionDirectory).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            inputStream = new TarInputStream(new FileInputStream(new File(gzipFileName)));
            TarEntry currentEntry;
            while ((currentEntry = inputStream.getNextEntry()) != null) {
                if (currentEntry.isDirectory()) {
                    continue;
                }
                File currentFile = new File(extractionDirectory, currentEntry.getName());
                // An entry whose canonical path, after .. segments are resolved, falls outside the
                // base directory is logged and not written.
                if (!currentFile.getCanonicalPath().startsWith(basePath)) {
                    AntsLog.d("PanoramaProcessTask", "skip entry outside extraction directory:" + currentEntry.getName());
                    continue;
                }
                File dir = new File(currentFile.getParent());
                dir.mkdirs();

                if (!currentFile.exists()) {
                    currentFile.createNewFile();
                }
                unZipFiles.add(currentFile.getAbsolutePath());
                out = new FileOutputStream(currentFile);
                int readByte;
                // TarInputStream.read returns -1 at the end of the current entry, so this loop
                // copies the bytes of exactly one file.
                byte[] buff = new byte[1024 * 1024];
                while ((readByte = inputStream.read(buff)) != -1) {
                    out.write(buff, 0, readByte);
                }
                out.flush();
                out.close();
            }
            inputStream.close();
            Collections.sort(unZipFiles);
            return unZipFiles;
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "upTarFile exception:" + e.getMessage());
            return null;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 into memory and then writes those bytes to
     * localPath, whatever its extension. The bitmap is recycled right after encoding, so callers
     * must not use it afterwards. Any exception gives false.
     */
    private boolean saveJpeg(Bitmap bitmap, String localPath) {
        try {
            File file = new File(localPath);
            file.createNewFile();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            bitmap.recycle();
            byte[] bytes = outputStream.toByteArray();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "writeFile exception:" + e.getMessage());
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(PanoramaParams... panoramaParams) {
        long startMillis = System.currentTimeMillis();
        try {
            params = panoramaParams[0];
            AntsLog.d("PanoramaProcessTask", "doInBackground start, " + params.toString());
            File imgFile = new File(params.localPath);
            // A file already at the target means the panorama was built earlier, so success is
            // reported without a network call.
            if (imgFile.exists()) {
                AntsLog.d("PanoramaProcessTask", "doInBackground panorama is exist, " + params.toString());
                return true;
            }
            // Drops the last four characters, the extension, to name a cache folder for this
            // image. For example, /sd/alerts/p1.png gives /sd/alerts/p1/, which holds panorama.tar
            // and the panorama/ extraction folder.
            String cacheFolderPath = params.localPath.substring(0, params.localPath.length() - 4) + java.io.File.separator;
            File folderFileCache = new File(cacheFolderPath);
            if (!folderFileCache.exists()) {
                // This uses mkdir, not mkdirs, so the folder that holds localPath must already
                // exist.
                folderFileCache.mkdir();
            }
            String localTarPath = cacheFolderPath + "panorama.tar";

            String surfacePath = cacheFolderPath + "panorama" + File.separator;
            File file = new File(surfacePath);
            if (!file.exists()) {
                file.mkdir();
            }

            boolean result = downloadTar(params.url, localTarPath, params.key);
            if (!result) return false;
            ArrayList<String> unzipFiles = unzipTar(localTarPath, surfacePath);
            // A null list means extraction threw; an empty list means no regular file was
            // extracted inside the base folder.
            if (unzipFiles == null || unzipFiles.size() == 0) {
                return false;
            }
            AntsLog.d("PanoramaProcessTask", "unzip files size:" + unzipFiles.size());
            ArrayList<String> jpgFiles = new ArrayList<>();
            String content;
            for (String fileName : unzipFiles) {
                // Only names ending in .jpg become tiles and only a name ending in param.txt is
                // parsed; everything else is ignored. If several param.txt entries exist, the last
                // one in sorted order sets the values.
                if (fileName.endsWith(".jpg")) {
                    jpgFiles.add(fileName);
                } else if (fileName.endsWith("param.txt")) {
                    content = new String(FileUtils.readFileBytes(fileName));
                    AntsLog.d("PanoramaProcessTask", "Parsed configs: " + content);
                    try {
                        JSONObject paramJson = new JSONObject(content);
                        angle = paramJson.optInt("angle");
                        mirrorFlip = paramJson.optInt("mirror_flip");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            AntsLog.d("PanoramaProcessTask", " jpg file size : " + jpgFiles.size() + " angle: " + angle + " mirror_flip: " + mirrorFlip);
            // A null result from PicEdit fails the task before anything is written.
            Bitmap bitmap = PicEdit.getInstance().buildBitmap(jpgFiles, angle, mirrorFlip);
            if (bitmap == null) {
                return false;
            }
            AntsLog.d("PanoramaProcessTask", "panorama bitmap size: " + String.format("%.2f", bitmap.getByteCount() * 1.0F / 1024 / 1024) + "M");
            // The bitmap returned here is the one saveJpeg writes and then recycles.
            bitmap = WatermarkUtils.addWatermarkToBitmap(bitmap, watermark);
            if (!saveJpeg(bitmap, params.localPath)) {
                return false;
            }
            AntsLog.d("PanoramaProcessTask", " strImageLocalPath:" + params.localPath);
            // For /sd/alerts/p1.png this gives /sd/alerts/p1, the cache folder holding the tar and
            // the extracted tiles, which is removed once the final image has been saved.
            FileUtils.deleteRecursively(new File(params.localPath.replace(".png", "")));
            AntsLog.d("PanoramaProcessTask", "doInBackground success, time:" + (System.currentTimeMillis() - startMillis) + "ms, " + params.toString());
            return true;
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "doInBackground exception, time:" + (System.currentTimeMillis() - startMillis) + "ms, " + params.toString() + ", " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Runs on the main thread. When params or its callback is null, nobody is notified.
        if (params != null && params.callback != null) {
            if (success) {
                params.callback.onSuccess();
            } else {
                params.callback.onFailure();
            }
        }
    }

    /**
     * Inputs for one run: the archive URL, an optional decryption key, the final image path (whose
     * name also sets the cache folder) and the callback.
     */
    public static class PanoramaParams {
        String url;
        String key;
        String localPath;
        PanoramaCallback callback;

        public PanoramaParams(String url, String key, String localPath, PanoramaCallback callback) {
            this.url = url;
            this.key = key;
            this.localPath = localPath;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "Panorama, url:" + url + ", local:" + localPath;
        }
    }

    public interface PanoramaCallback {

        void onSuccess();

        void onFailure();
    }
}
