/*
 * Shows a panel at the bottom of the screen, without dimming, that offers cancel, select-all and
 * delete actions, and forwards each tap to a PresetFunCallback set through setCallback.
 * onCreateView inflates the layout, onViewCreated wires the three buttons to onClick, and onStart
 * fixes the window's size, position and touch behaviour.
 */
package com.syvolin.devicefunction.directionctrl;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.syvolin.base.util.ScreenUtils;
import com.syvolin.devicefunction.R;

public class PresetFunDialogFragment extends DialogFragment implements  View.OnClickListener {

    private PresetFunCallback callback;
    public interface PresetFunCallback {
        void onCancelClick();
        void onDeleteClick();
        void onSelectAllClick();
    }

    public void setCallback(PresetFunCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            // Cancel is the only action that closes the panel, and it dismisses before notifying.
            // Select-all and delete leave the panel open, so they can fire any number of times.
            // dismissAllowingStateLoss does not throw if the state has already been saved.
            dismissAllowingStateLoss();
            if (callback != null) {
                callback.onCancelClick();
            }
        } else if(v.getId() == R.id.selectAll){
            if (callback != null) {
                callback.onSelectAllClick();
            }
        } else if(v.getId() == R.id.delete){
            if (callback != null) {
                callback.onDeleteClick();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return inflater.inflate(R.layout.devfun_dialog_fragment_preset_fun, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Taps outside the panel do not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.color.transparent));
            // The width is the screen's shorter side, so it stays the same in portrait and
            // landscape; the height wraps the content.
            dialog.getWindow().setLayout(ScreenUtils.getScreenShortSide(getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            // The window is anchored to the bottom edge with a zero dim amount, so the screen
            // behind stays fully visible.
            layoutParams.dimAmount = 0f;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.selectAll).setOnClickListener(this);
        view.findViewById(R.id.delete).setOnClickListener(this);
    }
    public void show(FragmentManager manager) {
        show(manager.beginTransaction(), null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Ignores the tag argument in favour of a fixed tag, while show(FragmentManager) uses no
        // tag.
        show(manager.beginTransaction(), "PresetFunDialogFragment");
    }

}
