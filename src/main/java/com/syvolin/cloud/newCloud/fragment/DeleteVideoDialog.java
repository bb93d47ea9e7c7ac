/*
 * A title-less dialog that offers to delete a day's videos as a whole or by segment, or to cancel.
 * The factory sets the message, listener, cancelable flag and whether the whole-day row is shown.
 * onCreateView then fills the labels from that message and wires all three rows to onClick, which
 * reports 0 or 1 to the listener before dismissing. onStart fixes the width, and the show
 * overloads all end in one that runs the transaction at once.
 */
package com.syvolin.cloud.newCloud.fragment;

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
import com.syvolin.cloud.R;

public class DeleteVideoDialog extends DialogFragment implements View.OnClickListener {
    private TextView tvAllDayVideo;
    private String message;
    private TextView tvSegmentVideo;
    private TextView tvMessage;
    private TextView tvCancel;
    private OptionListener listener;
    private boolean showAllDay;

    public static DeleteVideoDialog newInstance(String message, boolean showAllDay) {
        // With no listener, choosing either option only dismisses the dialog.
        return newInstanceWithListener(message, showAllDay, null, true);
    }

    public static DeleteVideoDialog newInstanceWithListener(String message, boolean showAllDay, OptionListener listener, boolean cancelable) {
        DeleteVideoDialog dialog = new DeleteVideoDialog();
        // These setters only fill fields, so they must run before the view is created, because
        // that is where message and showAllDay are read.
        dialog.setOptionListener(listener);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setShowAllDay(showAllDay);
        return dialog;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    public void setShowAllDay(boolean showAllDay) {
        this.showAllDay = showAllDay;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        // Each option reports its code before dismissing, 0 for the whole day and 1 for segments,
        // and a null listener is skipped. Cancel reports nothing.
        if (id == R.id.tvAllDayVideo) {
            OptionListener optionListener = this.listener;
            if (optionListener != null) {
                optionListener.onOptionSelected(0);
            }
            dismiss();
        } else if (id == R.id.tvSegmentVideo) {
            OptionListener optionListener = this.listener;
            if (optionListener != null) {
                optionListener.onOptionSelected(1);
            }
            dismiss();
        } else if (id == R.id.tvCancel) {
            dismiss();
        }
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override // androidx.fragment.app.DialogFragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets the inflated layout draw the dialog's look. This
        // step is skipped when no dialog or window exists yet.
        if (!(getDialog() == null || getDialog().getWindow() == null)) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        View view = inflater.inflate(R.layout.cl_dialog_cloud_video_delete, container);
        this.tvMessage = view.findViewById(R.id.tvMessage);
        // The message is substituted into a format string resource, and the whole-day label below
        // puts the same message into a different template.
        this.tvMessage.setText(getString(R.string.cloud_deleteVideoConfirm, this.message));
        this.tvAllDayVideo = view.findViewById(R.id.tvAllDayVideo);
        this.tvSegmentVideo = view.findViewById(R.id.tvSegmentVideo);
        this.tvCancel = view.findViewById(R.id.tvCancel);
        if (this.showAllDay) {
            this.tvAllDayVideo.setVisibility(View.VISIBLE);
            String allDayLabel = String.format(getString(R.string.cloud_deleteAllVideo), this.message);
            this.tvAllDayVideo.setText(allDayLabel);
        } else {
            // The hidden all-day row takes no space. Its click listener is still attached below.
            this.tvAllDayVideo.setVisibility(View.GONE);
        }
        this.tvAllDayVideo.setOnClickListener(this);
        this.tvSegmentVideo.setOnClickListener(this);
        this.tvCancel.setOnClickListener(this);
        return view;
    }

    @Override // androidx.fragment.app.DialogFragment
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The width is 306 dp converted to pixels for the current screen density, and -2 is
            // WRAP_CONTENT, so the height follows the content.
            dialog.getWindow().setLayout(ScreenUtils.dpToPxInt(306.0f, getActivity()), -2);
        }
    }

    public void show(FragmentManager manager) {
        // Uses a fixed tag, so the dialog can be found in the manager under that name.
        show(manager, "TalkModeDialogFragment");
    }

    @Override // androidx.fragment.app.DialogFragment
    public void show(FragmentManager manager, String tag) {
        show(manager.beginTransaction(), tag);
    }

    @Override // androidx.fragment.app.DialogFragment
    public int show(FragmentTransaction transaction, String tag) {
        int transactionId = super.show(transaction, tag);
        // Running pending transactions right after the commit attaches the dialog before show
        // returns, rather than on a later pass of the main thread.
        getFragmentManager().executePendingTransactions();
        return transactionId;
    }

    /**
     * which is 0 for the whole-day row and 1 for the segment row, as sent from onClick.
     */
    public interface OptionListener {
        void onOptionSelected(int which);
    }
}
