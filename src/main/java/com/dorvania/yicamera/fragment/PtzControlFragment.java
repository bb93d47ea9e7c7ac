/*
 * This fragment drives a pan/tilt camera from a direction pad and two buttons. While the pad is
 * held, a handler resends the current pan command once a second until release sends a stop. The
 * preset button asks the host activity for a video snapshot, saves it, and sends an add-preset
 * command. If the command succeeds, the image path is stored under a key built from the uid and
 * the new preset index. The panorama button only asks the host to release. onCreateView must
 * resolve the device, camera and command helper from the arguments before initViews wires the
 * views, because both the handlers and the buttons read those fields.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.j.PhotoViewController;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.devicefunction.directionctrl.DirectionCtrlView;
import com.dorvania.yicamera.view.EnableLayout;
import com.dorvania.yicamera.view.TopView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.xiaomi.fastvideo.PhotoView;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.PanDirection;
import com.syvolin.log.AntsLog;

public class PtzControlFragment extends BaseUiFragment {
    private static final String TAG = PtzControlFragment.class.getSimpleName();
    private ImageView presetImage;
    private ImageView panoramaImage;
    private DirectionCtrlView directionCtrlView;
    // The pad reports through this listener: a Fragment can't implement the pad's onStop itself.
    private final DirectionCtrlView.DirectionListener directionListener = new DirectionCtrlView.DirectionListener() {
        @Override
        public void onDirectionChanged(int direction) {
            onDirectionPressed(direction);
        }

        @Override
        public void onStop() {
            onDirectionReleased();
        }
    };

    private String uid;
    /**
     * This is the host activity as a PhotoViewController, or null if the activity does not
     * implement it. It is never cleared after attach.
     */
    private PhotoViewController listener;
    /**
     * This is the command the repeating runnable sends. It is 0 when the pad reports a direction
     * that has no mapping.
     */
    private int directionCode = 0;
    /**
     * True from a press until the release. onDestroy uses it to stop a pan that is still running.
     */
    private boolean panRunning = false;
    /**
     * Handler() binds to the looper of the thread that creates the fragment, so both runnables run
     * on that thread.
     */
    private Handler handler = new Handler();
    private CameraCommandHelper commandHelper;
    private AntsCamera camera;
    private DeviceInfo deviceInfo;
    private boolean enabled;
    /**
     * Once the user accepts the timelapse warning, later presses pan without asking again for the
     * life of this fragment instance.
     */
    private boolean rotateDisableConfirmed;

    /**
     * This sends the current directionCode, then schedules itself again after 1000 ms, so the
     * camera keeps moving while the pad is held. Because it reads the field on every run, a later
     * press changes the direction of the next send.
     */
    Runnable directionRunnable = new Runnable() {
        @Override
        public void run() {
            commandHelper.sendPanDirection(directionCode, 0);
            AntsLog.d(TAG, "directionCode :" + directionCode);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The pending repeat is removed before the stop command, so no queued pan command can follow
     * the stop on this thread.
     */
    Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            panRunning = false;
            handler.removeCallbacks(directionRunnable);
            commandHelper.stopPtzCtrl();
        }
    };

    /**
     * Both values are read back in onCreateView. "isEnable" defaults to false if it is absent.
     */
    public static PtzControlFragment newInstance(String deviceUID,boolean isEnable) {
        Bundle args = new Bundle();
        args.putString("uid", deviceUID);
        args.putBoolean("isEnable",isEnable);
        PtzControlFragment fragment = new PtzControlFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoViewController) {
            listener = (PhotoViewController) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dirction_ctrl, null);
        uid = getArguments().getString("uid");
        enabled = getArguments().getBoolean("isEnable",false);
        // With an empty uid, deviceInfo, camera and commandHelper stay null. initViews then leaves
        // both buttons visible and enabled.
        if (!TextUtils.isEmpty(uid)) {
            deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
            commandHelper = camera.getCommandHelper();
        }
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This stops an active pan so the one-second repeat and the camera movement do not outlive
        // the fragment.
        if (panRunning) {
            onDirectionReleased();
        }
    }

    /**
     * True only when the device supports timelapse and the camera reports a nonzero
     * v1_lapse_left_time. Every object along the way is null-checked, so missing info counts as
     * not active.
     */
    private boolean isTimelapseActive() {
        return deviceInfo != null
                && deviceInfo.isTimelapseSupported()
                && camera != null
                && camera.getCameraInfo() != null
                && camera.getCameraInfo().deviceInfo != null
                && camera.getCameraInfo().deviceInfo.v1_lapse_left_time != 0;
    }

    private void initViews(View rootView) {
        EnableLayout ll_enable = rootView.findViewById(R.id.ll_enable);
        AntsLog.e(TAG,"isEnable："+enabled);
        directionCtrlView = rootView.findViewById(R.id.mDirctionCtrlView);
        // Screen height is compared in dp. Example: 1184 px at density 2 gives 592 dp, below 600,
        // so the very small background is used. 1230 px at density 2 gives 615 dp, so the small
        // one is used. 1280 px at density 2 gives 640 dp, which keeps the layout default. The
        // ScreenUtils device check also forces the very small background.
        if (ScreenUtils.screenHeight / ScreenUtils.density < 640.0f) {
            directionCtrlView.setBackground(getResources().getDrawable(
                    (ScreenUtils.isHuaweiLegacy() || ScreenUtils.screenHeight / ScreenUtils.density < 600.0f) ? R.drawable.yh_direction_control_screen_very_small : R.drawable.yh_direction_control_screen_small
            ));
        }
        directionCtrlView.setListener(directionListener);

        presetImage = rootView.findViewById(R.id.addPresetImage);
        presetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticHelper.reportSavePosition(getActivity());
                addPreset();
            }
        });
        // The button is hidden only when the device is known and reports no preset support. An
        // unknown device keeps it visible.
        if (deviceInfo != null && !deviceInfo.isPresetSupported()) {
            presetImage.setVisibility(View.GONE);
        }
        panoramaImage = rootView.findViewById(R.id.startPanoramaCapture);
        panoramaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPanorama();
            }
        });
        if (deviceInfo != null && !deviceInfo.isPanoramaSupported()) {
            panoramaImage.setVisibility(View.GONE);
        }

        // A shared device (nonzero shareStatus) keeps both buttons visible but disabled.
        if (deviceInfo != null && deviceInfo.shareStatus != 0) {
            presetImage.setEnabled(false);
            panoramaImage.setEnabled(false);
        }
    }

    /**
     * Nothing happens, with no feedback, unless the camera and its preset list exist. A preset is
     * refused while the last frame reports the pan moving, or when the list already holds more
     * than 7 entries. With 7 it proceeds; with 8 it shows the "full" toast. Otherwise the work
     * continues only when the host delivers a snapshot to the registered callback.
     */
    private void addPreset() {
        if (camera != null && camera.getCameraInfo().deviceInfo != null && camera.getCameraInfo().deviceInfo.presets != null) {
            if (camera.getLastAvFrame() != null && camera.getLastAvFrame().panState.isPanMoving()) {
                getHelper().showToast(R.string.camera_cruise_hint_preset_failure2);
            } else if (camera.getCameraInfo().deviceInfo.presets.size() > 7) {
                getHelper().showToast(R.string.camera_cruise_hint_preset_full);
            } else {
                if (listener != null) {
                    // No command goes out until the host calls back with a frame. A null bitmap
                    // ends the attempt with a failure toast.
                    listener.setSnapCallback(new PhotoView.PhotoSnapCallback() {
                        @Override
                        public void onSnap(Bitmap bitmap) {
                            if (bitmap == null) {
                                getHelper().showToast(R.string.camera_cruise_hint_preset_failure);
                            } else {
                                FileUtils.saveBitmap(bitmap, false, getContext(), new FileUtils.PathCallback() {
                                    @Override
                                    public void onPathReady(final String path) {
                                        showPresetFlyAnimation(path);
                                        // The button stays disabled while the request is in
                                        // flight. Both onResult and onError enable it again.
                                        setPresetEnabled(false);
                                        camera.getCommandHelper().addUserPtzPreset(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp>() {
                                            @Override
                                            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp result) {
                                                // A presetIndex above 0 counts as success. The saved
                                                // path goes under uid + "PRESET_IMAGE_URL" + index:
                                                // for uid "U" and index 3 the key is
                                                // "UPRESET_IMAGE_URL3".
                                                if (result.presetIndex > 0) {
                                                    getHelper().showToast(R.string.camera_cruise_hint_preset_success);
                                                    AntsLog.d(TAG,"addpreset put key : "+(uid + "PRESET_IMAGE_URL" + (int) result.presetIndex));
                                                    PreferenceManager.getInstance().putString(uid + "PRESET_IMAGE_URL" + (int) result.presetIndex, path);
                                                    if (listener != null) {
                                                        listener.reset();
                                                    }
                                                } else {
                                                    getHelper().showToast(R.string.camera_cruise_hint_preset_failure);
                                                }
                                                setPresetEnabled(true);
                                            }

                                            @Override
                                            public void onError(int error) {
                                                getHelper().showToast(R.string.camera_cruise_hint_preset_failure);
                                                setPresetEnabled(true);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Unlike setPresetEnabled this has no null check, so it may only be called after onCreateView
     * has set panoramaImage.
     */
    public void setPanoramaEnabled(boolean enabled) {
        panoramaImage.setEnabled(enabled);
    }

    public void setPresetEnabled(boolean enabled) {
        if (presetImage != null) {
            presetImage.setEnabled(enabled);
        }
    }

    /**
     * This is only reached from addPreset after a non-null listener check. The item flies from
     * (0,0). Its end x is half the target's screen x, using integer division. The anchor sits
     * above the target by half a 16:9 video height. Example: screenWidth 1080 gives height 607. A
     * target at x 540 and width 200 gives anchor x 540 - 540 + 100 = 100.
     */
    private void showPresetFlyAnimation(String url) {
        TopView topView = TopView.attachTo(getActivity());
        View targetView = listener.getRadioButton(1);
        // If the host returns no view for index 1, no animation is added.
        if (targetView != null) {
            int[] start = {0, 0};
            int[] position = new int[2];
            int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
            targetView.getLocationOnScreen(position);
            // The status bar height is added to the y position read from getLocationOnScreen
            // before the anchor is computed.
            position[1] = position[1] + statusBarHeight;
            int height = ScreenUtils.screenWidth * 9 / 16;

            PointF startP = new PointF(start[0], start[1]);
            PointF endP = new PointF((position[0]) / 2, start[1]);
            PointF centerP = new PointF(position[0] - ScreenUtils.screenWidth / 2 + targetView.getWidth() / 2, position[1] - height / 2);

            TopView.Item.ItemBuilder builder = new TopView.Item.ItemBuilder();
            builder.imageUrl(url);
            builder.startPoint(startP);
            builder.endPoint(endP);
            builder.anchorPoint(centerP);
            topView.addItem(builder.build());
        }
    }

    private void startPanorama() {
        AntsLog.d(TAG, "startPanoramaCapture");
        if (listener != null) {
            listener.release();
        }
    }

    public void onDirectionPressed(int direction) {
        // While timelapse is active, the first press only shows the dialog and is dropped. The
        // right button sets the flag so later presses pan. The left button leaves it unset, so the
        // next press asks again.
        if (isTimelapseActive() && !rotateDisableConfirmed) {
            getHelper().showConfirmDialog(R.string.timelapse_hint_rotateDisable, R.string.ok, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    rotateDisableConfirmed = true;
                }
            });
            return;
        }

        panRunning = true;
        directionCode = toPanDirectionCode(direction);
        // Removing before posting restarts the chain at once. Without it, a second press would add
        // a second self-rescheduling chain and double the send rate.
        handler.removeCallbacks(directionRunnable);
        handler.post(directionRunnable);
    }

    /**
     * Pad values map as 0 left, 1 right, 2 up, 3 down. Any other value is logged and returns 0.
     */
    private int toPanDirectionCode(int direction) {
        switch (direction) {
            case 2:
                return PanDirection.PTZ_DIRECTION_UP.getDirectionCode();
            case 3:
                return PanDirection.PTZ_DIRECTION_DOWN.getDirectionCode();
            case 0:
                return PanDirection.PTZ_DIRECTION_LEFT.getDirectionCode();
            case 1:
                return PanDirection.PTZ_DIRECTION_RIGHT.getDirectionCode();
            default:
                AntsLog.e(TAG, "switch getDirectionCode default");
                return 0;
        }
    }

    public void onDirectionReleased() {
        // This runs the stop synchronously on the caller's thread instead of posting it.
        stopRunnable.run();
    }
}
