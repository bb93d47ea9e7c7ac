/*
 * Counterpart of TarLoadRunnable, used by loadMessageImage: it downloads and parses the package on
 * a background thread, then posts a success or failure runnable to the main looper. Those
 * runnables read this object's fields.
 */
package com.dorvania.yicamera.alertsupport;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.dorvania.yicamera.facetag.FaceTagAlertPackage;

class TarLoadSecondaryRunnable implements Runnable {

    final FaceTagAlertPackage pkg;
    final Context context;
    final ImageView view;
    final PictureLoader.LoadCallback callback;


    TarLoadSecondaryRunnable(PictureLoader loader, FaceTagAlertPackage pkg, Context context, ImageView view, PictureLoader.LoadCallback callback) {
        this.pkg = pkg;
        this.context = context;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null package counts as failure. parse runs only after download succeeds.
        if (pkg != null && pkg.download() && pkg.parse()) {
            // Posting keeps the ImageView update and the callback on the main thread, because run
            // itself executes on the io scheduler.
            new Handler(context.getMainLooper()).post(new TarLoadSecondarySuccessRunnable(this));
        } else {
            new Handler(context.getMainLooper()).post(new TarLoadSecondaryFailureRunnable(this));
        }
    }
}
