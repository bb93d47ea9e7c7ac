/*
 * Shows one panoramic alert image full screen and lets the user zoom it, save it to the album,
 * share it, delete the alert or jump to playback of that camera at the alert time. onCreate reads
 * the AlertInfo from the launching intent into alertInfo, and every later action reads from that
 * field. All four buttons go through onClick, which runs the action and then reports a statistics
 * event whether or not the action succeeded.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.AlbumManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUriUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.babycam.view.TouchImageView;
import com.decoder.util.DateUtil;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PanoramicCaptureViewerActivity extends SimpleBarRootActivity {
    /**
     * Starts true and is cleared after the first zoom is reported, so at most one ZOOM event is
     * sent per activity instance however often the user zooms.
     */
    private boolean zoomRecorded = true;

    private AlertInfo alertInfo;
    private TouchImageView panoramicView;
    private ImageView deleteButton, saveButton, shareButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panoramic_capture_viewer);

        setBaseLineTitleBarColor(getResources().getColor(R.color.black));
        setTitleTextColor(getResources().getColor(R.color.white));
        setNavigationIcon(R.drawable.ic_back_player);

        // Every later step reads this field, so the launching intent has to supply the "alertInfo"
        // parcelable.
        alertInfo = getIntent().getParcelableExtra("alertInfo");
        setTitle(getResources().getString(R.string.tab_message));
        panoramicView = findView(R.id.panoramicTouchView);
        deleteButton = findView(R.id.alertDelete);
        // Alerts with pushEnabled false keep the delete button visible but disabled, so
        // deleteVideo can only be reached for alerts with pushEnabled true.
        if (!alertInfo.pushEnabled) {
            deleteButton.setEnabled(false);
        }
        panoramicView.setOnZoomListener(new TouchImageView.ZoomListener() {
            @Override
            public void isZoom() {
                if (zoomRecorded) {
                    StatisticHelper.reportPanoramaMessageOperation(PanoramicCaptureViewerActivity.this, StatisticHelper.PanoramaMessageOperationEvent.ZOOM);
                    zoomRecorded = false;
                }
            }
        });

        String alertImageUrl = alertInfo.getImagePath(PanoramicCaptureViewerActivity.this);
        // The image is requested at three screen widths wide and 5/28 of that tall; on a 1080 px
        // wide screen that is 3240 x 578, because 16200 / 28 is truncated by integer division.
        ImageLoader.displaySized(this, alertImageUrl, panoramicView, R.drawable.img_camera_pic_def, new int[]{ScreenUtils.screenWidth * 3, ScreenUtils.screenWidth * 3 * 5 / 28});

        saveButton = findView(R.id.panoramicSave);
        shareButton = findView(R.id.panoramicShare);

        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        findView(R.id.panoramicLive).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reported on every destroy, including after a delete or a jump to playback has already
        // called finish().
        StatisticHelper.reportPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.BACK);
    }

    // Shifts the alert time back by a model-specific offset before starting playback.
    private long adjustAlertTime(DeviceInfo device, long alertTimeMs) {
        // A missing device or a non-positive time yields 0 rather than the input; otherwise the
        // time is treated as milliseconds, so 100000 becomes 97000 on an isHtwo1() device, 94000
        // on an isV1() device, and stays 100000 on any other model.
        if (device == null || alertTimeMs <= 0L) {
            return 0L;
        }
        if (device.isHtwo1()) {
            return alertTimeMs - 3000;
        } else if (device.isV1()) {
            return alertTimeMs - 6000;
        }
        return alertTimeMs;
    }

    private void saveToAlbum(String currentPicPath) {
        // The directory is created on demand; the result of mkdirs is not checked, so a failure
        // surfaces later as a failed copy.
        String dir = FileUtils.getYiCameraDcimDir() + "/";
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // The file name depends only on the alert time, so saving the same alert twice maps to the
        // same path; when AlbumManager reports that path as saved, no copy is made and only a
        // toast is shown.
        String newPath = dir + DateTimeUtil.formatCompactTimestamp(alertInfo.time) + ".jpg";
        if (AlbumManager.getInstance().isPhotoSaved(newPath)) {
            getHelper().showToast(R.string.profile_album_save_picture);
        } else {
            if (FileUtils.copyFile(currentPicPath, newPath)) {
                // The media scanner broadcast makes the new file visible to gallery apps and is
                // sent only after a successful copy.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(newPath));
                intent.setData(uri);
                sendBroadcast(intent);
                getHelper().showToast(R.string.profile_album_hint_save_capture);
            } else {
                getHelper().showToast(R.string.save_failed);
            }
            AntsLog.d("PanoramicCaptureViewerActivity", "newPath : " + newPath);
        }
    }

    private void shareImage(String filePath) {
        Uri uri = FileUriUtil.getFileUri(this, new File(filePath));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        startActivity(shareIntent);
    }

    private void openPlayback() {
        DeviceInfo device = DeviceManager.getDeviceManager().getDeviceByUid(alertInfo.uid);
        if (device != null) {
            if (device.isOnline) {
                // When "fromPlayer" is true, no new PlayerActivity is started: uid and the
                // adjusted alert_time go back to the caller as result data with RESULT_CANCELED
                // and this screen closes.
                boolean isFrPlayer = getIntent().getBooleanExtra("fromPlayer", false);
                // Computed once for both branches, so the caller and a new player receive the same
                // shifted time.
                long alertTime = adjustAlertTime(device, alertInfo.time);

                if (isFrPlayer) {
                    Intent intent = new Intent();
                    intent.putExtra("uid", device.uid);
                    intent.putExtra("alert_time", alertTime);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else {
                    AntsLog.d("PanoramicCaptureViewerActivity", "Jump  to camera:" + alertInfo.uid + ", at time:" + DateUtil.formatToNormalStyle(alertInfo.time));
                    Intent intent = new Intent(PanoramicCaptureViewerActivity.this, PlayerActivity.class);
                    intent.putExtra("uid", device.uid);
                    intent.putExtra("alert_time", alertTime);
                    startActivity(intent);
                    finish();
                }
            } else {
                // An offline camera gets a hint and the viewer stays open; an unknown uid gets a
                // toast instead.
                AntsLog.d("PanoramicCaptureViewerActivity", "device is offline");
                getHelper().showHint(R.string.camera_hint_noConnection);
            }
        } else {
            getHelper().showToast(R.string.others_noDevice);
        }
    }

    private void deleteVideo() {
        getHelper().showDialog(R.string.alert_hint_deleteMessage, new OnDialogButtonClickListener() {
            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                showLoading();
                // deleteAlerts takes a list, so the single alert is wrapped in a one-element list
                // and sent with the current user's name.
                List<AlertInfo> alertList = new ArrayList<>();
                alertList.add(alertInfo);
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                AlertManager.getInstance().deleteAlerts(userInfo.getUserName(), alertList, new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isSuccess) {
                        dismissLoading();
                        // The Boolean passed in is not inspected; any onSuccess stores true under
                        // "isDeletePanoramic", toasts and closes the viewer, while onFailure only
                        // hides the loading view and keeps the screen open.
                        PreferenceManager.getInstance().putBoolean("isDeletePanoramic", true);
                        getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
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
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.panoramicLive:
                openPlayback();
                // WATCH_BACK is reported even when openPlayback only showed an offline or
                // no-device message.
                StatisticHelper.reportPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.WATCH_BACK);
                break;
            case R.id.panoramicSave:
                // Save first checks that the alert image exists locally; if it does not, no copy
                // is tried and a failure toast appears.
                String currentPicPath = alertInfo.getImagePath(getApplicationContext());
                File videoFile = new File(currentPicPath);
                if (videoFile.exists()) {
                    saveToAlbum(currentPicPath);
                } else {
                    getHelper().showToast(R.string.save_failed);
                }
                StatisticHelper.reportPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.SAVE);
                break;
            case R.id.panoramicShare:
                shareImage(alertInfo.getImagePath(getApplicationContext()));
                StatisticHelper.reportPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.SHARE);
                break;
            case R.id.alertDelete:
                deleteVideo();
                // DELETE is reported when the confirmation dialog opens, not when the deletion
                // finishes.
                StatisticHelper.reportPanoramaMessageOperation(this, StatisticHelper.PanoramaMessageOperationEvent.DELETE);
                break;
        }
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
    }
}
