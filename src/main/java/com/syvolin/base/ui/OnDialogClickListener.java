package com.syvolin.base.ui;

/** The dialog button listener under the name some screens use. */
public interface OnDialogClickListener extends OnDialogButtonClickListener {
}
