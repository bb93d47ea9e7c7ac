package com.syvolin.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Cache paths (the same places as ImageUtils) and a plain file copy. */
public class FileUtils {

    public static String getAudioCachePath(Context context, String fileName) {
        return ImageUtils.getAudioCachePath(context, fileName);
    }

    public static String createFilePath(Context context, String dir, String fileName) {
        return ImageUtils.createFilePath(context, dir, fileName);
    }

    /** Copies source over destPath; false if source is missing or the copy fails. */
    public static boolean copyFile(File source, String destPath) {
        if (source == null || !source.exists()) {
            return false;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
