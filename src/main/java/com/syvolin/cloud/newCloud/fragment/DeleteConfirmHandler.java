/*
 * Button callback for the whole-day delete confirmation. The right button asks the fragment held
 * by the wrapped DeleteOptionHandler to delete that handler's day of videos, and the left button
 * does nothing.
 */
package com.syvolin.cloud.newCloud.fragment;

import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;

class DeleteConfirmHandler implements OnDialogButtonClickListener {
    final DeleteOptionHandler optionHandler;

    DeleteConfirmHandler(DeleteOptionHandler optionHandler) {
        this.optionHandler = optionHandler;
    }

    @Override // com.syvolin.base.ui.OnDialogButtonClickListener
    public void onDialogRightBtnClick(SimpleDialog dialog) {
        this.optionHandler.fragment.deleteDayVideos(this.optionHandler.day);
    }

    @Override // com.syvolin.base.ui.OnDialogButtonClickListener
    public void onDialogLeftBtnClick(SimpleDialog dialog) {
    }
}
