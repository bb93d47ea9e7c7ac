/*
 * Main-thread success step for TarLoadRunnable: displays the package's originImagePath in the view
 * and then notifies the callback.
 */
package com.dorvania.yicamera.alertsupport;

import com.dorvania.yicamera.util.ImageLoader;

class TarLoadSuccessRunnable implements Runnable {
    final TarLoadRunnable owner;

    TarLoadSuccessRunnable(TarLoadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ImageLoader.display(this.owner.context, this.owner.pkg.originImagePath, this.owner.view);
        this.owner.callback.onSuccess();
    }
}
