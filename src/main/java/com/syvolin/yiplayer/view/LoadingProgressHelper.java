/*
 * Shows and hides a loading overlay made of a message text and a frame-animated image. The
 * constructor either inflates the overlay into the given parent or the activity's decor view, or
 * reuses the parent's first child. show and hide then toggle that root's visibility. A flag stops
 * show from restarting the animation while the overlay is already visible.
 */
package com.syvolin.yiplayer.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.yiplayer.R;

/**
 * 正在加载帮助类
 */
public class LoadingProgressHelper {
    private RelativeLayout rootView;
    private ImageView animationView;
    private TextView messageView;
    private Context context;
    private LayoutInflater inflater;
    private boolean showing = false;


    public LoadingProgressHelper(Context context, ViewGroup parent) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null parent needs the context to be an Activity, because its window's decor view is
        // cast and used as the parent.
        boolean useDecor = parent == null;
        if (useDecor) {
            parent = (ViewGroup) ((Activity) this.context).getWindow().getDecorView();
        }
        // An existing first child of a given parent is reused and must be a RelativeLayout holding both ids.
        // Otherwise the progress layout is inflated and added at full size.
        if (useDecor || parent.getChildCount() == 0) {
            // Inflated with a null root, so only the full-size layout params passed to addView
            // apply to the overlay.
            rootView = (RelativeLayout) inflater.inflate(R.layout.widget_camera_progress, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            parent.addView(rootView, layoutParams);
        } else {
            rootView = (RelativeLayout) parent.getChildAt(0);
        }
        messageView = rootView.findViewById(R.id.loading_progress);
        animationView = rootView.findViewById(R.id.ivAnimationPics);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        showing = false;
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }


    public void show() {
        if (showing) {
            return;
        }

        messageView.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
        // The image's drawable must be an AnimationDrawable or this cast throws; start is reached
        // only when the overlay was not already showing.
        AnimationDrawable drawable = (AnimationDrawable) animationView.getDrawable();
        drawable.start();
        showing = true;
    }
}
