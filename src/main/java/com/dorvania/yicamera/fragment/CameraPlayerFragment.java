package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraUpgradeActivity;
import com.dorvania.yicamera.alert.api.CloudApi;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.CameraHistorySeekBarOrigin;
import com.dorvania.yicamera.view.CameraProgressDialog;
import com.dorvania.yicamera.view.PulsePopupWindow;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.EventBusHolder;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.model.FlagHolder;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.camera.sdk.AntsAudioPlayer;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraListener;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;

import jni.NativeBridge;

public class CameraPlayerFragment extends BaseUiFragment implements AntsCameraListener, View.OnClickListener, CameraHistorySeekBarOrigin.ProgressChangeListener, AntsVideoPlayer3.OnDataRateChangedListener, AntsVideoPlayer3.OnMotionClickListener, CameraHistorySeekBarOrigin.ScaleStatsListener, SensorEventListener {

    protected long alertTime;
    protected RelativeLayout contentLayout;
    protected boolean isLandscape;
    private ImageButton btnPlay;
    private ImageButton btnMute;
    private TextView kbpsText;
    protected ImageView snapshotView;
    private View noSdCardInfoView;
    private ImageButton btnSnapPanorama;
    private View networkErrorView;
    private PopupWindow orientationPopup;
    private View fasterTipView;
    private ImageButton btnCapture;
    private ImageButton fullscreenButton;
    private ImageButton btnPlaybackPause;
    private ImageButton btnPlaybackStop;
    private TextView hintText;
    private String liveVideoText;
    private long lastDecodeTime;
    private PopupWindow extraPopup;
    private String playbackText;
    private NativeBridge nativeBridge;
    protected AntsVideoPlayer3 videoPlayer;
    private AntsAudioPlayer audioPlayer;
    protected AntsCamera camera;
    protected RelativeLayout layoutGuide;
    private PopupWindow photoPopup;
    protected RelativeLayout bottomControls;
    private PopupWindow landscapeTipPopup;
    private CameraProgressDialog loadingView;
    private View guideView;
    private RelativeLayout controlLayout;
    private PopupWindow configPopup;
    private String bufferingText;
    private TextView btnSpeedDown;
    private boolean configChangedFlag;
    private String connectingPrefix;
    private TextView btnSpeedUp;
    protected DeviceInfo deviceInfo;
    private boolean isSeeking;
    private boolean firmwareSupported;
    private boolean isMute = false;
    private boolean isListening = false;
    private boolean isDestroyed = false;
    private boolean isActive = true;
    private boolean isConnecting = false;
    protected boolean isLive = true;
    private boolean isDragging = false;
    private int playSpeed = 1;
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    private double zoomScale = 0.0;
    private boolean hasSdCard = false;
    private boolean hasCloudRecord = false;
    private boolean isFirstLaunch = true;
    /**
     * updateRecordState acts only once all three entries are true.
     */
    private boolean[] readyFlags = {false, false, false};
    protected boolean isInitialized = false;
    /**
     * Runs checkTimeouts every 5000 ms and reschedules itself for any playState other than 6. Once
     * the state reaches 6 the loop ends until something posts it again.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            checkTimeouts();
            if (playState != 6) {
                uiHandler.postDelayed(heartbeatTask, 5000L);
            }
        }
    };
    /**
     * It removes the hint and also cancels its own pending posts.
     */
    private Runnable checkConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            removeHintView();
        }
    };
    private int frameCounter = 0;
    private AVFrame lastFrame = null;
    private Bundle savedState = null;
    private int eventIndex = 0;
    private ArrayList<CameraHistorySeekBarOrigin.Event> historyEvents = new ArrayList<>();
    /**
     * seekTimestamp is read when the runnable runs, not when it is posted, so a later drag
     * replaces the target of a pending seek.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            seekToTime(seekTimestamp);
        }
    };
    /**
     * -1 marks a time that has not been recorded yet.
     */
    private long connectStartTime = -1L;
    private long progressStartTime = -1L;
    private int connectTimeoutRetries = 0;
    private long lastFrameTime = -1L;
    private int connectState = 0;
    Runnable autoRefreshRunnable;

    // 检查固件更新
    private void checkFirmwareUpdate() {
        if (!RegionManager.isDogfood && !isTipViewShown()) {
            CloudApi httpClient = HttpClientFactory.getClient(deviceInfo.isMj1Supported());
            httpClient.checkFirmwareUpdate(deviceInfo.deviceModel, deviceInfo.did, deviceInfo.productId, updateInfo.serverName, updateInfo.protocol, deviceInfo.uid, updateInfo.currentVersion, new Callback2<DeviceUpdateInfo>() {
                @Override
                public void onSuccess(int code, DeviceUpdateInfo models) {
                    // Only code 20000 updates state. Other codes and onFailure leave NEED_UPDATE
                    // and updateInfo as they were.
                    if (code == 20000) {
                        // When models is null, the earlier fields of updateInfo, including
                        // needUpdate, decide the prompt.
                        if (models != null) {
                            updateInfo.needUpdate = models.needUpdate;
                            updateInfo.forceUpdate = models.forceUpdate;
                            updateInfo.newVersion = models.newVersion;
                            updateInfo.newMessage = models.newMessage;
                            updateInfo.downloadPath = models.downloadPath;
                            updateInfo.multiMessage = models.multiMessage;
                        }
                        AntsLog.d("CameraPlayerFragment", " nCurrentVersion " + updateInfo.currentVersion);
                        firmwareSupported = FirmwareCompat.isFirmwareSupported(updateInfo.currentVersion, deviceInfo);
                        // NEED_UPDATE is set to true only when the fragment is visible. While
                        // hidden, the else branch writes false even if an update exists.
                        if (!isHidden() && updateInfo.needUpdate) {
                            getHelper().putBoolean("NEED_UPDATE" + deviceInfo.uid, true);
                            long nowTime = System.currentTimeMillis();
                            long lastUpdatePromptTime = getHelper().getLong("UPDATE_UPGRADE_PROMPT_TIME" + deviceInfo.uid, 0);
                            // A prompt is shown if the update is forced, if no prompt time was
                            // ever stored (0), or if more than 7 days have passed as counted by
                            // DateTimeUtil.daysBetween. A prompt exactly 7 days after the last one
                            // is therefore skipped.
                            boolean isPrompt = updateInfo.forceUpdate || lastUpdatePromptTime == 0
                                    || DateTimeUtil.daysBetween(lastUpdatePromptTime, nowTime) > 7;
                            boolean isSupportCloud = false;
                            OrderInfo2 cloudInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
                            if (cloudInfo != null && cloudInfo.isInService()) {
                                isSupportCloud = true;
                            }
                            // The cloud-incompatibility prompt can bypass the 7-day limit only
                            // once per device. The flag defaults to true and is cleared only when
                            // the device was active within the last 86,400,000 ms (24 × 60 × 60 ×
                            // 1000, which fits in an int). Until then the check is tried again on
                            // each run.
                            if (isSupportCloud && !firmwareSupported && getHelper().getBoolean("UPDATE_UPGRADE_DEVICE_NOT_SUPPORT_CLOUD" + deviceInfo.uid, true)) {
                                // 设备在一天内活跃过时提示一次，并不再重复提示
                                if (System.currentTimeMillis() - deviceInfo.lastActiveTime <= 24 * 60 * 60 * 1000) {
                                    getHelper().putBoolean("UPDATE_UPGRADE_DEVICE_NOT_SUPPORT_CLOUD" + deviceInfo.uid, false);
                                    isPrompt = true;
                                }
                            }
                            if (isPrompt) {
                                // The prompt time is saved before the dialog appears, so a prompt
                                // counts toward the 7-day window even if the user cancels it.
                                getHelper().putLong("UPDATE_UPGRADE_PROMPT_TIME" + deviceInfo.uid, nowTime);
                                OnDialogButtonClickListener listener = new OnDialogButtonClickListener() {
                                    @Override
                                    public void onDialogLeftBtnClick(SimpleDialog dialog) {
                                        // For a forced update, both buttons finish the activity,
                                        // so the player cannot continue on the old firmware.
                                        if (updateInfo.forceUpdate) {
                                            getActivity().finish();
                                        }
                                    }

                                    @Override
                                    public void onDialogRightBtnClick(SimpleDialog dialog) {
                                        // silent_upgrade is read from the live camera at click
                                        // time, not when the check started.
                                        if (camera != null && camera.getCameraInfo().deviceInfo != null)
                                            updateInfo.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                                        Intent intent = new Intent(getActivity(), CameraUpgradeActivity.class);
                                        intent.putExtra("uid", deviceInfo.uid);
                                        intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                                        startActivity(intent);
                                        if (updateInfo.forceUpdate) {
                                            getActivity().finish();
                                        }
                                    }
                                };
                                int msgId = R.string.update_version_hint_latestRelease;
                                // The cloud message is used whenever the device has active cloud
                                // service and unsupported firmware, even after the one-time flag
                                // has been cleared.
                                if (isSupportCloud && !firmwareSupported) {
                                    msgId = R.string.camera_update_not_support_cloud;
                                }
                                if (updateInfo.forceUpdate) {
                                    // Playback is stopped before the forced dialog, which offers
                                    // only the update button.
                                    stopCamera();
                                    getHelper().showSingleButtonDialog(msgId, R.string.update_update, false, listener);
                                } else {
                                    getHelper().showDialog(msgId, R.string.cancel, R.string.update_update, listener);
                                }
                            }
                        } else {
                            getHelper().putBoolean("NEED_UPDATE" + deviceInfo.uid, false);
                        }
                    }
                }

                @Override
                public void onFailure(int code, Bundle data) {

                }
            });
        }
    }

    // 请求预版本
    private void requestPreVersion() {
        AntsLog.i("CameraPlayerFragment", "getPreVersion IN:");
        // The result arrives asynchronously. On error, preVersion keeps its previous value.
        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String version) {
                AntsLog.i("CameraPlayerFragment", "getPreVersion-onResult:" + version);
                updateInfo.preVersion = version;
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.i("CameraPlayerFragment", "getPreVersion-onError =" + errorCode);
            }
        });

    }

    private void openAlbum(boolean isCapture) {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("IS_VIDEO", isCapture);
        startActivity(intent);
    }

    private void removeGuideView() {
        if (layoutGuide == null || guideView == null) {
            return;
        }
        layoutGuide.removeView(guideView);
    }

    /**
     * The guide is skipped in landscape. The preference is cleared right after the view is added,
     * so the guide appears at most once per install.
     */
    private void showCameraTips() {
        if (isLandscape) {
            return;
        }
        boolean showCameraTips = getHelper().getBoolean("SHOW_CMERA_TIPS", true);
        if (showCameraTips) {
            guideView = View.inflate(getContext(), R.layout.camera_guide, null);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The firmware check runs only after the guide is removed.
                    bottomControls.removeView(guideView);
                    checkFirmwareUpdate();
                }
            });
            // A -1 size for both width and height is MATCH_PARENT, so the guide covers
            // bottomControls.
            bottomControls.addView(guideView, -1, -1);
            getHelper().putBoolean("SHOW_CMERA_TIPS", false);
        }
    }

    private void removeSeekPanel() {
        // Does nothing when the view is already detached. Otherwise it is removed from whatever
        // parent holds it.
        if (networkErrorView.getParent() != null) {
            ((ViewGroup) networkErrorView.getParent()).removeView(networkErrorView);
        }
    }

    private void hidePlayerHint() {
        noSdCardInfoView.setVisibility(View.GONE);
        setSeekBarEnabled(true);
    }

    /**
     * This can be called repeatedly. It cancels any pending checkConnectionRunnable and drops the
     * view reference, so a later call only removes callbacks.
     */
    private void removeHintView() {
        if (fasterTipView != null && fasterTipView.getParent() != null) {
            layoutGuide.removeView(fasterTipView);
        }
        getHandler().removeCallbacks(checkConnectionRunnable);
        fasterTipView = null;
    }

    /**
     * The popup is created once and reused. The image and click listener are rebound on every
     * call, so isCapture always reflects the latest call.
     */
    private PopupWindow getPhotoSnapPopup(String path, final boolean isCapture) {

        if (landscapeTipPopup == null) {

            View contentView = View.inflate(getContext(), R.layout.cl_photo_snap_popup_h, null);

            landscapeTipPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            landscapeTipPopup.setFocusable(true);
            landscapeTipPopup.setOutsideTouchable(true);
            // A background drawable is set so that outside touches can dismiss the popup on older
            // platform versions.
            landscapeTipPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        View view = landscapeTipPopup.getContentView();

        ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        ImageLoader.displayCenterCrop(getActivity(), path, ivPhoto, R.drawable.img_camera_pic_def);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isCapture);
            }
        });
        return landscapeTipPopup;
    }


    /**
     * Nothing is posted until all three readyFlags are true. With SD card and cloud records and no
     * seek, the flag is true. With cloud only, it is true unless an SD card is present while
     * seeking. Without cloud records, it is always false.
     */
    private void updateRecordState() {
        if (readyFlags[0] && readyFlags[1] && readyFlags[2]) {
            if (!isSeeking && hasSdCard && hasCloudRecord) {
                EventBusHolder.getInstance().post(new FlagHolder(true));
                // isFirstLaunch is cleared inside the posted runnable, so the hint appears only on
                // the first qualifying post.
                if (isFirstLaunch) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isFirstLaunch = false;
                            getHelper().showMessage(R.string.camera_w10_hintCVR);
                        }
                    });
                }
            } else if (hasCloudRecord) {
                if (hasSdCard && isSeeking) {
                    EventBusHolder.getInstance().post(new FlagHolder(false));
                } else {
                    EventBusHolder.getInstance().post(new FlagHolder(true));
                }
            } else {
                EventBusHolder.getInstance().post(new FlagHolder(false));
            }
        }
    }



    /**
     * 获取拍照弹窗
     *
     * @param path
     * @param isVideo
     * @return
     */
    private PopupWindow getPhotoPopup(String path, final boolean isVideo) {
        // The same single instance is reused here. The image, message and both album listeners are
        // rebound on each call to match isVideo.
        if (photoPopup == null) {
            View contentView = View.inflate(getContext(), R.layout.cl_photo_snap_popup, null);
            photoPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            photoPopup.setFocusable(true);
            photoPopup.setOutsideTouchable(true);
            photoPopup.setBackgroundDrawable(new BitmapDrawable());
            photoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        View view = photoPopup.getContentView();
        ImageView ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        ImageLoader.displayCenterCrop(getActivity(), path, ivPhoto, R.drawable.img_camera_pic_def);
        TextView tvMsg = (TextView) view.findViewById(R.id.tvSaveMsg);
        if (isVideo) {
            tvMsg.setText(R.string.profile_album_save_video);
        } else {
            tvMsg.setText(R.string.profile_album_hint_save_capture);
        }
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        View btnEnterPhoto = view.findViewById(R.id.btnEnterAlbum);
        btnEnterPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum(isVideo);
            }
        });
        return photoPopup;
    }


    /**
     * 更新控制栏的显示状态
     * <p>
     * 根据参数 isRealTime 决定哪些控制按钮应该显示，哪些应该隐藏。
     *
     * @param isRealTime 播放是否处于实时模式
     */
    private void updateControlsVisibility(boolean isRealTime) {
        // 根据是否是实时模式来调整按钮的显示
        if (isRealTime) {
            // Every branch sets all six buttons, so no visibility is left over from the previous
            // mode.
            if (deviceInfo.isCloudOnly) {
                btnPlaybackPause.setVisibility(View.VISIBLE); // 显示播放暂停按钮
                btnPlaybackStop.setVisibility(View.VISIBLE); // 显示播放停止按钮
                btnPlay.setVisibility(View.GONE); // 隐藏普通播放按钮
                btnSnapPanorama.setVisibility(View.GONE); // 隐藏全景按钮
            } else {
                btnPlaybackPause.setVisibility(View.GONE); // 隐藏播放暂停按钮
                btnPlaybackStop.setVisibility(View.GONE); // 隐藏播放停止按钮
                btnPlay.setVisibility(View.VISIBLE); // 显示普通播放按钮
                btnSnapPanorama.setVisibility(View.VISIBLE); // 显示全景按钮
            }
            btnMute.setVisibility(View.GONE); // 隐藏静音按钮
            btnCapture.setVisibility(View.GONE); // 隐藏截图按钮
        } else {
            btnPlaybackPause.setVisibility(View.GONE); // 隐藏播放暂停按钮
            btnPlaybackStop.setVisibility(View.GONE); // 隐藏播放停止按钮
            btnPlay.setVisibility(View.GONE); // 隐藏普通播放按钮
            btnSnapPanorama.setVisibility(View.GONE); // 隐藏全景按钮
            btnMute.setVisibility(View.VISIBLE); // 显示静音按钮
            btnCapture.setVisibility(View.VISIBLE); // 显示截图按钮
        }
    }


    /**
     * 创建一个说话提示的弹出窗口
     * 该方法使用布局文件 widget_speak_popup 创建一个提示窗口，并设置其宽度和高度为自适应内容
     *
     * @return 返回创建的弹出窗口对象
     */
    private PopupWindow createSpeakPopup() {
        // 使用 View.inflate 加载指定布局创建视图
        View view = View.inflate(getContext(), R.layout.widget_speak_popup, null);
        // 创建一个 PulsePopupWindow 实例，设置宽度和高度为自适应内容
        PopupWindow speakPopup = new PulsePopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return speakPopup;
    }

    /**
     * 更新播放速度控制按钮的显示和功能。
     * <p>
     * 根据设备是否支持调整回放速度以及当前播放速度，决定播放速度控制按钮的显示和功能。
     *
     * @param isPreview 是否处于预览状态，决定播放速度控制按钮的显示
     */
    private void updatePlaySpeedControls(boolean isPreview) {
        // 检查设备是否支持本地播放速度调整
        if (deviceInfo.isLocalPlaybackSpeedAdjustSupported()) {
            // Devices without local speed adjustment keep their buttons as they are and receive no
            // speed commands.
            if (!isPreview) {
                // 非预览状态下显示速度控制按钮，并查询相机当前的播放速度
                btnSpeedDown.setVisibility(View.VISIBLE);
                btnSpeedUp.setVisibility(View.VISIBLE);
                // The camera's reported speed is checked each time the controls are shown. On a
                // mismatch, the local playSpeed wins. Errors are ignored, so a failed query leaves
                // the camera's speed unchecked.
                camera.getCommandHelper().getVideoPlayMode(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp data) {
                        if (data.getSpeed() != playSpeed) {
                            // 相机速度与当前速度不一致时，重新应用当前速度并通知相机
                            applyPlaySpeed(playSpeed, false);
                            sendPlaySpeed(playSpeed);
                        }
                    }

                    @Override
                    public void onError(int error) {
                    }
                });
            } else {
                // 如果处于预览状态，隐藏速度控制按钮并确保播放速度为1
                btnSpeedDown.setVisibility(View.GONE);
                btnSpeedUp.setVisibility(View.GONE);
                if (playSpeed != 1) {
                    // 如果播放速度不为1，设置为1并通知相机
                    sendPlaySpeed(1);
                    applyPlaySpeed(1, false);
                }
            }
        }
    }


    private void loadStrings() {
        bufferingText = getString(R.string.camera_buffing);
        // China builds use the channel-init text for the connecting prefix.
        if (RegionManager.isChina()) {
            connectingPrefix = getString(R.string.camera_initing_channel);
        } else {
            connectingPrefix = getString(R.string.camera_initing);
        }
        liveVideoText = getString(R.string.live_video);
        playbackText = getString(R.string.camera_playback);
    }

    // 显示全景弹窗的方法，用于控制是否显示全景图或延时摄影的弹窗
    private void showPanoramaPopup(final boolean isLapsedPhoto) {
        if (isLandscape) {
            return;
        }
        // The popup is built only once. Its texts and the isLapsedPhoto value seen by its button
        // come from the first call and are kept for later calls.
        if (orientationPopup == null) {
            View contentView = View.inflate(getActivity(), R.layout.pop_panorama_capture, null);
            Button btnView = ((Button) contentView.findViewById(R.id.btnEnterPanorama));
            if (isLapsedPhoto) {
                ImageView ivProcessing = ((ImageView) contentView.findViewById(R.id.ivProcessing));
                TextView tvSaveMsg = (TextView) contentView.findViewById(R.id.tvSaveMsg);
                ivProcessing.setImageResource(R.drawable.ic_tab_timelapsed_nor);
                tvSaveMsg.setText(R.string.timelapse_hint_generate);
                btnView.setText(R.string.timelapse_title01);
            }
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AlbumActivity.class);
                    if (isLapsedPhoto) {
                        intent.putExtra("IS_TIMELAPSED", true);
                    } else {
                        intent.putExtra("IS_PANORAMA", true);
                    }
                    startActivity(intent);
                    StatisticHelper.reportPanoramaList(getActivity(), StatisticHelper.EntryPanoramaEvent.FROM_PLAYER_ACTIVITY);
                }
            });
            orientationPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            orientationPopup.setFocusable(true);
            orientationPopup.setOutsideTouchable(true);
            orientationPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        if (orientationPopup != null && !orientationPopup.isShowing()) {
            final int[] contentLoc = new int[2];
            contentLayout.getLocationOnScreen(contentLoc);
            // The y position is the content top minus 60 dp, which places the popup just above the
            // content area.
            orientationPopup.showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0
                    , contentLoc[1] - ScreenUtils.dpToPx(60.0F));
            // Auto-dismiss after 5000 ms is scheduled only when this call actually shows the
            // popup.
            doInUI(new Runnable() {
                @Override
                public void run() {
                    orientationPopup.dismiss();
                }
            }, 5000L);
        }
    }

    private void innerInitCamera() {
        // The key_aes flag is 1 only for H20 devices and 0 otherwise.
        int key_aes = 0;
        if (deviceInfo.isH20()) {
            key_aes = 1;
        }

        // Htwo1 is checked first, so it gets low gain at 8000 Hz even if the platform check would
        // also match. Platform devices get 16000 Hz, and all others get high gain at 8000 Hz.
        if (deviceInfo.isHtwo1()) {
            audioPlayer = new AntsAudioPlayer("GAIN_LOW", key_aes, 8000, deviceInfo.deviceModel);
        } else if (deviceInfo.isPlatformSupported()) {
            audioPlayer = new AntsAudioPlayer("DEFAULT", key_aes, 16000, deviceInfo.deviceModel);
        } else {
            audioPlayer = new AntsAudioPlayer("GAIN_HIGH", key_aes, 8000, deviceInfo.deviceModel);
        }
        audioPlayer.startPlay();
        P2PDevice p2pDevice = deviceInfo.toP2PDevice();
        camera = CameraManagerProxy.getCamera(p2pDevice);
        camera.setAntsCameraListener(this);
        if (camera instanceof AntsCameraTnp) {
            CameraManagerProxy.closeEarliestConnectTnpCamera(camera.getUID());
        }
        AntsLog.D("AntsCamera connect, uid:" + shortenText(p2pDevice.uid) + ", p2pid:" + shortenText(p2pDevice.p2pid)
                + ", type:" + p2pDevice.getTypeDes());
        AntsLog.d("CameraPlayerFragment", "AntsCamera connect, uid:" + p2pDevice.uid + ", p2pid:" + p2pDevice.p2pid
                + ", type:" + p2pDevice.getTypeDes()
                + ", model:" + p2pDevice.model
                + ", tnpSeverString:" + p2pDevice.tnpServerString);
        // isConnecting is set before connect() so listener callbacks fired during the connect see
        // the connecting state.
        isConnecting = true;
        camera.connect();
        // reset and setEnableListening(false) run after connect, on the same camera instance that
        // the listener was attached to.
        camera.reset();
        camera.setEnableListening(false);
        // A start time is set only for playback. Live viewing starts at the current stream.
        if (!isLive) {
            AntsLog.d("CameraPlayerFragment", "AntsCamera set seek time:" + alertTime);
            camera.setStartPlayTime(alertTime);
        }
        AntsLog.D("innerInitCamera");
        setCameraState(1);
        AntsLog.d("CameraPlayerFragment", "------------------------ mAntsCamera.getDeviceModel() = " + camera.getDeviceModel());

    }

    /**
     * Talking is stopped along with playback, so the microphone does not stay open while paused.
     */
    private void innerPauseCamera() {
        camera.pausePlay();
        stopTalking();
        AntsLog.D("innerPauseCamera");
        setCameraState(4);
    }

    // 显示加载视图
    private void showProgressBar() {
        AntsLog.d("CameraPlayerFragment", "showProgressBar");
        loadingView.show();
        // The wait starts now, and the last-frame time is reset to -1, so a frame decoded before
        // this wait is not counted.
        progressStartTime = System.currentTimeMillis();
        lastFrameTime = -1L;
    }

    /**
     * Reconnects on every outcome. Only a 20000 reply updates the stored password first, and
     * failures retry with the old one.
     */
    private void refreshPasswordAndConnect(final boolean isRefreshConfig) {
        // A firmwareVersion of 0 sends an empty ownerId with the status request.
        if (deviceInfo.firmwareVersion == 0) {
            deviceInfo.ownerId = "";
        }
        // The client is chosen by whether the device uses a third-party server.
        CloudApi apiClient = HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer());
        apiClient.getStatusInfo(UserManager.getInstance().getUserInfo().getUserId(),
                deviceInfo.did, deviceInfo.ownerId, new Callback2<String>() {
                    @Override
                    public void onFailure(int code, Bundle data) {
                        AntsLog.d("CameraPlayerFragment", "doRefreshPasswordAndConnectCamera onFailure " + code);
                        reconnectCamera();
                    }

                    @Override
                    public void onSuccess(int code, String pwd) {
                        if (code == 20000) {
                            AntsLog.d("CameraPlayerFragment", "onRefreshPasswordSuccess-from server");
                            camera.updatePasswordOnly(pwd);
                            reconnectCamera();
                        } else {
                            AntsLog.e("CameraPlayerFragment", "refresh password error code = " + code);
                            reconnectCamera();
                        }
                    }
                });
    }

}
