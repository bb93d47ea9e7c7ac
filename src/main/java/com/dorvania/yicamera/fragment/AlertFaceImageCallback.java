/*
 * Shows an alert's face picture once its message image has loaded. When PictureLoader reports
 * success, and the fragment still has an activity, is resumed and a second view was given, it
 * displays the "_all.png" file into secondView. Failure does nothing.
 */
package com.dorvania.yicamera.fragment;

import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.util.ImageLoader;
import com.bumptech.glide.request.RequestOptions;

class AlertFaceImageCallback implements PictureLoader.LoadCallback{
    final AlertImageLoadCallback imageCallback;
    final String imagePath;
    AlertFaceImageCallback(AlertImageLoadCallback callback ,String path) {
        imageCallback = callback;
        this.imagePath = path;
    }

    @Override
    public void onSuccess() {
        if(imageCallback.secondView != null && imageCallback.fragment.getActivity() != null && imageCallback.fragment.isResumed()){
            // For example, ".../123.png" becomes ".../123_all.png". String.replace swaps every
            // ".png" in the path, not only the suffix.
            String facePath = imagePath.replace(".png", "_all.png");
            ImageLoader.displayWithOptions(imageCallback.fragment.getActivity(), facePath, imageCallback.secondView,
                    new RequestOptions(), null);
        }
    }

    @Override
    public void onFailure() {
    }
}
