/*
 * Dialog fragment that shows a layout chosen by the caller and wires two optional buttons, found
 * by view id, to a ButtonCallback. Callers configure it through chained setters after create() and
 * then call show. onCreateView inflates layoutId, unless customView is set. onViewCreated attaches
 * the shared click listener to whichever of the two ids are found, and onStart makes the window
 * background transparent. The show overloads all lead to the transaction-based show, which
 * executes pending transactions at once, so the dialog is added by the time show returns.
 */
package com.syvolin.base.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syvolin.base.R;

public class CustomViewDialog extends DialogFragment {
    /**
     * Defaults to true, so each button click dismisses the dialog before the callback runs.
     */
    private boolean dismissOnClick = true;
    /**
     * Read only by onCreateView, so it has to be set before show.
     */
    private int layoutId;
    /**
     * Both button ids default to 0; when an id is not found in the inflated layout, that button
     * simply gets no listener.
     */
    private int leftButtonId;
    private int rightButtonId;

    private ButtonCallback callback;
    private View customView;
    /**
     * Dismisses before notifying, so with dismissOnClick the callback receives an already
     * dismissed dialog. Dispatch checks the ids leftButtonId and rightButtonId.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dismissOnClick) {
                CustomViewDialog.this.dismiss();
            }
            // Without a callback, a click still dismisses the dialog when that is enabled, but
            // nobody is notified.
            if (callback == null) return;
            if (view.getId() == leftButtonId) {//left button
                callback.onLeftClick(CustomViewDialog.this);
            } else if (view.getId() == rightButtonId) {//right button
                callback.onRightClick(CustomViewDialog.this);
            }
        }
    };

    public CustomViewDialog() {
    }

    public static CustomViewDialog createDefault() {
        return create(null);
    }

    /**
     * setRetainInstance(true) keeps this same instance, with its callback and ids, across host
     * configuration changes; none of these are stored in arguments or saved state.
     */
    public static CustomViewDialog create(ButtonCallback callback) {
        CustomViewDialog antsDialog = new CustomViewDialog();
        antsDialog.setCallback(callback);
        antsDialog.setRetainInstance(true);
        return antsDialog;
    }

    public CustomViewDialog setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public CustomViewDialog setCallback(ButtonCallback callback) {
        this.callback = callback;
        return this;
    }

    public CustomViewDialog setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
        return this;
    }

    public CustomViewDialog setLeftButtonId(int resId) {
        this.leftButtonId = resId;
        return this;
    }

    public CustomViewDialog setRightButtonId(int resId) {
        this.rightButtonId = resId;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title area, and theme 0 keeps the default theme for
        // that style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A customView, when present, takes precedence over layoutId.
        if (this.customView != null) {
            return this.customView;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Replaces the window's default background with the transparent colour resource, so
            // only the layout's own background shows; the dialog's window exists by onStart.
            getDialog().getWindow().setBackgroundDrawable(ContextCompat.getDrawable(CustomViewDialog.this.getContext(), R.color.transparent));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View left = view.findViewById(leftButtonId);
        if (left != null) {
            left.setOnClickListener(clickListener);
        }
        View right = view.findViewById(rightButtonId);
        if (right != null) {
            right.setOnClickListener(clickListener);
        }
    }

    public void show(FragmentManager fm) {
        show(fm, "CustomViewDialogFragment");
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        this.show(ft, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int result = super.show(transaction, tag);
        // Executes the committed transaction at once, so the dialog is already showing when show
        // returns.
        this.getFragmentManager().executePendingTransactions();
        return result;
    }

    /**
     * Each method receives this dialog, which is already dismissed when dismissOnClick is true.
     */
    public interface ButtonCallback {
        void onLeftClick(DialogFragment dialog);

        void onRightClick(DialogFragment dialog);
    }
}
