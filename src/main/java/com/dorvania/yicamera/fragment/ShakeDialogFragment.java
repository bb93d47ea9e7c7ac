/*
 * Shows a three-button menu that passes the tapped button to a listener and then closes. One
 * static instance is reused until it is destroyed, so repeated getInstance calls return the same
 * dialog with the listener it was created with. onDestroy clears both the listener and the shared
 * instance, and the next getInstance then builds a fresh, non-cancelable dialog. Every show path
 * uses the same fixed tag and runs pending transactions at once.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.j.SettingsFragmentListener;
import com.syvolin.log.AntsLog;

public class ShakeDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView feedbackTv;
    private TextView closeFeedbackTv;
    private TextView cancelTv;
    private SettingsFragmentListener listener;

    /**
     * One instance is shared across the process until it is destroyed.
     */
    private static ShakeDialogFragment instance = null;

    /**
     * Creates the shared instance with no listener if none exists yet; an existing instance keeps
     * its listener.
     */
    public static ShakeDialogFragment getDefaultInstance() {
        return getInstance(null);
    }

    /**
     * The listener and the non-cancelable setting are applied only when a new instance is built;
     * calling withListener is the way to change the listener on an existing one.
     */
    public static ShakeDialogFragment getInstance(SettingsFragmentListener listener) {
        if (instance == null) {
            instance = new ShakeDialogFragment();
            instance.withListener(listener);
            instance.withCancelable(false);
        }
        return instance;
    }

    public ShakeDialogFragment withCancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public ShakeDialogFragment withListener(SettingsFragmentListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // Each button logs its id and calls a different listener method with this dialog:
            // feedback calls onSettingsShown, close feedback calls onSettingsHidden, and cancel
            // calls onSettingsChanged.
            case R.id.tvFeedback:
                AntsLog.d("ShakeDialogFragment", "tvFeedback");
                if (listener != null) {
                    listener.onSettingsShown(this);
                }
                break;
            case R.id.tvCloseFeedback:
                AntsLog.d("ShakeDialogFragment", "tvCloseFeedback");
                if (listener != null) {
                    listener.onSettingsHidden(this);
                }
                break;
            case R.id.tvCancel:
                AntsLog.d("ShakeDialogFragment", "tvCancel");
                if (listener != null) {
                    listener.onSettingsChanged(this);
                }
                break;
        }
        // Dismisses after any click, including ids not listed above, whether or not a listener is
        // set.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_shake_dialog, container);
        feedbackTv = root.findViewById(R.id.tvFeedback);
        closeFeedbackTv = root.findViewById(R.id.tvCloseFeedback);
        cancelTv = root.findViewById(R.id.tvCancel);

        feedbackTv.setOnClickListener(this);
        closeFeedbackTv.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener and the static slot lets the next getInstance start fresh; the
        // identity check leaves a newer instance in place.
        listener = null;
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 75% of the screen width, so a 1080 px screen gives 810 px; the height follows the
            // content.
            int width = (int) (dm.widthPixels * 0.75);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, "ShakeDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Ignores the tag passed in.
        show(manager.beginTransaction(), "ShakeDialogFragment");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int showValue = super.show(transaction, tag);
        // Runs the queued add immediately, so the dialog is attached when show returns.
        getFragmentManager().executePendingTransactions();
        return showValue;
    }
}
