/*
 * Reacts to the option chosen in DeleteVideoDialog for one day of cloud video. Any non-zero option
 * starts segment selection on the fragment. Option 0 shows a cannot-delete message when
 * unableDelete is set, and otherwise opens a confirmation whose handler later deletes the day's
 * videos.
 */
package com.syvolin.cloud.newCloud.fragment;

import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudVideoDay;

class DeleteOptionHandler implements DeleteVideoDialog.OptionListener {
    final CloudVideoFragment fragment;
    final boolean unableDelete;
    final String videoId;
    final CloudVideoDay day;

    DeleteOptionHandler(CloudVideoFragment fragment, boolean unableDelete, String videoId, CloudVideoDay day) {
        this.fragment = fragment;
        this.unableDelete = unableDelete;
        this.videoId = videoId;
        this.day = day;
    }

    // 0 is the all-day option, anything else the segment option
    @Override // com.syvolin.cloud.newCloud.fragment.DeleteVideoDialog.OptionListener
    public void onOptionSelected(int which) {
        if (which != 0) {
            this.fragment.startDeleteSelection();
        } else if (this.unableDelete) {
            this.fragment.getHelper().showMessage(R.string.cloud_unableDeleteVideo);
        } else {
            // The new handler keeps a reference to this object so it can reach fragment and day
            // when the right button is pressed.
            this.fragment.getHelper().showConfirmDialog(this.videoId, new DeleteConfirmHandler(this));
        }
    }
}
