package com.syvolin.base.ui;

/** The base dialog under the name some screens use. */
public class SimpleDialogFragment extends SimpleDialog {

    /** A dialog with no listener yet, kept across configuration changes like SimpleDialog's. */
    public static SimpleDialogFragment newInstance() {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setRetainInstance(true);
        return dialog;
    }
}
