/*
 * Configures the shared alert video player for a time-lapse item: it sets the title and a
 * start–end subtitle, supplies the device uid and alert time, and handles save, share and delete
 * for the local video file. deleteVideo opens a confirmation dialog through the base class, and
 * onDialogConfirm performs the removal.
 */
package com.dorvania.yicamera.activity.message;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.TimelapsedManager;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.Result;

import java.util.ArrayList;
import java.util.List;

public class TimelapsedAlertVideoPlayActivity extends BaseAlertVideoPlayActivity<TimelapsedPhotography> {

    @Override
    protected void initData() {
        setTitle(R.string.timelapse_title01);
        editButton.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.GONE);
        fullVideoLayout.setVisibility(View.GONE);
        // The time-lapse item and its local video path come from the intent; the other overrides
        // all read alertItem.
        alertItem = getIntent().getParcelableExtra("alertInfo");
        videoPath = alertItem.videoLocalPath;

        // startTime and endTime are treated as seconds and scaled to milliseconds before
        // formatting, so 90 becomes 90000.
        String startTime = DateTimeUtil.formatDateTime12h(alertItem.startTime * 1000L);
        String endTime = DateTimeUtil.formatDateTime12h(alertItem.endTime * 1000L);

        subtitleView.setText(String.format("%s - %s", startTime, endTime));
    }

    @Override
    protected String getDeviceUid() {
        return alertItem.devUid;
    }

    @Override
    protected long getAlertTime() {
        // createTime is likewise in seconds; the base class receives milliseconds.
        return alertItem.createTime * 1000L;
    }

    @Override
    protected void downloadVideo(int option) {
        // Only option 0 is handled; any other option value does nothing, and the same holds for
        // sharing below.
        if (option == 0) {
            saveAlertVideo(getAlertTime());
        }
    }

    @Override
    protected void shareVideo(int option) {
        if (option == 0) {
            shareFile(videoPath);
        }
    }

    @Override
    public void deleteVideo() {
        showConfirmDialog(R.string.timelapse_hint_delete);
    }

    @Override
    protected void onDialogConfirm() {
        showLoading();
        List<TimelapsedPhotography> list = new ArrayList<>();
        list.add(alertItem);
        TimelapsedManager.getInstance().deleteTimelapsed(list, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isSuccess) {
                dismissLoading();
                getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
                // After a successful delete a plain Result is posted on the EventBus and
                // RESULT_CANCELED is returned before closing; on failure the screen stays open
                // with a toast.
                EventBus.getDefault().post(new Result());
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onFailure() {
                dismissLoading();
                getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the subtitle and portrait shows it; both orientations give replayLayout
        // the same match-parent width and wrap-content height.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subtitleView.setVisibility(View.GONE);
            replayLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            replayLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
