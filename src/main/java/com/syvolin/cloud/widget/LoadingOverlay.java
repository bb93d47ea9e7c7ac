/*
 * Puts a full-size progress panel, with a message text and a frame animation, over a given
 * container or over the Activity's window. The constructor inflates and attaches the panel once.
 * After that, show and hide only switch its visibility and start or stop the animation, and
 * isShowing keeps a second show from restarting it.
 */
package com.syvolin.cloud.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.cloud.R;

public class LoadingOverlay {
    private Context context;
    private LayoutInflater inflater;
    private RelativeLayout rootView;
    private ImageView animationView;
    private TextView progressText;
    private boolean isShowing = false;

    public LoadingOverlay(Context context,  ViewGroup rootContainer) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null container, the context must be an Activity, because it is cast to reach the
        // window's decor view.
        ViewGroup target = (rootContainer != null)
                ? rootContainer
                : (ViewGroup) ((Activity) this.context).getWindow().getDecorView();

        // Inflated without a parent, so the MATCH_PARENT params passed to addView set its size.
        rootView = (RelativeLayout) inflater.inflate(R.layout.cl_widget_camera_progress, null);
        progressText = rootView.findViewById(R.id.loading_progress);
        animationView = rootView.findViewById(R.id.ivAnimationPics);

        target.addView(rootView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
        // The image's drawable must be an AnimationDrawable or this cast fails. hide runs whether
        // or not the panel is showing.
        AnimationDrawable animDrawable = (AnimationDrawable) animationView.getDrawable();
        animDrawable.stop();
        isShowing = false;
    }

    public void setMessage(String message) {
        progressText.setText(message);
    }

    public void show() {
        if (isShowing) {
            return;
        }
        progressText.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);

        AnimationDrawable animDrawable = (AnimationDrawable) animationView.getDrawable();
        animDrawable.start();
        isShowing = true;
    }
}
