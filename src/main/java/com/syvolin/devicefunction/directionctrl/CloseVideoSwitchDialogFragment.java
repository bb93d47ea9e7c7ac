/*
 * Shows a fixed-width dialog with two buttons, reports which one was tapped to the
 * CloseVideoSwitchCallback given to newInstance, and then closes itself. onCreateView inflates the
 * layout and keeps rootView. onActivityCreated wires both buttons to onClick, and onStart sizes
 * the window. Showing goes through a transaction that is executed at once, so the fragment is
 * attached by the time show returns.
 */
package com.syvolin.devicefunction.directionctrl;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvolin.base.util.ScreenUtils;
import com.syvolin.devicefunction.R;

public class CloseVideoSwitchDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set only through newInstance and kept in this field, not in the arguments bundle, so each
     * click checks it for null before use.
     */
    private CloseVideoSwitchCallback callback;
    private View rootView;
    private TextView cancelButton;
    private TextView settingButton;

    public interface CloseVideoSwitchCallback {
        void onSettingClick();

        void onCancelClick();

    }

    public static CloseVideoSwitchDialogFragment newInstance(CloseVideoSwitchCallback callback) {
        CloseVideoSwitchDialogFragment dialogFragment = new CloseVideoSwitchDialogFragment();
        dialogFragment.setCallback(callback);
        return dialogFragment;
    }

    private void setCallback(CloseVideoSwitchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is assigned in onCreateView, which the fragment lifecycle runs before
        // onActivityCreated, so these lookups find the inflated buttons.
        cancelButton = rootView.findViewById(R.id.cancel);
        settingButton = rootView.findViewById(R.id.toSetting);

        cancelButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons notify the callback first and then dismiss; a click on any other id does
        // nothing.
        int id = v.getId();
        if (id == R.id.cancel) {
            if (callback != null) {
                callback.onCancelClick();
            }
            dismiss();
        } else if (id == R.id.toSetting) {
            if (callback != null) {
                callback.onSettingClick();
            }
            dismiss();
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
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = inflater.inflate(R.layout.devfun_dialog_fragment_close_video_switch, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The width is 306 dp converted to pixels and the height wraps the content; this is
            // skipped when the fragment has no dialog.
            dialog.getWindow().setLayout(ScreenUtils.dpToPxInt(306, getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void show(FragmentManager manager) {
        // Every show made through this overload uses this fixed tag.
        show(manager, "GuideVideoSwitchDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction(), tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // Runs the committed transaction now instead of on a later main-loop pass, so the dialog
        // fragment is added before show returns.
        getFragmentManager().executePendingTransactions();
        return result;
    }
}
