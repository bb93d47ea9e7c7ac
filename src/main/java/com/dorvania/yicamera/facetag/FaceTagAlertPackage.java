/*
 * Turns one alert's encrypted face archive into a list of FaceImage records and one combined
 * avatar image. download fetches url with a shared OkHttp client, decrypts the body with password
 * into localPath, and extracts it into localDirPath. parse then walks the extracted subfolders. It
 * builds a FaceImage for each folder that yields both an image and a feature path, stores face ids
 * read from .info files in the database, copies origin.jpg to originImagePath, and draws up to
 * five avatars into an _all.png beside it. The downloaded and parsed flags make both calls return
 * early once done. clearLocalFiles resets them so a failed package can start over. parse needs the
 * extracted folder that download produces.
 */
package com.dorvania.yicamera.facetag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.room.AppDataBase;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * 用于下载yitar压缩包，解析提取人脸图片列表
 */
public class FaceTagAlertPackage {

    /*
    * 头像显示区域
    * */
    private static int iconSize = 120; // 每个头像的大小
    /**
     * composeAvatars uses the gap only if the overlap step works out to 0; with iconSize 120 the
     * step is 105.
     */
    private static int gapSize = 5; // 头像间距大小
    /**
     * The inner disk gets radius 120/2 - 2 = 58, leaving a 2 px white ring up to the full radius
     * of 60.
     */
    private static int ringInset = 2; // 光环到边缘的间距
    /**
     * 包下载路径
     */
    public String url;
    /**
     * 下载密钥
     */
    public String password;
    /**
     * 下载到本地的文件路径
     */
    public String localPath;
    /**
     * 下载到本地的解压文件夹路径
     */
    public String localDirPath;
    /**
     * 报警id
     */
    public String alertId;
    /**
     * Only the five-argument constructor sets this; otherwise it stays 0. It is passed to every
     * FaceImage built in parse.
     */
    public long timestamp;

    /**
     * Shared by every package, with 10-second connect, write and read timeouts.
     */
    private static OkHttpClient httpClient;
    static {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }
    /**
     * Captures the digits after FACEID= in an .info file's text; for example, a line FACEID=42
     * gives 42.
     */
    private static String faceIdPatternText = ".*FACEID=(\\d+).*";
    private static Pattern faceIdPattern = Pattern.compile(faceIdPatternText);

    /*
    * 原图下载路径
    * */
    public String originImagePath;

    /*
    * 头像单独图片
    * */
    public List<FaceImage> faceImages = new ArrayList<>(); // 解析出来的每个人脸

    /**
     * downloaded means the archive and the extracted folder both exist. parsed means parse has
     * filled faceImages. clearLocalFiles resets both.
     */
    private boolean downloaded = false;
    private boolean parsed = false;

    /**
     * Derives both paths from originLocalPath: /x/a.png gives localPath /x/a.yitar and
     * localDirPath /x/a. Every ".png" in the path is replaced. The path must be non-null, and
     * after the replace it must contain a dot, or substring throws. downloaded starts true when
     * both the archive and the folder already exist on disk.
     */
    FaceTagAlertPackage(String url, String pwd, String originLocalPath, String alertId) {
        this.url = url;
        this.password = pwd;
        this.alertId = alertId;
        this.originImagePath = originLocalPath;
        // 下载和解压路径
        this.localPath = originLocalPath.replace(".png", ".yitar");
        this.localDirPath = localPath.substring(0, localPath.lastIndexOf("."));
        if (new File(localPath).exists() && new File(localDirPath).exists()) {
            downloaded = true;
        }
        if (faceImages.size() > 0) {
            parsed = true;
        }
    }

    /**
     * Same path rules as the four-argument constructor, plus the timestamp given to each parsed
     * FaceImage.
     */
    FaceTagAlertPackage(String url, String pwd, String originLocalPath, String alertId, long timestamp) {
        this.url = url;
        this.password = pwd;
        this.alertId = alertId;
        this.originImagePath = originLocalPath;
        this.timestamp = timestamp;
        // 下载和解压路径
        this.localPath = originLocalPath.replace(".png", ".yitar");
        this.localDirPath = localPath.substring(0, localPath.lastIndexOf("."));
        if (new File(localPath).exists() && new File(localDirPath).exists()) {
            downloaded = true;
        }
        if (faceImages.size() > 0) {
            parsed = true;
        }
    }

    /**
     * Deletes the archive and everything inside the folder, but keeps the folder itself. Because
     * the archive is gone, the next download call goes to the network.
     */
    public void clearLocalFiles() {
        // remove zip
        if (!TextUtils.isEmpty(localPath)) {
            File zipfile = new File(localPath);
            if (zipfile.exists()) {
                zipfile.delete();
            }
        }
        // remove localDirPath
        if (!TextUtils.isEmpty(localDirPath)) {
            final File dir = new File(localDirPath);
            if (dir.exists() && dir.isDirectory()) {
                for (File f : dir.listFiles()) {
                    FileUtils.deleteRecursively(f);
                }
            }
        }
        downloaded = false;
        parsed = false;
    }

    /**
     * Blocks on a synchronous HTTP call, so it must run off the main thread. It returns false
     * without touching the network if url, password or localPath is empty. It returns true at once
     * when the flag is set, or when both files exist even though the flag is not.
     */
    public boolean download() {
        if (downloaded) return true;
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(password) || TextUtils.isEmpty(localPath)) {
            Log.e("FaceTagAlertPackage", "downloadAndParse: invalid url or pwd or localPath :+\n" + this.toString());
            return false;
        }
        Log.i("FaceTagAlertPackage", "1   download()  localPath = " + localPath);
        Log.i("FaceTagAlertPackage", "2   download()  localDirPath = " + localDirPath);
        if (new File(localPath).exists() && new File(localDirPath).exists()) {
            Log.i("FaceTagAlertPackage", "download: already downloaded " + localPath);
            return true;
        }

        Log.i("FaceTagAlertPackage", "2-1   download()");
        Request request = new Request.Builder().url(this.url).build();
        try (Response response = httpClient.newCall(request).execute()) {

            //以下日志用于查看okhttp结果
            AntsLog.d("OkHTTP_Log", "alertId = "+ alertId);
            AntsLog.d("OkHTTP_Log", "response.code = "+ response.code());
            AntsLog.d("FaceTagAlertPackage", "response.code = "+ response.code());

            if (response.isSuccessful()) {
                InputStream inputStream = response.body().byteStream();
                FileOutputStream fos = new FileOutputStream(new File(localPath));
                // The response body is decrypted straight into the archive file at localPath.
                FaceTagCrypto.decryptStream(password, inputStream, fos);
                boolean unpackSuccess = YitarArchive.extractPackage(localPath, localDirPath, true);
                // The flag follows only the extraction result. A failed extraction leaves the
                // decrypted archive on disk until clearLocalFiles runs.
                downloaded = unpackSuccess;
                return downloaded;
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

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isParsed() {
        return parsed;
    }

    /**
     * Returns true at once once parsed; otherwise it rebuilds faceImages from scratch. It fails
     * only when the folder is missing or unreadable. A folder with no face subfolders still
     * succeeds, with an empty list.
     */
    public boolean parse() {
        Log.d("FaceTagAlertPackage", "parse: " + localPath);
        if (parsed) return true;
        faceImages.clear();
        File dir = new File(localDirPath);
        Log.d("FaceTagAlertPackage", "3 parse()  localDirPath: " + localDirPath);
        Log.d("FaceTagAlertPackage", "4 parse()  localDirPath: dir.exists() = " + dir.exists());
        if (dir.listFiles() != null){
            Log.d("FaceTagAlertPackage", "5 parse()  localDirPath: dir.listFiles() = " + dir.listFiles().length);
        }

        if (dir.exists() && dir.listFiles() != null) {
            File[] files = dir.listFiles();
            int index = 0;
            List<File> imageFiles = new ArrayList<>();
            for (File sub : files) {
                if (sub.getName().startsWith(".")) continue;
                // The extracted original image is copied as-is to originImagePath.
                if (sub.getName().startsWith("origin.jpg")) {
                    Log.d("FaceTagAlertPackage", "5-1 parse()  file.getAbsolutePath() = " + sub.getAbsolutePath());
                    Log.d("FaceTagAlertPackage", "5-2 parse()  originImagePath = " + originImagePath);
                    FileUtils.copyFile(sub.getAbsolutePath(), originImagePath);
                }
                // Each subfolder describes one face. If it holds several .jpg files, the last one
                // seen becomes the face image, but all of them join imageFiles.
                if (sub.isDirectory()) {
                    String iPath = null, fPath = null, infoPath = null;
                    long faceId = -1;
                    for (File f : sub.listFiles()) {
                        String fname = f.getName();
                        if (fname.endsWith(".jpg")) {
                            iPath = f.getAbsolutePath();
                            imageFiles.add(f);
                        } else if (fname.endsWith(".dat")) {
                            fPath = f.getAbsolutePath();
                        } else if (fname.endsWith(".info")) {
                            faceId = readFaceId(f);
                            infoPath = f.getAbsolutePath();
                            // The id is stored as soon as it is read, even if the face is dropped
                            // below for missing files.
                            if(faceId!=-1){
                                AlertFaceTag alertFaceTag = new AlertFaceTag(faceId,this.alertId);
                                AppDataBase.Companion.getInstance().getFaceTagRecordDao().insert(alertFaceTag);
                            }
                        }
                    }
                    // faceId stays -1 when the folder has no .info file or no FACEID match.
                    FaceImage face = new FaceImage(faceId, iPath, fPath, timestamp, this.alertId);
                    face.setDirectory(sub.getName());
                    face.infoPath = infoPath;
                    face.setPosition(index);
                    // Faces missing either path are dropped without using up a position, so kept
                    // faces are numbered 0, 1, 2 and so on with no gaps.
                    if (!TextUtils.isEmpty(face.imagePath) && !TextUtils.isEmpty(face.featurePath)) {
                        faceImages.add(face);
                        index++;
                    }
                }
            }

            // 生成最多5个头像合并显示的图片
            if (imageFiles.size() > 0){
                ArrayList<Bitmap> bitmaps = new ArrayList<>();
                for(File file : imageFiles){
                    try (FileInputStream in = new FileInputStream(file)) {
                        // decodeStream gives null for an undecodable file; composeAvatars skips
                        // nulls.
                        bitmaps.add(BitmapFactory.decodeStream(in));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A 550 by 122 canvas holds at most five avatars at the 105 px step.
                Bitmap allImageBitmap = composeAvatars(550, 122, bitmaps);
                // For example, /x/a.png gives /x/a_all.png. The field is set only here.
                allImagePath = originImagePath.replace(".png","_all.png");
                try {
                    FileOutputStream fos = new FileOutputStream(new File(allImagePath));
                    allImageBitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                allImageBitmap.recycle();

                for (Bitmap bitmap : bitmaps) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
            // Set even when writing the combined image failed, so parse will not retry it.
            parsed = true;
            return true;
        }
        return false;
    }

    /*
    * 合并图片
    * */
    public String allImagePath;
    /**
     * Draws each non-null bitmap as a round avatar, left to right, overlapping, and stops after
     * five. The step is 120 - 120/8 = 105, so avatars start at x = 0, 105, 210, 315 and 420, and
     * the last ends at 540 of 550. dy = (122 - 120)/2 = 1 centres them vertically. A layer is
     * saved after each avatar, so the next one's SRC_IN clip sees only its own disk. Restoring the
     * saved counts then composites all the layers onto the bitmap.
     */
    public static Bitmap composeAvatars(int w, int h, ArrayList<Bitmap> bitmaps) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(5);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        int clips = bitmaps.size();
        int step = (iconSize - (iconSize/8));
        int dx = 0;
        int dy = (h - iconSize) / 2;
        int layerCount = 0;
        int[] layers = new int[clips];
        for (int i = 0; i < clips; i++) {
            Bitmap bm = bitmaps.get(i);
            if (bm != null) {
                // Draws the white inner disk that the avatar is clipped to.
                canvas.drawCircle(dx + iconSize / 2, dy + iconSize / 2, iconSize / 2 - ringInset, paint);
                // SRC_IN keeps the bitmap only where the disk already has pixels.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); //设置图像叠加模式
                canvas.drawBitmap(bm, createAvatarMatrix(bm, dx, dy), paint);
                // DST_ATOP with the full-radius circle keeps the avatar and fills only the
                // uncovered 2 px band, giving the white ring.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                canvas.drawCircle(iconSize / 2 + dx, iconSize / 2 + dy, iconSize / 2, paint);
                paint.setXfermode(null); //释放
                dx += (step == 0 ? gapSize + iconSize : step);
                // Above Lollipop, the overload without flags is used; older versions pass
                // ALL_SAVE_FLAG.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    layers[layerCount] = canvas.saveLayer(new RectF(0, 0, w, h), paint);
                } else {
                    layers[layerCount] = canvas.saveLayer(new RectF(0, 0, w, h), paint, Canvas.ALL_SAVE_FLAG);
                }
                layerCount++;
                if(layerCount >= 5) {
                    break;
                }
            }
        }
        // restore layer
        for (int i = 0; i < layerCount; i++) {
            try {
                canvas.restoreToCount(layers[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Stretches any bitmap to 120 by 120 without keeping its aspect ratio, then moves it to (dx,
     * dy). For example, 240 by 180 scales by 0.5 and about 0.667.
     */
    private static Matrix createAvatarMatrix(Bitmap bm, int dx, int dy) {
        Matrix m = new Matrix();
        int width = bm.getWidth();
        int height = bm.getHeight();
        m.postScale(iconSize * 1.0f / width, iconSize * 1.0f / height);
        m.postTranslate(dx, dy);
        return m;
    }

    /**
     * Reads the whole file as UTF-8 in 1 KB chunks and applies faceIdPattern. It returns -1 when
     * the file is missing, reading fails or nothing matches. Digits beyond the long range throw
     * NumberFormatException, which is not caught here.
     */
    public long readFaceId(File file) {
        long faceId = -1;
        try (FileInputStream fis = new FileInputStream(file)) {
            final StringBuilder sbuilder = new StringBuilder();
            byte[] buffer = new byte[1024];
            int length = 0;
            while((length = fis.read(buffer, 0, buffer.length)) > 0) {
                sbuilder.append(new String(buffer, 0, length, "utf8"));
            }
            Matcher matcher = faceIdPattern.matcher(sbuilder.toString());
            if (matcher.find()) {
                faceId = Long.valueOf(matcher.group(1));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return faceId;
    }

    @Override
    public String toString() {
        // The password shows as *** when set and as empty otherwise; download's error log prints
        // this text.
        return "FaceTagAlertPackage{" +
                "url='" + url + '\'' +
                ", pwd='" + (TextUtils.isEmpty(password) ? "" : "***") + '\'' +
                ", localPath='" + localPath + '\'' +
                '}';
    }
}
