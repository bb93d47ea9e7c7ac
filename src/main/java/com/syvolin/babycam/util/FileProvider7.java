package com.syvolin.babycam.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Uri of a file that another app (the camera, a share target) may read. From Android 7 a file://
 * Uri is refused across apps, so the app's FileProvider gives a content:// one; its authority is
 * the package name plus ".android7.fileprovider", as the manifest declares it.
 */
public class FileProvider7 {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context,
                    context.getPackageName() + ".android7.fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
