/*
 * Forwards a completed save to the PicDownloadCallback's PathCallback with its savePath, ignoring
 * the emitted value.
 */
package com.dorvania.yicamera.service;

import com.syvolin.base.bean.BaseObserver;

class DownloadCompleteObserver extends BaseObserver<Object> {
    final PicDownloadCallback outer;

    DownloadCompleteObserver(PicDownloadCallback downloadCallback) {
        this.outer = downloadCallback;
    }

    @Override
    public void onNext(Object object) {
        outer.callback.onPathReady(this.outer.savePath);
    }
}
