/*
 * Adds pan-tilt features on top of the camera player: pan state carried in each video frame
 * becomes move-mode messages (10005) and border-tip messages (10006) that handleOtherMessage
 * applies to the views on the UI handler. A panorama capture is started from clearDisplay, or
 * picked up when frames report capture mode; its progress is polled every 2000 ms, and message
 * 10007 resets the bar afterwards. Two direction pads resend the chosen pan direction every 500 ms
 * until released. The flags isPanoramaCapturing, moveMode and isLive are shared by frame
 * callbacks, command responses and layout changes, so which views show depends on which of these
 * ran last.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsVideoPlayer3;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.PanDirection;
import com.syvolin.log.AntsLog;

public class PanoramaFragment extends CameraPlayerFragment {

    /**
     * Last mode applied by message 10005: 1 cruising, 2 motion tracking, 3 panorama capture, 0
     * none. It changes only when the message is handled, not when it is sent.
     */
    private int moveMode;
    private TextView portraitMoveInfo;

    private ProgressBar panoramaProgress;
    private TextView panoramaText;
    private View borderTipsView;
    /**
     * This and yBorderState hold whether the previous frame was already at that border. The tip is
     * posted only when a frame first reaches the border.
     */
    private boolean xBorderState;
    private boolean yBorderState;
    private View panoramaLayout;
    /**
     * Last percent from polling. A negative value means failure and 100 means done. The value is
     * reported to statistics whenever a capture finishes.
     */
    private int panoramaPercent;
    private PopupWindow captureHintPopup;
    /**
     * Volatile because command callbacks and UI-thread runnables both read and write it.
     */
    private volatile boolean isPanoramaCapturing;
    /**
     * Stays false until loadAlertSwitch succeeds with mode "1". clearDisplay uses it to choose
     * between starting a capture and opening the settings dialog.
     */
    private boolean panoramaEnabled;

    private DirectionCtrlView right_DirctionctrlView;
    private DirectionCtrlView left_DirctionctrlView;
    private View controlTipView;
    private ImageButton cloudControlButton;
    private View maskView;
    // The pads report through this listener: a Fragment can't implement the pad's onStop itself.
    private final DirectionCtrlView.DirectionListener directionListener = new DirectionCtrlView.DirectionListener() {
        @Override
        public void onDirectionChanged(int direction) {
            onPtzMove(direction);
        }

        @Override
        public void onStop() {
            onPtzStop();
        }
    };

    /**
     * Written by onPtzMove and read by directionRunnable each time it resends.
     */
    private int directionCode;
    /**
     * Sends move-to-point only while the device is online. receiveVideoInfoChanged attaches or
     * detaches this listener depending on live state and feature support.
     */
    private AntsVideoPlayer3.OnPizJumpListener pizJumpListener = new AntsVideoPlayer3.OnPizJumpListener() {
        @Override
        public void jumpToPosition(int x, int y) {
            if (deviceInfo.isOnline()) {
                AntsLog.d("CameraPlayerV2Activity", "jumpToPosition x : " + x + " --y : " + y);
                camera.getCommandHelper().moveToPoint(x, y);
            }
        }
    };
    /**
     * Tracks whether the cloud control button has shown the pads. Landscape layout and player
     * reset both clear it.
     */
    private boolean cloudControlShown;
    /**
     * isLive as seen by the previous frame. A difference from the current value forces the move
     * mode to be resent.
     */
    private boolean previousLive = true;

    /**
     * Passes the camera uid to the fragment through its arguments bundle.
     */
    public static PanoramaFragment newInstance(String uid) {
        PanoramaFragment fragment = new PanoramaFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    private void observePanoramaTextWidth() {
        // 计算全景文字长度，改变进度条宽度
        panoramaText.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Runs before every draw and keeps the progress bar exactly as wide as the
                        // text above it. Returning true lets the draw go ahead.
                        int textWidth = panoramaText.getMeasuredWidth();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoramaProgress.getLayoutParams();
                        if (layoutParams.width != textWidth) {
                            AntsLog.w("CameraPlayerV2Activity", " OnPreDrawListener new width: " + textWidth);
                            layoutParams.width = textWidth;
                            panoramaProgress.setLayoutParams(layoutParams);
                        }
                        return true;
                    }
                });
    }

    /**
     * Turns zoom off while a capture runs and back on when message 10007 resets the bar. Does
     * nothing if no settings helper exists.
     */
    private void notifyCaptureState(boolean isEnable) {
        if (cameraSettingsHelper != null) {
            cameraSettingsHelper.setZoomEnabled(isEnable);
        }
    }

    private void showPanoramaPopup(boolean isTimelapsed) {
        // The popup is shown only in portrait.
        if (isLandscape)
            return;
        // The popup is built once and then reused, so the texts chosen for isTimelapsed on the
        // first call stay in place for later calls.
        if (captureHintPopup == null) {
            View contentView = View.inflate(getContext(), R.layout.pop_panorama_capture, null);
            Button btnEnterPanorama = contentView.findViewById(R.id.btnEnterPanorama);
            if (isTimelapsed) {
                ImageView ivProcessing = contentView.findViewById(R.id.ivProcessing);
                TextView tvSaveMsg = contentView.findViewById(R.id.tvSaveMsg);
                ivProcessing.setImageResource(R.drawable.ic_tab_timelapsed_nor);

                tvSaveMsg.setText(R.string.timelapse_hint_generate);
                btnEnterPanorama.setText(R.string.timelapse_title01);
            }
            btnEnterPanorama.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AlbumActivity.class);
                    intent.putExtra("IS_PANORAMA", true);
                    startActivity(intent);
                }
            });

            // The -1 width and -2 height mean match-parent and wrap-content. The background
            // drawable lets outside touches dismiss the focusable popup.
            captureHintPopup = new PopupWindow(contentView, -1, -2);
            captureHintPopup.setFocusable(true);
            captureHintPopup.setOutsideTouchable(true);
            captureHintPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        if (captureHintPopup != null && !captureHintPopup.isShowing()) {
            int[] location = new int[2];
            contentLayout.getLocationOnScreen(location);
            // Places the popup 60 dp above the top of contentLayout. For example, with
            // contentLayout at y 400 px and 60 dp equal to 180 px, the popup appears at y 220.
            captureHintPopup.showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0, location[1] - ScreenUtils.dpToPx(60.0f));
            // Dismisses the popup automatically after 5000 ms.
            doInUI(new Runnable() {
                @Override
                public void run() {
                    captureHintPopup.dismiss();
                }
            }, 5000);
        }
    }

    private void beginPanoramaProgress() {
        // Runs only when shareStatus is 0. On the UI thread it sets the capturing flag, locks the
        // seek bar and zoom, and swaps the move info for the empty bar with its ready text. The
        // first poll comes after 500 ms.
        if (deviceInfo.shareStatus == 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    isPanoramaCapturing = true;
                    setSeekBarEnabled(false);
                    notifyCaptureState(false);
                    portraitMoveInfo.setVisibility(View.GONE);
                    panoramaLayout.setVisibility(View.VISIBLE);
                    panoramaText.setText(R.string.camera_panorama_hint_capture_ready);
                    panoramaProgress.setProgress(0);
                    panoramaProgress.setSecondaryProgress(0);
                    uiHandler.postDelayed(panoramaPollRunnable, 500);
                }
            });
        }
    }

    private void endPanoramaCapture(boolean success) {
        // The failure text stays on screen for 3000 ms before message 10007 clears it. The success
        // path ignores this delay.
        long delay = 3000;
        finishPanoramaCapture(success, delay);
    }

    private void finishPanoramaCapture(boolean success, long delays) {
        // Removing the pending poll first means no late poll can reopen the capture. Success shows
        // the album popup and resets at once. Failure shows the failure text with a full secondary
        // bar for the given delay.
        uiHandler.removeCallbacks(panoramaPollRunnable);
        isPanoramaCapturing = false;
        setSeekBarEnabled(true);
        if (success) {
            showPanoramaPopup(false);
            uiHandler.sendEmptyMessageDelayed(10007, 0);
        } else {
            panoramaText.setText(R.string.camera_panorama_hint_capture_fail);
            panoramaProgress.setProgress(0);
            panoramaProgress.setSecondaryProgress(100);
            uiHandler.sendEmptyMessageDelayed(10007, delays);
        }
        StatisticHelper.reportPanoramaShootingResult(getContext(), panoramaPercent);
    }

    /**
     * Each response decides the next step. State 3 ends the capture through stopPanoramaCapture. A
     * negative percent ends it as failed. At 100 it ends as successful. Otherwise the bar is
     * updated and the next poll is scheduled 2000 ms later. For example, percent 40 sets progress
     * to 40 and polls again. Once the capture flag is off, the response neither updates views nor
     * reschedules.
     */
    private Runnable panoramaPollRunnable = new Runnable() {
        @Override
        public void run() {
            camera.getCommandHelper().pollingPanoramaCapture(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp>() {

                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp result) {
                    panoramaPercent = result.percent;
                    int state = result.state;
                    AntsLog.w("CameraPlayerV2Activity", "pollingPanoramaRunnable percent : " + panoramaPercent + ", state:" + state);
                    if (state == 3) {
                        stopPanoramaCapture();
                        return;
                    }

                    if (panoramaPercent < 0) {
                        endPanoramaCapture(false);
                    } else if (isPanoramaCapturing) {
                        panoramaProgress.setProgress(panoramaPercent);
                        if (panoramaPercent == 100) {
                            endPanoramaCapture(true);
                        } else {
                            panoramaText.setText(R.string.camera_panorama_hint_captureing);
                            uiHandler.postDelayed(panoramaPollRunnable, 2000);
                        }

                    }
                }

                @Override
                public void onError(int errorCode) {
                    // Errors poll again at the same 2000 ms pace while a capture is still
                    // running, so polling stops once the capture has ended.
                    if (isPanoramaCapturing) {
                        uiHandler.postDelayed(panoramaPollRunnable, 2000);
                    }
                    AntsLog.d("CameraPlayerV2Activity", "pollingPanoramaRunnable onError : " + errorCode);
                }
            });
        }
    };

    /**
     * Does nothing unless a capture is running, so calling it repeatedly finishes and reports only
     * once.
     */
    public void stopPanoramaCapture() {
        if (isPanoramaCapturing) {
            endPanoramaCapture(false);
            AntsLog.d("CameraPlayerV2Activity", "stopPanoramaCapture");
        }
    }

    @Override
    protected void setLandscapeLayout() {
        super.setLandscapeLayout();
        portraitMoveInfo.setVisibility(View.GONE);
        panoramaLayout.setVisibility(View.GONE);
        showYuntaiTipIfNeeded();
        cloudControlShown = false;
        cloudControlButton.setSelected(false);
    }

    @Override
    protected void setPortraitLayout() {
        super.setPortraitLayout();
        if (isLive && !isPanoramaCapturing) {
            portraitMoveInfo.setVisibility(View.VISIBLE);
        }
        if (isPanoramaCapturing) {
            panoramaLayout.setVisibility(View.VISIBLE);
        }
        removeControlTip();
        left_DirctionctrlView.setVisibility(View.GONE);
        right_DirctionctrlView.setVisibility(View.GONE);
    }

    @Override
    protected void setupViews(View view) {
        videoPlayer.setSurfaceScale(1.36f);

        panoramaText = view.findViewById(R.id.panoramicText);
        borderTipsView = view.findViewById(R.id.tvCameraBorderTips);
        portraitMoveInfo = view.findViewById(R.id.tvPortraitMoveInfo);
        left_DirctionctrlView = view.findViewById(R.id.mDirctionCtrlLeftView);
        right_DirctionctrlView = view.findViewById(R.id.mDirctionCtrlRightView);

        panoramaProgress = view.findViewById(R.id.panoramicProgress);
        panoramaLayout = view.findViewById(R.id.panoramicRelative);
        cloudControlButton = view.findViewById(R.id.btnCloudControl);

        super.setupViews(view);
        videoPlayer.setOnPizJumpListener(pizJumpListener);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The height is the 16:9 height of the screen width times 1.36. For example, a width
            // of 1080 gives about 825 px.
            hdMode = (int) (ScreenUtils.screenWidth * 9 / 16 * 1.36f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    hdMode);
            layoutGuide.setLayoutParams(params);
        }

        if (deviceInfo.isControlPannelSupported()) {
            cloudControlButton.setVisibility(View.VISIBLE);
        }
        btnListen2.setVisibility(View.VISIBLE);

        left_DirctionctrlView.setListener(directionListener);
        right_DirctionctrlView.setListener(directionListener);

        if (getActivity() != null) {
            // The mask belongs to the host activity and may be missing. It starts disabled, and
            // setMaskVisibility checks it for null.
            maskView = getActivity().findViewById(R.id.viewMask);
            if (maskView != null) {
                maskView.setOnClickListener(this);
                maskView.setEnabled(false);
            }
        }
        cloudControlButton.setOnClickListener(this);
        borderTipsView.setOnClickListener(this);
        observePanoramaTextWidth();
    }

    @Override
    public void clearDisplay() {
        if (panoramaEnabled) {
            camera.getCommandHelper().startPanoramaCapture(new CameraCommandHelper.OnCommandResponse<Integer>() {

                @Override
                public void onResult(Integer result) {
                    AntsLog.w("CameraPlayerV2Activity", " startPanoramaCapture: " + result);
                    if (0 == result) {
                        beginPanoramaProgress();
                        StatisticHelper.reportPanoramaLaunchResult(getContext(), true);
                    } else {
                        getHelper().showToast(getString(R.string.camera_hint_recordTooShort));
                        StatisticHelper.reportPanoramaLaunchResult(getContext(), false);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    AntsLog.w("CameraPlayerV2Activity", " startPanoramaCapture onError: " + errorCode);
                    getHelper().showToast(getString(R.string.camera_hint_recordTooShort));
                    StatisticHelper.reportPanoramaLaunchResult(getContext(), false);
                }
            });
        } else {
            openCameraSetting();
        }

    }

    @Override
    protected void onConnectFailed(String msg) {
        super.onConnectFailed(msg);
        if (isPanoramaCapturing) {
            finishPanoramaCapture(false, 0);
            AntsLog.d("CameraPlayerV2Activity", "showErrorMessage msg : " + msg);
        }
    }

    // Maps the direction reported by DirectionCtrlView to a PTZ direction code
    private int toPanDirectionCode(int direction) {
        int directionCode = 0;
        switch (direction) {
            case 2:
                directionCode = PanDirection.PTZ_DIRECTION_UP.getDirectionCode();
                break;
            case 3:
                directionCode = PanDirection.PTZ_DIRECTION_DOWN.getDirectionCode();
                break;
            case 0:
                directionCode = PanDirection.PTZ_DIRECTION_LEFT.getDirectionCode();
                break;
            case 1:
                directionCode = PanDirection.PTZ_DIRECTION_RIGHT.getDirectionCode();
                break;
        }
        // Any direction outside 0 to 3 leaves the code at 0.
        return directionCode;
    }

    /**
     * Resends the current direction, then reposts itself every 500 ms. Only removing its callback
     * ends the loop.
     */
    Runnable directionRunnable = new Runnable() {
        @Override
        public void run() {
            camera.getCommandHelper().sendPanDirection(directionCode, 0);
            AntsLog.d("DirectionCtrlFragment", "directionCode :" + directionCode);
            uiHandler.postDelayed(this, 500);
        }
    };

    public void onPtzStop() {
        // The repeat is removed before the stop command so no direction is sent after the stop.
        uiHandler.removeCallbacks(directionRunnable);
        camera.getCommandHelper().stopPtzCtrl();
    }

    public void onPtzMove(int direction) {
        // Removing before posting keeps a single repeating chain. Otherwise each direction change
        // would start another 500 ms loop.
        directionCode = toPanDirectionCode(direction);
        uiHandler.removeCallbacks(directionRunnable);
        uiHandler.post(directionRunnable);
    }

    @Override
    protected void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case 10005:
                moveMode = msg.arg1;
                AntsLog.w("CameraPlayerV2Activity", " currentMoveMode: " + moveMode + " mIsLive: " + isLive);
                // Outside live view, both the panorama bar and the move info are hidden whatever
                // the mode.
                if (!isLive) {
                    panoramaLayout.setVisibility(View.GONE);
                    portraitMoveInfo.setVisibility(View.GONE);
                } else if (isPanoramaCapturing) {
                    panoramaLayout.setVisibility(View.VISIBLE);
                    portraitMoveInfo.setVisibility(View.GONE);
                    setSeekBarEnabled(false);
                }
                if (moveMode == 1 && isLive) {
                    portraitMoveInfo.setText(R.string.camera_cruise_hint_cruising);
                    portraitMoveInfo.setBackgroundResource(R.drawable.shape_move_mode_background);
                } else if (moveMode == 2 && isLive) {
                    // For tracking mode, the text depends on the device's motion track state,
                    // fetched asynchronously and applied on the UI thread. Errors are ignored, so
                    // the previous text stays.
                    camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    motionTrackState = result.pizInfo.motionTrackState;
                                    if (motionTrackState == 2 || deviceInfo.isR40ga()) {
                                        portraitMoveInfo.setText(R.string.camera_track_hint_human);
                                    } else {
                                        portraitMoveInfo.setText(R.string.camera_track_hint_moving);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onError(int errorCode) {

                        }
                    });
                    portraitMoveInfo.setBackgroundResource(R.drawable.shape_move_mode_background);
                } else if (moveMode == 3 && !isPanoramaCapturing && isLive) {
                    // Frames that report capture mode while this fragment is not yet capturing
                    // start the progress display and polling.
                    beginPanoramaProgress();
                } else if (moveMode == 0) {
                    portraitMoveInfo.setText("");
                    portraitMoveInfo.setBackgroundDrawable(null);
                }
                // If the panorama bar is still visible, for example while failure text is shown,
                // the move info waits 5000 ms and then appears only if no capture has started
                // meanwhile.
                if (isLive && !isLandscape && !isPanoramaCapturing && portraitMoveInfo.getVisibility() != View.VISIBLE) {
                    if (panoramaLayout.getVisibility() == View.VISIBLE) {
                        AntsLog.w("CameraPlayerV2Activity", " show delay...");
                        portraitMoveInfo.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isPanoramaCapturing) {
                                    portraitMoveInfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 5000);
                    } else {
                        AntsLog.w("CameraPlayerV2Activity", " show now...");
                        portraitMoveInfo.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 10007:
                // Uses the same shareStatus condition as beginPanoramaProgress. INVISIBLE keeps
                // the bar's layout space.
                if (deviceInfo.shareStatus == 0) {
                    panoramaProgress.setProgress(0);
                    panoramaProgress.setSecondaryProgress(0);
                    panoramaLayout.setVisibility(View.INVISIBLE);
                    notifyCaptureState(true);
                }
                break;
            case 10006:
                showBorderTips();
                break;
        }
    }

    @Override
    public void onProgressStopped(long curPlayTime) {
        super.onProgressStopped(curPlayTime);
    }

    @Override
    public void onProgressChanged(long curPlayTime, boolean fromUser) {
        super.onProgressChanged(curPlayTime, fromUser);
        // In landscape with a control panel, the cloud control button shows only during live view.
        if (isLandscape & deviceInfo.isControlPannelSupported()) {
            if (isLive)
                cloudControlButton.setVisibility(View.VISIBLE);
            else
                cloudControlButton.setVisibility(View.GONE);
        }
    }

    private void removeControlTip() {
        // Removes the tip only if it is still attached to a parent.
        if (controlTipView != null && controlTipView.getParent() != null) {
            ((ViewGroup) (controlTipView.getParent())).removeView(controlTipView);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnCloudControl: {
                if (cloudControlShown) {
                    onPtzStop();
                    left_DirctionctrlView.setVisibility(View.GONE);
                    right_DirctionctrlView.setVisibility(View.GONE);
                    cloudControlButton.setSelected(false);
                } else {
                    hideBottomControls();
                    right_DirctionctrlView.setVisibility(View.VISIBLE);
                    cloudControlButton.setSelected(true);
                }
                cloudControlShown = !cloudControlShown;
            }
            break;
            case R.id.tvCameraBorderTips:
                hideBorderTips();
                break;
        }
    }

    private void hideBorderTips() {
        borderTipsView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (captureHintPopup != null && captureHintPopup.isShowing()) {
            captureHintPopup.dismiss();
        }
    }

    @Override
    protected void onPlayerReset() {
        super.onPlayerReset();
        cloudControlShown = false;
        cloudControlButton.setEnabled(false);
        left_DirctionctrlView.setVisibility(View.GONE);
        right_DirctionctrlView.setVisibility(View.GONE);
        setMaskVisibility(View.VISIBLE);
    }

    @Override
    public void onMotionClick(View v, MotionEvent event) {
        // With pads active in landscape, a tap shows the pad on the tapped side. For example, with
        // screenHeight 2340, a tap at x 1000 is below 1170 and shows the left pad. Without active
        // pads, the tap goes to the superclass.
        if (isLandscape && cloudControlShown) {
            if (event.getX() < ScreenUtils.screenHeight / 2) {
                left_DirctionctrlView.setVisibility(View.VISIBLE);
                right_DirctionctrlView.setVisibility(View.GONE);
            } else {
                left_DirctionctrlView.setVisibility(View.GONE);
                right_DirctionctrlView.setVisibility(View.VISIBLE);
            }
        } else {
            super.onMotionClick(v, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any border tip that is showing when the fragment pauses.
        borderTipsView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes panoramaEnabled on every resume for devices that support panorama.
        if (deviceInfo.isPanoramaSupported()) {
            loadAlertSwitch();
        }
    }

    @Override
    protected void enableControls() {
        // The final state depends on the device. Online and live gives no mask and an enabled
        // button. Online but not live gives the mask and a disabled button. Offline keeps the
        // enabled, unmasked state set first.
        super.enableControls();
        cloudControlButton.setEnabled(true);
        cloudControlButton.setSelected(false);
        setMaskVisibility(View.GONE);
        if (deviceInfo.isOnline()) {
            if (isLive) {
                setMaskVisibility(View.GONE);
                cloudControlButton.setEnabled(true);
            } else {
                setMaskVisibility(View.VISIBLE);
                cloudControlButton.setEnabled(false);
            }
        }
    }

    @Override
    public void receiveVideoFrameData(AVFrame avFrame) {
        super.receiveVideoFrameData(avFrame);
        // Frames without pan state are skipped, and so are all frames before initialization unless
        // the device is an R40ga.
        if (avFrame.panState == null || (!isInitialized && !deviceInfo.isR40ga())) {
            return;
        }
        // Border tips are only considered while neither cruising nor tracking.
        if (!avFrame.panState.isCuriseState() && !avFrame.panState.isMoveTrackState()) {
            // Show the border tip once when a border is first reached
            boolean borderTipPosted = false;
            if (avFrame.panState.isXBorderState()) {
                if (!xBorderState) {
                    xBorderState = true;
                    borderTipPosted = true;
                    uiHandler.sendMessage(uiHandler.obtainMessage(10006));
                }
            } else {
                xBorderState = false;
            }
            if (avFrame.panState.isYBorderState()) {
                if (!yBorderState) {
                    yBorderState = true;
                    // borderTipPosted keeps one frame from posting message 10006 twice when both
                    // borders are reached together.
                    if (!borderTipPosted) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(10006));
                    }
                }
            } else {
                yBorderState = false;
            }
        }
        AntsLog.d("CameraPlayerV2Activity", " isCuriseState: " + avFrame.panState.isCuriseState() + " isMoveTrackState: " + avFrame.panState.isMoveTrackState());
        // Comparing previousLive with isLive re-sends the current mode when switching between live
        // and playback, so handleOtherMessage redoes its visibility work for the new state even when
        // the mode is unchanged.
        if (avFrame.panState.isCuriseState() && (moveMode != 1 || previousLive != isLive)) {
            sendMoveMode(10005, 1);
        } else if (avFrame.panState.isMoveTrackState() && (moveMode != 2 || previousLive != isLive)) {
            sendMoveMode(10005, 2);
        } else if (avFrame.panState.isPanoramaCapturingState() && (moveMode != 3 || previousLive != isLive)) {
            sendMoveMode(10005, 3);
        } else if (!avFrame.panState.isMoveTrackState() && !avFrame.panState.isCuriseState() && !avFrame.panState.isPanoramaCapturingState() && (moveMode != 0 || previousLive != isLive)) {
            sendMoveMode(10005, 0);
        }
        // Updated after the comparison, on every frame that passes the early return.
        previousLive = isLive;
    }

    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {
        super.receiveVideoInfoChanged(avFrame);
        // Tap-to-jump is attached only during live view on devices that support tracking or
        // cruising.
        if (isLive && (deviceInfo.isMotionTrackSupported() || deviceInfo.isMotionCruiseSupported())) {
            videoPlayer.setOnPizJumpListener(pizJumpListener);
        } else {
            videoPlayer.setOnPizJumpListener(null);
        }
    }

    private void sendMoveMode(int id, int mode) {
        // Builds a message whose what is id and whose arg1 is mode.
        Message message = uiHandler.obtainMessage();
        message.what = id;
        message.arg1 = mode;
        uiHandler.sendMessage(message);
    }

    private void setMaskVisibility(int visibility) {
        if (maskView != null) {
            maskView.setVisibility(visibility);
        }
    }

    private void showBorderTips() {
        // Appears only in live view and hides itself after 1500 ms.
        if (!isLive) {
            return;
        }
        borderTipsView.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideBorderTips();
            }
        }, 1500);
    }

    private void loadAlertSwitch() {
        // Asks the alert server for the switch state of this device and user. A failure leaves
        // panoramaEnabled at its previous value.
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).getAlertSwitch(deviceInfo.did, UserManager.getInstance()
                .getUserInfo().getUserId(), new Callback2<AlertSwitchInfo>() {

            @Override
            public void onSuccess(int statusCode, AlertSwitchInfo response) {
                panoramaEnabled = response.mode.equals("1");
            }

            @Override
            public void onFailure(int statusCode, Bundle error) {
            }
        });
    }

    @Override
    protected void updateCloseView(boolean isUIUpdate) {
        super.updateCloseView(isUIUpdate);
    }

    private void openCameraSetting() {
        // Opens a dialog whose settings action starts camera settings for this uid only when
        // MP4Recorder is not encoding. While it is encoding, a temporary hint is shown instead.
        CloseVideoSwitchDialogFragment.newInstance(new CloseVideoSwitchDialogFragment.SwitchActionListener() {

            @Override
            public void onSettingClick() {
                if (!MP4Recorder.getInstance().isEncoding()) {
                    Intent intent = new Intent();
                    intent.putExtra("uid", cameraUid);
                    intent.setClass(getActivity(), CameraSettingActivity.class);
                    startActivity(intent);
                } else {
                    showHintTextTemporarily();
                }
            }

            @Override
            public void onCancelClick() {
            }
        }).show(getChildFragmentManager());
    }

    private void showYuntaiTipIfNeeded() {
        // Shows the tip only while the stored flag is still true. The flag is cleared only after
        // the tip is actually added, which requires shareStatus 0 and control panel support.
        // Tapping the tip removes it.
        if (getHelper().getBoolean("SHOW_YUNTAI_TIPS", true)) {
            if (deviceInfo.shareStatus == 0 && deviceInfo.isControlPannelSupported()) {
                controlTipView = View.inflate(getContext(), R.layout.camera_player_control_tip, null);
                controlTipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomControls.removeView(controlTipView);
                    }
                });
                bottomControls.addView(controlTipView, -1, -1);
                getHelper().putBoolean("SHOW_YUNTAI_TIPS", false);
            }
        }
    }
}
