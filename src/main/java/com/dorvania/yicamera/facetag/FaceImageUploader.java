/*
 * Image-upload step of face tag creation, as a Single source. On subscribe it requires urls[0]
 * (upload URL) and urls[1] (password) to be set, encrypts the local image with that password and
 * hands the bytes to FaceTagManager.uploadByteArray; ImageUploadCallback then completes the
 * emitter. createFaceTag fills urls in its preceding step.
 */
package com.dorvania.yicamera.facetag;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileInputStream;

class FaceImageUploader implements SingleOnSubscribe<Long> {
    final FaceTagManager faceTagManager;
    final String[] urls;
    final String localPath;
    final FaceTag faceTag;
    FaceImageUploader(FaceTagManager faceTagManager, String[] urls, String localPath , FaceTag faceTag){
        this.faceTagManager = faceTagManager;
        this.urls = urls;
        this.localPath = localPath;
        this.faceTag = faceTag;

    }

    @Override
    public void subscribe(final SingleEmitter<Long> emitter) throws Exception {
       Log.e("FaceTagManager", "subscribe: start upload image to cloud");
       if (!TextUtils.isEmpty(urls[0]) && !TextUtils.isEmpty(urls[1])){
           // A missing image file throws here, outside the try; Single.create passes that
           // exception to the emitter as an error.
           FileInputStream f = new FileInputStream(new File(localPath));
           try {
               byte[] bytes = FaceTagCrypto.encryptToBytes(urls[1], f);
               faceTagManager.uploadByteArray(bytes,urls[0],new ImageUploadCallback(this,emitter));
           } catch (Exception e) {
               e.printStackTrace();
               emitter.onError(new Throwable("encrypt error !!!"));
           }
       }else {
           emitter.onError(new Throwable("face upload url is null"));
       }
    }
}
