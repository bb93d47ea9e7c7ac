/*
 * Callbacks SimpleDialog invokes for its left and right buttons.
 */
package com.syvolin.base.ui;

public interface OnDialogButtonClickListener {
    void onDialogLeftBtnClick(SimpleDialog dialog);
    void onDialogRightBtnClick(SimpleDialog dialog);
}
