package com.dorvania.yicamera.fragment;

import android.util.Pair;
import android.widget.ImageView;

import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.j.ResultCallback;

/**
 * Receives the result of refreshing a timed-out alert. When the result is true, the first image is
 * fetched again using the alert's refreshed URLs. A false result or a failure leaves the cached
 * image in place.
 */
class AlertImageLoadCallback implements ResultCallback<Boolean> {
    final AlertMessageFragment fragment;
    final AlertInfo info;
    final ImageView view;
    final ImageView secondView;

    AlertImageLoadCallback(AlertMessageFragment fragment, AlertInfo info, ImageView view, ImageView secondView) {
        this.fragment = fragment;
        this.info = info;
        this.view = view;
        this.secondView = secondView;
    }

    @Override
    public void onSuccess(Boolean value) {
        if (value) {
            Pair<String, String> images = info.getFirstImageUrls();
            if (images == null) return;
            // The refresh can finish after the fragment has been detached. Without an activity
            // there is no context to load with.
            if (fragment.getActivity() == null) return;

            String imageUrl = images.first;
            String backupImageUrl = images.second;
            String imagePath = info.getImagePath(fragment.getActivity().getApplicationContext());
            new PictureLoader().loadMessageImage(fragment.getActivity().getApplicationContext(), imageUrl, backupImageUrl, imagePath, view,
                    new AlertFaceImageCallback(this,imagePath));
        }
    }

    @Override
    public void onFailure() {
    }
}
