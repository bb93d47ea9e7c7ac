/*
 * View contract for player screens. On top of PlayerListener it shows messages and titles, hides
 * controls, shows device info responses, renders AVFrame frames, handles motion clicks and lists
 * SeekBarEvent files.
 */
package com.syvolin.yiplayer;

import android.view.MotionEvent;
import android.view.View;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.bean.SeekBarEvent;

import java.util.List;

public interface PlayerView extends PlayerListener {
    void showMessage(String message);
    void showTitle(String title);

    void hideControls();
    void showDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo);
    void renderFrame(AVFrame frame);

    void onMotionClick(View view, MotionEvent event);
    void showFileList(List<SeekBarEvent> events);
}
