/*
 * Offers a choice between two decode types, where the value 2 selects the H.265 row and any other
 * value the H.264 row, and reports a changed choice through a listener. newInstance stores the
 * starting type twice: once as the live selection and once as originalType, so confirm can tell
 * whether anything changed. Tapping a row only updates the selection and recolours the rows and
 * the description text. The right button notifies the listener when the selection differs from the
 * start and then dismisses, while the left button only dismisses. Showing runs the pending
 * fragment transactions at once, so the dialog is attached when show returns.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.ScreenUtils;

public class DecodeTypeDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView descriptionTv, h264Tv, h265Tv;
    private TextView h264Desc, h265Desc;
    private RelativeLayout h264Layout, h265Layout;
    private Button leftButton, rightButton;
    private View rootView;
    /**
     * Becomes 1 or 2 once a row is tapped; before that it holds whatever byte the caller passed.
     */
    private byte decodeType;
    /**
     * Fixed at creation and compared with decodeType on confirm.
     */
    private byte originalType;

    private OnDecodeTypeSelectedListener listener;

    /**
     * cancelable goes straight to setCancelable, so it governs back presses and taps outside the
     * dialog.
     */
    public static DecodeTypeDialogFragment newInstance(byte decodeType, OnDecodeTypeSelectedListener listener, boolean cancelable) {
        DecodeTypeDialogFragment instance = new DecodeTypeDialogFragment();
        instance.setListener(listener);
        instance.decodeType = decodeType;
        instance.originalType = instance.decodeType;
        instance.setCancelable(cancelable);
        return instance;
    }

    public void setListener(OnDecodeTypeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The type and listener come from newInstance and are not kept, so a dialog recreated with
        // its screen closes; the screen's row opens it again.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background leaves all visible background to the inflated layout.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = inflater.inflate(R.layout.dialog_fragment_decode_type, container);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // A fixed width of 306 dp converted to pixels, with the height following the content.
            window.setLayout(ScreenUtils.dpToPx(306.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        h265Layout = rootView.findViewById(R.id.rl_h265_mode);
        h264Layout = rootView.findViewById(R.id.rl_h264_mode);
        h265Tv = rootView.findViewById(R.id.tv_decode_h265);
        h264Tv = rootView.findViewById(R.id.tv_decode_h264);
        h265Desc = rootView.findViewById(R.id.tv_h265_des);
        h264Desc = rootView.findViewById(R.id.tv_h264_des);
        descriptionTv = rootView.findViewById(R.id.tv_deicription);
        leftButton = rootView.findViewById(R.id.btnAntsDialogLeft);
        rightButton = rootView.findViewById(R.id.btnAntsDialogRight);

        h265Layout.setOnClickListener(this);
        h264Layout.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Colours the rows for the starting type once every view has been looked up.
        updateModeViews();
    }

    /**
     * The selected row and its description get talk_mode_nor and the other row gets
     * talk_mode_abnor, and the description text follows the selection; any value other than 2
     * takes the H.264 branch.
     */
    private void updateModeViews() {
        if (decodeType == 2) {
            h265Tv.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            h264Tv.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            h265Desc.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            h264Desc.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            descriptionTv.setText(getResources().getString(R.string.cameraSetting_decode_h265_description));
        } else {
            h265Tv.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            h264Tv.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            h265Desc.setTextColor(getResources().getColor(R.color.talk_mode_abnor));
            h264Desc.setTextColor(getResources().getColor(R.color.talk_mode_nor));
            descriptionTv.setText(getResources().getString(R.string.cameraSetting_decode_h264_description));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_h265_mode:
                // Tapping the row that is already selected does nothing.
                if (decodeType != 2) {
                    decodeType = 2;
                    updateModeViews();
                }
                break;
            case R.id.rl_h264_mode:
                if (decodeType != 1) {
                    decodeType = 1;
                    updateModeViews();
                }
                break;
            case R.id.btnAntsDialogLeft:
                dismiss();
                break;
            case R.id.btnAntsDialogRight:
                // Confirming the starting type sends nothing, and so does choosing another type
                // and then coming back; for example, start at 1, tap H.265, tap H.264, confirm,
                // and there is no callback.
                if (decodeType != originalType) {
                    if (listener != null) {
                        listener.onDecodeTypeSelected(decodeType);
                    }
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Uses the class name as the tag; the overloads chain down to the transaction form.
     */
    public void show(FragmentManager manager) {
        show(manager, "DecodeTypeDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction(), tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int showValue = super.show(transaction, tag);
        // Runs the queued add now rather than later on the main thread, so callers can rely on the
        // dialog being attached when show returns.
        getFragmentManager().executePendingTransactions();
        return showValue;
    }

    /**
     * Receives only a changed selection, which is always 1 or 2, since only a row tap can make
     * decodeType differ from originalType.
     */
    public interface OnDecodeTypeSelectedListener {
        void onDecodeTypeSelected(byte decodeType);
    }
}
