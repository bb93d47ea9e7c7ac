/*
 * Shows a dialog that the user cannot dismiss, with a rotating image and a text message that
 * defaults to "Loading". The message is kept in a field and copied into the text view only in
 * onViewCreated. To be shown, setMessage must therefore run before the view is created.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dorvania.yicamera.R;

public class TextLoadingDialogFragment extends DialogFragment {
    private ImageView loadingImage;
    private TextView messageView;
    private String message = "Loading";


    public static TextLoadingDialogFragment newInstance(String message) {
        TextLoadingDialogFragment textLoadingDialogFragment = new TextLoadingDialogFragment();
        textLoadingDialogFragment.setMessage(message);
        return textLoadingDialogFragment;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back presses and outside touches don't close it, so the caller has to dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return inflater.inflate(R.layout.dialog_fragment_loading, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingImage = view.findViewById(R.id.ivLoading);
        messageView = view.findViewById(R.id.tvLoadingDes);
        // The rotation starts on the image as soon as the view exists, and the stored message is
        // applied right after.
        Animation operatingAnim  = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        loadingImage.startAnimation(operatingAnim);
        messageView.setText(message);
    }

    public void show(FragmentManager manager) {
        // This shortcut always uses the same fixed tag.
        show(manager, "GiftPackDialogFragment");
    }
}
