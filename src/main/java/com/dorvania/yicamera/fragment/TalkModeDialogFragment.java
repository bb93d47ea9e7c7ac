/*
 * Dialog that lets the user pick between intercom mode (0) and conversation mode (1) and reports
 * the choice through ModeChangeListener. newInstance stores the starting mode, camera, device info
 * and listener in fields, and onActivityCreated binds the views and clicks and draws the starting
 * selection. Row clicks change currentMode and redraw through updateModeViews. For W10 or W102
 * devices, switching to conversation first asks the camera for its realtime charger state. The
 * right button reports the mode only if it differs from initialMode, and both buttons dismiss.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.ScreenUtils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;

public class TalkModeDialogFragment extends DialogFragment implements View.OnClickListener {
    private View rootView;

    private TextView tvConversationMode;
    private TextView tvIntercomMode;
    private ImageView iconConversationMode;
    private ImageView iconIntercomMode;

    private Button btnRight;
    private Button btnLeft;
    private TextView tvDesIntercom;
    private TextView tvDesConversion;

    // 0 = intercom mode, 1 = conversation mode
    private int currentMode;
    /**
     * Receives the confirmed mode and the charge prompt; it may be null, and every call site
     * checks it first.
     */
    private ModeChangeListener modeListener;

    private DeviceInfo mDeviceInfo;
    private AntsCamera antsCamera;

    /**
     * The mode the dialog opened with, compared with currentMode on confirm so that an unchanged
     * choice sends no callback.
     */
    private int initialMode;

    /**
     * Gates conversation mode on the camera's charger: a reply with charger_plugin == 1 selects
     * conversation, while a null reply or any other value leaves the mode unchanged and calls
     * onChargeRequired. A query error, or having no camera at all, falls back to selecting
     * conversation, so the switch is blocked only when a reply arrives without charger_plugin ==
     * 1.
     */
    private void checkChargerState() {
       if(antsCamera != null) {
           antsCamera.getCommandHelper().getRealtimeState(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp>() {
               @Override
               public void onResult(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp data) {
                   if (data != null && data.charger_plugin == 1) {
                       setConversationMode();
                   } else {
                       if (modeListener != null) {
                           modeListener.onChargeRequired();
                       }
                   }
               }

               @Override
               public void onError(int code) {
                   setConversationMode();
               }
           });
       } else {
           setConversationMode();
       }
    }

    public static TalkModeDialogFragment newInstance(int initialMode, AntsCamera antsCamera, DeviceInfo info, ModeChangeListener listener, boolean cancel) {
        TalkModeDialogFragment fragment = new TalkModeDialogFragment();
        fragment.setModeListener(listener);
        // Both fields start equal, so confirming without touching a row sends no onModeSelected.
        fragment.currentMode = fragment.initialMode = initialMode;
        fragment.mDeviceInfo = info;
        fragment.antsCamera = antsCamera;
        fragment.setCancelable(cancel);
        return fragment;
    }

    /**
     * Sets conversation mode and redraws; the charger check calls this on each path that allows
     * the switch.
     */
    private void setConversationMode() {
        currentMode = 1;
        updateModeViews();
    }

    /**
     * Mirrors the selected state across the icon, title and description of both rows; any
     * currentMode other than 0 draws conversation as chosen. It needs the views bound in
     * onActivityCreated, so it must not run before that.
     */
    private void updateModeViews() {
        if (currentMode == 0) {
            iconIntercomMode.setSelected(true);
            tvIntercomMode.setSelected(true);
            tvDesIntercom.setSelected(true);
            iconConversationMode.setSelected(false);
            tvConversationMode.setSelected(false);
            tvDesConversion.setSelected(false);
        } else {
            iconIntercomMode.setSelected(false);
            tvIntercomMode.setSelected(false);
            tvDesIntercom.setSelected(false);
            iconConversationMode.setSelected(true);
            tvConversationMode.setSelected(true);
            tvDesConversion.setSelected(true);
        }
    }

    public void setModeListener(ModeChangeListener listener) {
        modeListener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        iconIntercomMode = rootView.findViewById(R.id.icon_intercom_mode);
        iconConversationMode = rootView.findViewById(R.id.icon_conversation_mode);
        tvIntercomMode = rootView.findViewById(R.id.tv_intercom_mode);
        tvConversationMode = rootView.findViewById(R.id.tv_conversation_mode);
        tvDesIntercom = rootView.findViewById(R.id.tvDesIntercom);
        tvDesConversion = rootView.findViewById(R.id.tvDesConversion);


        btnLeft = rootView.findViewById(R.id.btnAntsDialogLeft);
        btnRight = rootView.findViewById(R.id.btnAntsDialogRight);

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        rootView.findViewById(R.id.llConversation).setOnClickListener(this);
        rootView.findViewById(R.id.llIntercom).setOnClickListener(this);

        // Draws the mode passed to newInstance, since the row handlers only redraw when the mode
        // changes.
        updateModeViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llIntercom:
                if (currentMode != 0) {
                    currentMode = 0;
                    updateModeViews();
                }
                break;
            case R.id.llConversation:
                if (currentMode != 1) {
                    // For these two models the mode is not set here; checkChargerState sets it
                    // later from the camera's reply, or calls onChargeRequired and leaves it
                    // unchanged.
                    if(mDeviceInfo.isW10() || mDeviceInfo.isW102()) {
                        checkChargerState();
                    } else {
                        currentMode = 1;
                        updateModeViews();
                    }
                }
                break;
            case R.id.btnAntsDialogLeft:
                dismiss();
                break;
            case R.id.btnAntsDialogRight:
                // Example: opened with 0, the user picks conversation, currentMode becomes 1, so
                // onModeSelected(true) runs; opened with 1 and left at 1, nothing is reported. The
                // dialog dismisses in both cases.
                if(currentMode != initialMode && modeListener != null) {
                    modeListener.onModeSelected(currentMode == 1 ? true : false);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The camera, device and listener come from newInstance and are not kept, so a dialog
        // recreated with its screen closes; the screen's row opens it again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = inflater.inflate(R.layout.dialog_fragment_talk_mode, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The width is fixed at 306 dp converted to pixels; -2 is
            // ViewGroup.LayoutParams.WRAP_CONTENT, so the height follows the content.
            dialog.getWindow().setLayout(ScreenUtils.dpToPx(306), -2);
        }
    }

    public void show(FragmentManager manager) {
        show(manager, "TalkModeDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        show(transaction, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int retValue = super.show(transaction, tag);
        // Runs the commit at once, so the fragment is already added when show returns and callers
        // can act on it straight away.
        getFragmentManager().executePendingTransactions();
        return retValue;
    }

    /**
     * Implemented by the caller of newInstance; onModeSelected gets true for conversation and
     * false for intercom.
     */
    public interface ModeChangeListener {
        void onModeSelected(boolean isConversationMode);
        void onChargeRequired();
    }
}
