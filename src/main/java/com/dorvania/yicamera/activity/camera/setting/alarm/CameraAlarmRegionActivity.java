/*
 * Lets the user draw the motion-alert rectangle on a camera preview and sends it to the camera.
 * onCreate reads the previous rectangle and ROI support from the launch intent and computes a
 * default window; initView loads the preview, scales it to the screen and places the crop window.
 * The crop button runs startMotionDetect, which converts the window into a 1280x720 frame and
 * sends setMotionDetect. Its response opens either a plain result dialog or, when ROI is
 * supported, a dialog whose buttons call setMotionRectRoi with mode 1 or 2. The chosen rectangle
 * goes back through setResult, and the instance-state methods keep the coordinates and any pending
 * dialog across recreation.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.ScreenUtils;
import com.edmodo.cropper.CropImageView;
import com.dorvania.yicamera.util.CropWindow;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraAlarmRegionActivity extends BaseActivity {

    // crop rectangle corners, in 1280x720 coordinates
    private int topLeftX, topLeftY, bottomRightX, bottomRightY;

    private CropImageView cropImageView;
    private DeviceInfo deviceInfo;
    /**
     * Camera handle from CameraManagerProxy; both command paths call connect before sending
     * through its command helper.
     */
    private AntsCamera camera;
    // tutorial overlay shown before the area selection
    private RelativeLayout regionBackground;
    // width of the scaled preview image
    private int actualWidth;
    // height of the scaled preview image
    private int actualHeight;

    // default crop rectangle
    private float defaultLeft, defaultTop, defaultRight, defaultBottom;
    /**
     * Returned as close_open_roi: "open_roi" only after a successful mode-2 ROI request,
     * "close_roi" in every other path; it is saved and restored across recreation.
     */
    private String closeOpenRoi = "close_roi";

    /**
     * Set to "success" or "fail" only by the ROI-mode callbacks and saved under roiSuccessKey.
     */
    private String roiSuccess = "success";

    private String roiSuccessKey = "region_roi_success";

    private String uid;

    // is roi Support
    private boolean roi = false;
    // register show dialog
    private boolean isShowDialog = false;
    // register is setMotionDetect successfully
    private boolean setMotionDetectRet = false;

    /**
     * Sends the ROI mode chosen in the success dialog (1 from the left button, 2 from the right)
     * and finishes with the result. Its only caller is the success branch of showRoiResultDialog,
     * so isSuccess is true there. Both callbacks act only while isForegroundRunning is set;
     * otherwise they neither dismiss the loading indicator nor finish.
     */
    private void setMotionRectRoi(final int mode, final boolean isSuccess) {
        AntsLog.d("CameraAlarmRegionActivity", "doSetMotionRectRoi");
        showLoading(3);
        camera.connect();

        camera.getCommandHelper().setMotionRectRoiMode(mode,
                new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {

                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        AntsLog.d("CameraAlarmRegionActivity", "doSetMotionRectRoi onResult isSuccess=" + isSuccess + " mode" + mode);
                        if (isForegroundRunning) {
                            dismissLoading(3);
                            Intent intent = new Intent();
                            if (isSuccess) {
                                // On success the result carries the 1280x720 rectangle,
                                // roi_success "success" and close_open_roi, which is "close_roi"
                                // for mode 1 and "open_roi" for mode 2.
                                intent.putExtra("alarm_region_crop_top_left_x", topLeftX);
                                intent.putExtra("alarm_region_crop_top_left_y", topLeftY);
                                intent.putExtra("alarm_region_crop_bottom_right_x", bottomRightX);
                                intent.putExtra("alarm_region_crop_bottom_right_y", bottomRightY);
                                roiSuccess = "success";
                                intent.putExtra("roi_success", roiSuccess);
                                if (mode == 1) {
                                    closeOpenRoi = "close_roi";
                                } else {
                                    closeOpenRoi = "open_roi";
                                }
                                intent.putExtra("close_open_roi", closeOpenRoi);
                                setResult(RESULT_OK, intent);
                            } else {
                                closeOpenRoi = "close_roi";
                                intent.putExtra("close_open_roi", closeOpenRoi);
                                roiSuccess = "fail";
                                intent.putExtra("roi_success", roiSuccess);
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        }
                    }

                    @Override
                    public void onError(int error) {
                        AntsLog.d("CameraAlarmRegionActivity", "doSetMotionRectRoi onResult isSuccess=" + isSuccess + " onError" + error);
                        if (isForegroundRunning) {
                            dismissLoading(3);
                            Intent intent = new Intent();
                            // An error here still returns RESULT_OK with the rectangle, because
                            // setMotionDetect had already succeeded, but marks roi_success "fail"
                            // and close_roi.
                            if (isSuccess) {
                                intent.putExtra("alarm_region_crop_top_left_x", topLeftX);
                                intent.putExtra("alarm_region_crop_top_left_y", topLeftY);
                                intent.putExtra("alarm_region_crop_bottom_right_x", bottomRightX);
                                intent.putExtra("alarm_region_crop_bottom_right_y", bottomRightY);
                                intent.putExtra("roi_success", "fail");
                                closeOpenRoi = "close_roi";
                                intent.putExtra("close_open_roi", closeOpenRoi);
                                setResult(RESULT_OK, intent);
                            } else {
                                closeOpenRoi = "close_roi";
                                intent.putExtra("close_open_roi", closeOpenRoi);
                                intent.putExtra("roi_success", "fail");
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        }
                    }
                });
    }

    /**
     * Used when the camera has no ROI support. The right button returns RESULT_OK with the
     * 1280x720 rectangle on success or RESULT_CANCELED on failure, then finishes. It also clears
     * isShowDialog, so a recreation does not show the dialog again.
     */
    private void showSettingResultDialog(final boolean isSuccess) {
        int strId = isSuccess ? R.string.cameraSetting_areaDetect_hint_settingSuccess
                : R.string.cameraSetting_areaDetect_hint_settingFailed;
        getHelper().showConfirmDialog(strId, false, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                isShowDialog = false;
                if (isSuccess) {
                    Intent data = new Intent();
                    data.putExtra("alarm_region_crop_top_left_x", topLeftX);
                    data.putExtra("alarm_region_crop_top_left_y", topLeftY);
                    data.putExtra("alarm_region_crop_bottom_right_x", bottomRightX);
                    data.putExtra("alarm_region_crop_bottom_right_y", bottomRightY);
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_CANCELED);
                }
                CameraAlarmRegionActivity.this.finish();
            }
        });
    }

    /**
     * Used when ROI is supported. A failure gets a one-button dialog that cancels and finishes. A
     * success asks whether to apply ROI: cancel sends mode 1 and OK sends mode 2 through
     * setMotionRectRoi, which then finishes.
     */
    private void showRoiResultDialog(final boolean isSuccess) {
        if (!isSuccess) {
            getHelper().showSingleButtonDialog(R.string.cameraSetting_areaDetect_hint_settingFailed, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    isShowDialog = false;
                    setResult(RESULT_CANCELED);
                    CameraAlarmRegionActivity.this.finish();
                }
            });
        } else {
            getHelper().showTitledDialog(R.string.cameraSetting_areaDetect_hint_settingSuccess,
                    R.string.cameraSetting_areaDetect_hint_set_roi, R.string.cancel, R.string.ok,
                    new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {
                            isShowDialog = false;
                            setMotionRectRoi(1, isSuccess);
                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            isShowDialog = false;
                            setMotionRectRoi(2, isSuccess);
                        }
                    });
        }
    }

    /**
     * Converts the crop window from preview coordinates into the camera's 1280x720 frame and sends
     * it; the drawing rectangle is only logged.
     */
    private void startMotionDetect() {
        // get current screen parameters
        Rect screenRect = new Rect();
        cropImageView.getDrawingRect(screenRect);

        // get current select area parameters
        RectF cropRect = cropImageView.getActualCropRect();
        AntsLog.d("CameraAlarmRegionActivity", "screen:" + screenRect.toString() + ", crop:" + cropRect.toString());
        // convert to default size;
        // default:1280*720;
        float fScaleWidthFactor = 1280.0f / actualWidth;
        float fScaleHeightFactor = 720.0f / actualHeight;
        topLeftY = Math.max(0, (int) (cropRect.top * fScaleHeightFactor));
        bottomRightY = Math.min(720, (int) (cropRect.bottom * fScaleHeightFactor));
        topLeftX = Math.max(0, (int) (cropRect.left * fScaleWidthFactor));
        bottomRightX = Math.min(1280, (int) (cropRect.right * fScaleWidthFactor));

        AntsLog.d("CameraAlarmRegionActivity", "bitmap:1280,720;crop:(" + topLeftX + "," + (0 - topLeftY) + ","
                + bottomRightX + "," + (0 - bottomRightY) + ")");
        showLoading();
        camera.connect();

        // Y values go out negated; onCreate and onSaveInstanceState take Math.abs of Y, so the
        // stored fields stay positive.
        camera.getCommandHelper().setMotionDetect(1, 5, topLeftX, 0 - topLeftY, bottomRightX, 0 - bottomRightY,
                new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg result) {
                        AntsLog.d("CameraAlarmRegionActivity", "setMotionDetect onResult isRoiSupport=" + roi);
                        dismissLoading();
                        isShowDialog = true;
                        setMotionDetectRet = true;
                        if (roi) {
                            showRoiResultDialog(true);
                        } else {
                            showSettingResultDialog(true);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        AntsLog.d("CameraAlarmRegionActivity", "setMotionDetect onError isRoiSupport=" + roi);
                        dismissLoading();
                        isShowDialog = true;
                        setMotionDetectRet = false;
                        if (roi) {
                            showRoiResultDialog(false);
                        } else {
                            showSettingResultDialog(false);
                        }
                    }
                });
    }

    /**
     * Builds the preview and crop window from the current coordinate fields;
     * onRestoreInstanceState calls it again after restoring them.
     */
    private void initView() {
        cropImageView = findViewById(R.id.CropImageView);

        regionBackground = findViewById(R.id.CameraAlarmRegionBackground);
        final ImageView startMotionDetectImageView = findViewById(R.id.btnCrop);
        ImageView finishActivityImageView = findViewById(R.id.btnBack);
        Button backButton = findViewById(R.id.camera_alarm_region_back_button);
        Button TutorialButton = findViewById(R.id.camera_alarm_region_setup_button);

        Bitmap sourceImage = null;

        FileInputStream fis = null;
        try {
            // The preview is read from the file path returned by deviceInfo.getNickname(). Any
            // exception, or data that does not decode, leaves sourceImage null, and the
            // bg_help_play drawable is used instead.
            fis = new FileInputStream(deviceInfo.getNickname());
            sourceImage = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (sourceImage == null) {
            sourceImage = BitmapFactory.decodeResource(getResources(), R.drawable.bg_help_play);
        }
        // set source image depend on screen size
        actualWidth = ScreenUtils.screenHeight;
        actualHeight = ScreenUtils.screenWidth;

        Bitmap resizedImage = BitmapUtil2.scaleBitmap(sourceImage, actualWidth, actualHeight);
        cropImageView.setImageBitmap(resizedImage);

        AntsLog.d("CameraAlarmRegionActivityDebug", "ScreenUtil.screenHeight=" + ScreenUtils.screenHeight
                + ",ScreenUtil.screenWidth=" + ScreenUtils.screenWidth + ",sourceImage.getHeight()="
                + sourceImage.getHeight() + ",sourceImage.getWidth()=" + sourceImage.getWidth()
                + ",resizedImage.getHeight()=" + resizedImage.getHeight() + ",resizedImage.getWidth()="
                + resizedImage.getWidth() + ",actualWidth=" + actualWidth + ",actualHeight=" + actualHeight);

        cropImageView.setFixedAspectRatio(false);
        cropImageView.setAspectRatio(10, 10);

        cropImageView.setGuidelines(0);
        List<String> prompts = new ArrayList<String>();
        String[] strs = getString(R.string.cameraSetting_areaDetect_hint_setArea).split("\n");
        for (int i = 0; i < strs.length; i++) {
            prompts.add(strs[i]);
        }

        // init the select area using the default value
        if (topLeftX == 0 && topLeftY == 0 && bottomRightX == 0 && bottomRightY == 0) {
            regionBackground.setVisibility(View.GONE);
            startMotionDetectImageView.setVisibility(View.VISIBLE);
            CropWindow.set(cropImageView, defaultLeft, defaultTop, defaultRight, defaultBottom);

        } else {
            float fScaleWidthFactor = actualWidth / 1280.0f;
            float fScaleHeightFactor = actualHeight / 720.0f;
            float left = topLeftX * fScaleWidthFactor;
            float top = topLeftY * fScaleHeightFactor;
            float right = bottomRightX * fScaleWidthFactor;
            float bottom = bottomRightY * fScaleHeightFactor;
            CropWindow.set(cropImageView, left, top, right, bottom);

            AntsLog.d("CameraAlarmRegionActivity", "getMotionDetect onResult:" + "fScaleWidthFactor="
                    + fScaleWidthFactor + ",fScaleHeightFactor=" + fScaleHeightFactor + ",left=" + left + ",right="
                    + right + ",top=" + top + ",bottom=" + bottom);
        }

        startMotionDetectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMotionDetect();
            }
        });

        // Both back controls finish without setting a result.
        finishActivityImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The tutorial's setup button hides the overlay, shows the crop button and puts the
        // default window in place of any stored rectangle.
        TutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionBackground.setVisibility(View.GONE);
                startMotionDetectImageView.setVisibility(View.VISIBLE);
                CropWindow.set(cropImageView, defaultLeft, defaultTop, defaultRight, defaultBottom);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_alarm_region);

        uid = getIntent().getStringExtra("uid");
        topLeftX = getIntent().getIntExtra("alarm_region_crop_top_left_x", 0);
        topLeftY = getIntent().getIntExtra("alarm_region_crop_top_left_y", 0);
        bottomRightX = getIntent().getIntExtra("alarm_region_crop_bottom_right_x", 0);
        bottomRightY = getIntent().getIntExtra("alarm_region_crop_bottom_right_y", 0);
        // Y coordinates may arrive negated, as setMotionDetect sends them, so they are made
        // positive. Missing extras default to 0, which initView treats as no stored rectangle.
        bottomRightY = Math.abs(bottomRightY);
        topLeftY = Math.abs(topLeftY);
        roi = getIntent().getBooleanExtra("isRoiSupport", false);
        // get device information
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // Without a device record there is no camera or preview source, so the activity closes at
        // once.
        if (deviceInfo == null) {
            finish();
            return;
        }
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // Default window: a 190dp by 160dp box centred on the preview, with screenHeight as the
        // horizontal axis.
        defaultLeft = ScreenUtils.screenHeight / 2 - ScreenUtils.dpToPx(95.0F);
        defaultTop = ScreenUtils.screenWidth / 2 - ScreenUtils.dpToPx(80.0F);
        defaultRight = ScreenUtils.screenHeight / 2 + ScreenUtils.dpToPx(95.0F);
        defaultBottom = ScreenUtils.screenWidth / 2 + ScreenUtils.dpToPx(80.0F);
        initView();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has already built the view from the intent. initView is called again
        // so the window reflects the saved coordinates, and a dialog that was open is shown again
        // with the saved outcome.
        super.onRestoreInstanceState(savedInstanceState);
        topLeftX = savedInstanceState.getInt("region_crop_top_left_x", 0);
        topLeftY = savedInstanceState.getInt("region_crop_top_left_y", 0);
        bottomRightX = savedInstanceState.getInt("region_crop_bottom_right_x", 0);
        bottomRightY = savedInstanceState.getInt("region_crop_bottom_right_y", 0);
        isShowDialog = savedInstanceState.getBoolean("isShowDialog", false);
        roi = savedInstanceState.getBoolean("isRoiSupport", false);
        setMotionDetectRet = savedInstanceState.getBoolean("setMotionDetectRet", false);
        initView();
        closeOpenRoi = savedInstanceState.getString("close_open_roi");
        roiSuccess = savedInstanceState.getString(roiSuccessKey);
        if (isShowDialog) {
            if (roi) {
                showRoiResultDialog(setMotionDetectRet);
            } else {
                showSettingResultDialog(setMotionDetectRet);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isRoiSupport", roi);
        outState.putBoolean("isShowDialog", isShowDialog);
        outState.putInt("region_crop_top_left_x", topLeftX);
        // Y values are saved as absolute values, matching what onCreate does with incoming extras.
        outState.putInt("region_crop_top_left_y", Math.abs(topLeftY));
        outState.putInt("region_crop_bottom_right_x", bottomRightX);
        outState.putInt("region_crop_bottom_right_y", Math.abs(bottomRightY));
        outState.putString("close_open_roi", closeOpenRoi);
        outState.putString(roiSuccessKey, roiSuccess);
        outState.putBoolean("setMotionDetectRet", setMotionDetectRet);
    }
}
