/*
 * Lets the user drag a rectangle over the device's last snapshot to set the people-statistics
 * region, in a full-screen view. The stored region arrives as intent extras in 1280x720 image
 * coordinates, with both Y values stored negated. It is scaled onto a screen-sized copy of the
 * snapshot to place the crop window. On confirm the window is scaled back, clamped and returned
 * with RESULT_OK under the same extra keys. ScreenUtils' height and width are used as this
 * screen's width and height throughout.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.ScreenUtils;
import com.edmodo.cropper.CropImageView;
import com.dorvania.yicamera.util.CropWindow;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.log.AntsLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudPeopleStatisticsMonitorAreaActivity extends BaseActivity {

    private String deviceUid;

    private DeviceInfo deviceInfo;

    private CropImageView cropImageView;
    /**
     * Default crop window used when no region is passed in: a vertical strip from 2/5 to 3/5 of
     * the horizontal extent, over the full height.
     */
    private float cropLeft ;
    private float cropTop ;
    private float cropRight ;
    private float cropBottom;

    // Crop region corners in 1280x720 image coordinates.
    private int topLeftX = 0;
    private int topLeftY = 0;
    private int bottomRightX = 0;
    private int bottomRightY = 0;

    /**
     * These hold the swapped ScreenUtils values, the screen's long side as width; the bitmap is
     * scaled to them and both coordinate mappings divide by them.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cloud_people_statistics_monitor_area);

        Intent intent = getIntent();
        deviceUid = intent.getStringExtra("uid");
        // Each extra defaults to 0, and all four being 0 is read in initView as "no stored
        // region".
        topLeftX = intent.getIntExtra("alarm_region_crop_top_left_x", 0);
        topLeftY = intent.getIntExtra("alarm_region_crop_top_left_y", 0);
        bottomRightX = intent.getIntExtra("alarm_region_crop_bottom_right_x", 0);
        bottomRightY = intent.getIntExtra("alarm_region_crop_bottom_right_y", 0);

        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);

        // For example, with a long side of 2340 and a short side of 1080, the default window runs
        // from x 936 to 1404 and from y 0 to 1080.
        cropLeft = ScreenUtils.screenHeight * 2f / 5;
        cropTop = 0;
        cropRight = ScreenUtils.screenHeight * 3f / 5;
        cropBottom = ScreenUtils.screenWidth;

        initView();
    }

    private void initView(){
        cropImageView = findViewById(R.id.CropImageView);
        ImageView cropBtn = findViewById(R.id.btnCrop);
        ImageView backBtn = findViewById(R.id.btnBack);
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            // Any failure in the try is caught, including a missing file or a null deviceInfo, and
            // leaves bitmap null so the fallback below applies.
            fis = new FileInputStream(deviceInfo.getLastDeviceSnapPath());
            bitmap = BitmapFactory.decodeStream(fis);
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

        // Without a readable snapshot, a bundled drawable stands in, so the editor still opens.
        if(bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_help_play);
        }

        screenWidth = ScreenUtils.screenHeight;
        screenHeight = ScreenUtils.screenWidth;
        // Scaling to exactly the screen size is what lets the crop-window coordinates map linearly
        // to 1280x720 in both directions.
        Bitmap scaleBitmap = BitmapUtil2.scaleBitmap(bitmap, screenWidth, screenHeight);
        cropImageView.setImageBitmap(scaleBitmap);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setAspectRatio(10, 10);
        cropImageView.setGuidelines(0);

        List<String> promptContent = new ArrayList<String>();
        promptContent.add(getString(R.string.cloud_PCS_operate));
        promptContent.add(getString(R.string.cloud_PCS_region));
        promptContent.add(getString(R.string.cloud_PCS_regionSet));


        AntsLog.d("CloudPeopleStatisticsMonitorAreaActivity", "nTopLeftX=" + topLeftX + " nTopLeftY=" + topLeftY + " nBottomRightX=" + bottomRightX + " nBottomRightY=" + bottomRightY);
        AntsLog.d("CloudPeopleStatisticsMonitorAreaActivity", "fResetCropWindowTopX=" + cropLeft + " fResetCropWindowTopY=" + cropTop + " fResetCropWindowBottomX=" + cropRight + " fResetCropWindowBottomY=" + cropBottom);

        // With no stored region the default strip from onCreate is used.
        if (topLeftX == 0 && topLeftY == 0 && bottomRightX == 0 && bottomRightY == 0) {
            CropWindow.set(cropImageView, cropLeft, cropTop, cropRight, cropBottom);
        }
        else {
            // Image to screen: with a screen of 2340x1080, ratioX is about 1.83 and ratioY is 1.5.
            // A topLeftX of 320 becomes a left of about 585, and a stored topLeftY of -180 is
            // negated back to 180, which becomes a top of 270.
            float ratioX = screenWidth / 1280.0f;
            float ratioY = screenHeight / 720.0f;
            // These locals shadow the fields of the same name, so the default window kept in the
            // fields is left unchanged.
            float cropLeft = topLeftX * ratioX;
            float cropTop = (0 - topLeftY) * ratioY;
            float cropRight = bottomRightX * ratioX;
            float cropBottom = (0 - bottomRightY) * ratioY;
            CropWindow.set(cropImageView, cropLeft, cropTop, cropRight, cropBottom);
        }
        cropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCropRegion();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void saveCropRegion() {
        Rect rect = new Rect();
        cropImageView.getDrawingRect(rect);
        RectF actualCropRect = cropImageView.getActualCropRect();
        // Screen to image is the reverse mapping: a left of 585 on a 2340-wide screen gives
        // (int)(585 * 0.547) = 320. The results are clamped to 0..1280 and 0..720, so a window
        // dragged past the edge still yields in-range values.
        float widthRatio = 1280.0f / screenWidth;
        float heightRatio = 720.0f / screenHeight;
        topLeftY = Math.max(0, (int)(actualCropRect.top * heightRatio));
        bottomRightY = Math.min(720, (int)(actualCropRect.bottom * heightRatio));
        topLeftX = Math.max(0, (int)(actualCropRect.left * widthRatio));
        bottomRightX = Math.min(1280, (int)(actualCropRect.right * widthRatio));

        Intent intent = new Intent();
        intent.putExtra("alarm_region_crop_top_left_x", topLeftX);
        // Both Y values are negated on the way out, matching the negation on the way in, so a
        // returned region passed back into this screen lands in the same place.
        intent.putExtra("alarm_region_crop_top_left_y", 0 - topLeftY);
        intent.putExtra("alarm_region_crop_bottom_right_x", bottomRightX);
        intent.putExtra("alarm_region_crop_bottom_right_y", 0 - bottomRightY);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from request 4004 is passed on as this screen's own cancel, and the screen
        // closes.
        if (requestCode == 4004 && resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
