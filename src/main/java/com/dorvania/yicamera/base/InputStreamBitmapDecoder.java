package com.dorvania.yicamera.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.dorvania.yicamera.facetag.FaceTagAlertPackage;
import com.dorvania.yicamera.util.FileUtils;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Decodes the bytes of an image stream into a Bitmap kept in the given pool. A face alert's
 * picture comes as a .tar (ImageLoader passes where to keep it as the option "tar_path"): its first
 * entry is the alert's picture, which is decoded; each further entry is one face, unpacked beside
 * it as "<picture>_<i>.jpg", the names the face row, the face viewer and the face list read, and
 * the faces are composed into "<picture>_all.png", the small face picture of the alert's row.
 */
public class InputStreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private static final Option<String> TAR_PATH = Option.memory("tar_path");
    private final BitmapPool pool;

    public InputStreamBitmapDecoder(BitmapPool pool) {
        this.pool = pool;
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        return true;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        String tarPath = options.get(TAR_PATH);
        if (tarPath == null) {
            return BitmapResource.obtain(BitmapFactory.decodeStream(source), pool);
        }
        try (OutputStream out = new FileOutputStream(tarPath)) {
            FileUtils.copy(source, out);
        }
        String picture = tarPath.substring(0, tarPath.lastIndexOf('.'));
        Bitmap bitmap = null;
        try (TarInputStream tar = new TarInputStream(new FileInputStream(new File(tarPath)))) {
            TarEntry entry = tar.getNextEntry();
            if (entry != null) {
                bitmap = BitmapFactory.decodeStream(tar);
            }
            ArrayList<Bitmap> faces = new ArrayList<>();
            for (int i = 0; (entry = tar.getNextEntry()) != null; i++) {
                try (OutputStream out = new FileOutputStream(picture + "_" + i + ".jpg")) {
                    FileUtils.copy(tar, out);
                }
                faces.add(BitmapFactory.decodeFile(picture + "_" + i + ".jpg"));
            }
            if (!faces.isEmpty()) {
                try (OutputStream out = new FileOutputStream(picture + "_all.png")) {
                    FaceTagAlertPackage.composeAvatars(550, 122, faces).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        return BitmapResource.obtain(bitmap, pool);
    }
}
