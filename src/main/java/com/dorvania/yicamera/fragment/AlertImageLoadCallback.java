package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.util.Pair;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.util.ImageLoader;
import com.syvolin.base.view.RoundImageView2;
import com.syvolin.log.AntsLog;

/**
 * Receives the result of refreshing a timed-out alert. When the result is true, the first image is
 * fetched again using the alert's refreshed URLs. A false result or a failure leaves the cached
 * image in place.
 *
 * Built for AlertMessageFragment (the image goes into view, the face picture into secondView), for
 * FaceListFragment (the tar image is fetched and listener told), and as the load callback of an
 * alert's picture in the alert list (the full picture then goes into imageView).
 */
class AlertImageLoadCallback implements ResultCallback<Boolean>, PictureLoader.LoadCallback {
    final AlertMessageFragment fragment;
    final AlertInfo info;
    final ImageView view;
    final ImageView secondView;
    private FaceListFragment faceListFragment;
    private PictureLoader.LoadCallback listener;
    private ImageView imageView;
    private RoundImageView2 ivImage;
    private Alert alert;

    AlertImageLoadCallback(AlertMessageFragment fragment, AlertInfo info, ImageView view, ImageView secondView) {
        this.fragment = fragment;
        this.info = info;
        this.view = view;
        this.secondView = secondView;
    }

    /**
     * Runs after an expired alert's info has been refreshed. It downloads the image only when the
     * refresh reports true and the fragment is still attached to an activity. Failures are ignored.
     */
    AlertImageLoadCallback(AlertInfo info, FaceListFragment fragment, PictureLoader.LoadCallback listener) {
        this(null, info, null, null);
        this.faceListFragment = fragment;
        this.listener = listener;
    }

    AlertImageLoadCallback(ImageView imageView, RoundImageView2 ivImage, Alert alert) {
        this(null, null, null, null);
        this.imageView = imageView;
        this.ivImage = ivImage;
        this.alert = alert;
    }

    @Override
    public void onSuccess(Boolean value) {
        if (faceListFragment != null) {
            if (value) {
                Pair<String, String> firstImageUrls = info.getFirstImageUrls();
                if (firstImageUrls != null && faceListFragment.getActivity() != null) {
                    String url = firstImageUrls.first;
                    String passwordInfo = firstImageUrls.second;
                    String imagePath = info.getImagePath(faceListFragment.getActivity().getApplicationContext());
                    AntsLog.d(faceListFragment.TAG, "loadAlertImageFromServer start ImageLoadTask");
                    new PictureLoader().loadTarImage(faceListFragment.getActivity().getApplicationContext(), url, passwordInfo, imagePath, listener);
                }
            }
            return;
        }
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

    /**
     * Shows the full picture in imageView once loading succeeds; nothing happens when imageView is
     * null or the view has no context.
     */
    @Override
    public void onSuccess() {
        if (imageView != null && ivImage.getContext() != null) {
            Context context = ivImage.getContext();
            ImageLoader.displayWithOptions(context, alert.getAllPicPath(ivImage.getContext().getApplicationContext()), imageView, new RequestOptions(), null);
        }
    }

    @Override
    public void onFailure() {
    }
}
