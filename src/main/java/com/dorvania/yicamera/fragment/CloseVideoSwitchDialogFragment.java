/*
 * Shows a guide dialog with a cancel button and a go-to-settings button, and reports the choice to
 * a listener passed to newInstance. onCreateView inflates the layout and keeps it in rootView.
 * onActivityCreated then looks up both buttons in it, so it depends on onCreateView having run
 * first. onStart sets the window to 306 dp wide with wrapped height, and show runs the fragment
 * transaction before it returns.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;

/**
 *
 * 关闭视频开关引导弹窗
 *
 */
public class CloseVideoSwitchDialogFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private TextView toSettingView;
    private TextView cancelView;
    private SwitchActionListener listener;

    public static CloseVideoSwitchDialogFragment newInstance(SwitchActionListener listener) {
        CloseVideoSwitchDialogFragment fragment = new CloseVideoSwitchDialogFragment();
        // The listener is held only in a field and may be null, which the click handler checks
        // before each call.
        fragment.setListener(listener);
        return fragment;
    }

    private void setListener(SwitchActionListener listener){
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so rootView is already inflated here.
        cancelView = rootView.findViewById(R.id.cancel);
        toSettingView = rootView.findViewById(R.id.toSetting);
        cancelView.setOnClickListener(this);
        toSettingView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons notify the listener first and then dismiss; clicks with any other id do
        // nothing.
        switch (v.getId()){
            case R.id.cancel:
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismiss();
                break;
            case R.id.toSetting:
                if (listener != null) {
                    listener.onSettingClick();
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The transparent window background means only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = inflater.inflate(R.layout.dialog_fragment_close_video_switch, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The width is converted from 306 dp to pixels, while the height wraps the content.
            int w = ScreenUtils.dpToPx(306.0F);
            int h = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(w, h);
        }
    }

    public interface SwitchActionListener {
        void onSettingClick();
        void onCancelClick();
    }

    public void show(FragmentManager manager) {
        // A fixed tag is used when the caller gives none.
        show(manager, "GuideVideoSwitchDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        show(ft, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int ret = super.show(transaction, tag);
        // Executing pending transactions right away adds the dialog before show returns, instead
        // of on a later pass of the main loop.
        getFragmentManager().executePendingTransactions();
        return ret;
    }
}
