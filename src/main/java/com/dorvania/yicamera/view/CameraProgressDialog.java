/*
 * Loading overlay that lives in the view hierarchy instead of a window. The constructor inflates
 * the progress layout and adds it at full size to the given container or the activity's decor
 * view. show makes it visible and starts the image's frame animation, and hide sets it to GONE.
 * The isShowing flag keeps repeated show calls from restarting the animation.
 */
package com.dorvania.yicamera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;

public class CameraProgressDialog {

    private Context context;
    private TextView progressText;
    private ImageView progressImage;
    private RelativeLayout rootLayout;
    private LayoutInflater inflater;
    private boolean isShowing = false;

    public CameraProgressDialog(Context context, ViewGroup contentLayout) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null container the context must be an Activity, since it is cast to reach the
        // window.
        if (contentLayout == null) {
            contentLayout = (ViewGroup) ((Activity) this.context).getWindow().getDecorView();
        }
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.cl_widget_camera_progress, null);
        progressText = rootLayout.findViewById(R.id.loading_progress);
        progressImage = rootLayout.findViewById(R.id.ivAnimationPics);
        contentLayout.addView(rootLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        rootLayout.setVisibility(View.GONE);
        isShowing = false;
    }

    public void setMessage(String text) {
        progressText.setText(text);
    }

    public void show() {
        if (isShowing) {
            return;
        }
        progressText.setVisibility(View.VISIBLE);
        rootLayout.setVisibility(View.VISIBLE);
        // The image's drawable must be an AnimationDrawable, otherwise this cast throws.
        Drawable drawable = progressImage.getDrawable();
        ((AnimationDrawable) drawable).start();
        isShowing = true;
    }
}
