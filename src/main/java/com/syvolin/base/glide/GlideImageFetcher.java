package com.syvolin.base.glide;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Pair;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.syvolin.base.util.PacketUtil;
import com.syvolin.base.util.SecureUrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

public class GlideImageFetcher implements com.bumptech.glide.load.data.DataFetcher<InputStream> {
    private com.bumptech.glide.load.model.GlideUrl source;
    /**
     * Set only by the plain-URL branch of loadData; every other branch hands over an in-memory
     * stream.
     */
    private InputStream stream;

    public GlideImageFetcher(com.bumptech.glide.load.model.GlideUrl source) {
        this.source = source;
    }

    @Override
    public void cleanup() {
        // Stays null when another branch ran or the load failed before assignment.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void cancel() {
    }

    /**
     * The prefix match is case-sensitive and has to stay in step with the branches in loadData.
     */
    public static boolean isCustomScheme(com.bumptech.glide.load.model.GlideUrl model) {
        String path = model.toStringUrl();
        return path.startsWith("shttp://") || path.startsWith("serverVideo://") || path.startsWith("yuv://");
    }

    private Bitmap decodeVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // From ICE_CREAM_SANDWICH on, the overload that takes a header map is used, here with
            // an empty map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                retriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                retriever.setDataSource(videoPath);
            // A RuntimeException from setDataSource or getFrameAtTime is swallowed, and the method
            // then returns null.
            return retriever.getFrameAtTime();
        } catch (RuntimeException ex) {
        } finally {
            try {
                // Release runs on every path, and whatever it throws is ignored so the frame or
                // null still gets returned.
                retriever.release();
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        }
        return null;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public void loadData(Priority priority, com.bumptech.glide.load.data.DataFetcher.DataCallback<? super InputStream> callback) {
        try {
            String path = this.source.toStringUrl();
            InputStream inputStream;
            if (path.startsWith("shttp://")) {
                // The pair's first element is the address to download, and its second is the key
                // passed on to decryptPacket.
                Pair<String, String> data = SecureUrl.parseSecureUrl(path);
                String url = data.first;
                String secureKey = data.second;
                URI uri = URI.create(url);
                inputStream = openUrlStream(uri);
                // The whole body is buffered in 2048-byte chunks because decryptPacket takes a
                // single byte array.
                ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                byte[] buff = new byte[2048];
                int rc;
                while ((rc = inputStream.read(buff)) != -1) {
                    swapStream.write(buff, 0, rc);
                }
                byte[] netImgByte = swapStream.toByteArray();
                swapStream.close();
                //解密
                byte[] byteImgByte = PacketUtil.decryptPacket(netImgByte, secureKey);
                callback.onDataReady(new ByteArrayInputStream(byteImgByte));
            } else if (path.startsWith("serverVideo://")) {
                Bitmap bitmap = decodeVideoFrame(path.substring(14));
                if (bitmap != null) {
                    ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value 20 here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 20, swapStream);
                    byte[] byteData = swapStream.toByteArray();
                    callback.onDataReady(new ByteArrayInputStream(byteData));
                } else {
                    // A missing frame is reported as null data rather than through onLoadFailed.
                    callback.onDataReady(null);
                }
            } else if (path.startsWith("yuv://")) {
                YUVData data = readYuvData(path.substring(6));
                if (data == null) {
                    callback.onDataReady(null);
                    return;
                }
                byte[] byteData = data.data;
                // swapChroma rewrites the array in place, so data.data itself changes; YuvImage
                // then reads the result as NV21.
                byteData = swapChroma(byteData, data.width, data.height);
                YuvImage yuvimage = new YuvImage(byteData, ImageFormat.NV21, data.width, data.height, null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The full frame is compressed to JPEG at quality 100.
                yuvimage.compressToJpeg(new Rect(0, 0, data.width, data.height), 100, baos);
                byteData = baos.toByteArray();
                callback.onDataReady(new ByteArrayInputStream(byteData));
            } else {
                URI uri = URI.create(path);
                inputStream = openUrlStream(uri);
                // Kept so that cleanup can close the stream after Glide has consumed it.
                stream = inputStream;
                callback.onDataReady(inputStream);
            }
        } catch (Exception e) {
            // An exception from any branch is passed to callback.onLoadFailed.
            e.printStackTrace();
            callback.onLoadFailed(e);
        }
    }

    private InputStream openUrlStream(URI uri) throws Exception {
        URL url = uri.toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connection times out after 5 seconds and each read after 20 seconds. An IOException
        // from getInputStream reaches loadData's catch and goes to onLoadFailed.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        return connection.getInputStream();
    }

    private YUVData readYuvData(String filePath) {
        File file = new File(filePath);
        // A missing file gives null, which loadData reports as null data.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // resolveClass admits only YUVData and byte[] by name. Any other class named in the
            // stream throws InvalidClassException before that class is loaded, and readYuvData
            // then returns null.
            ObjectInputStream in = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!YUVData.class.getName().equals(name) && !byte[].class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in YUV data");
                    }
                    return super.resolveClass(desc);
                }
            };
            YUVData data = (YUVData) in.readObject();
            in.close();
            return data;
        } catch (Exception e) {
            // Read and cast errors turn into a null return, which loadData passes on as null data,
            // not as a failure.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * width and height are in pixels. data holds width*height luma bytes followed by two
     * quarter-size chroma planes, the layout swapChroma expects.
     */
    public class YUVData implements Serializable {
        public int width;
        public int height;
        public byte[] data;

        @Override
        public YUVData clone() {
            // Returns null instead of a copy when data is null; otherwise the array is cloned so
            // the copy's bytes are independent.
            if (data == null)
                return null;

            YUVData reverseResult = new YUVData();
            reverseResult.width = this.width;
            reverseResult.height = this.height;
            reverseResult.data = this.data.clone();

            return reverseResult;
        }
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    /**
     * 将平面排列的U、V数据交错为VU顺序（NV21），结果写回原数组
     */
    public byte[] swapChroma(byte[] in, int width, int height) {
        // Expects a Y plane of width*height bytes followed by two quarter-size chroma planes, so
        // in must hold at least width*height*3/2 bytes. For example, 4x2 gives ySize 8 and i 2,
        // and in[8..11] becomes in[10], in[8], in[11], in[9].
        int ySize = width * height;
        // Holds both chroma planes interleaved, which takes ySize/2 bytes.
        byte[] interleaved = new byte[ySize / 2];
        int secondPlaneIndex = 0;
        // i is the size of one chroma plane, so the second plane starts at in[ySize + i].
        int i = ySize / 4;
        int firstPlaneIndex = 0;
        for (int j = 0; j < interleaved.length; j++) {
            // Even slots take from the second plane and odd slots from the first, which yields
            // pairs ordered second plane first.
            if (j % 2 == 0) {
                interleaved[j] = in[i + ySize + secondPlaneIndex];
                secondPlaneIndex++;
            } else {
                interleaved[j] = in[firstPlaneIndex + ySize];
                firstPlaneIndex++;
            }
        }
        // 将interleaved的数据赋值到in从第ySize开始的位置
        System.arraycopy(interleaved, 0, in, ySize, interleaved.length);
        return in;
    }
}
