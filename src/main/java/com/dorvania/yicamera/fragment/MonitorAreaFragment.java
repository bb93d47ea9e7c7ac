/*
 * Lets the user draw a monitoring rectangle over a device image and returns it to the calling
 * activity as a result. onCreateView reads the uid and any saved region from the host activity's
 * intent, computes a default crop window, and then builds the crop view. initCropView loads the
 * image, scales it to the screen size with width and height swapped, and places the crop window at
 * either the default band or the saved region mapped from 1280x720 space. onCropConfirm maps the
 * chosen rectangle back to 1280x720, clamps it, stores its y values negated, and finishes the
 * activity with RESULT_OK. The back button, when a ViewPager is attached, switches it to page 1.
 */
package com.dorvania.yicamera.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.ScreenUtils;
import com.edmodo.cropper.CropImageView;
import com.dorvania.yicamera.util.CropWindow;
import com.syvolin.base.ui.BaseUiFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MonitorAreaFragment extends BaseUiFragment {

    private View rootView;
    private CropImageView cropImageView;
    private String uid;
    /**
     * Hold ScreenUtils' height and width swapped, so screenWidth is ScreenUtils.screenHeight and
     * screenHeight is ScreenUtils.screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Default crop window in view pixels, set in onCreateView and used when no region is saved.
     */
    private float cropLeft;
    private float cropRight;
    private float cropBottom;
    private float cropTop;
    /**
     * Region in 1280x720 space, with y values stored negated; all four at 0 means no saved region.
     */
    private int regionLeft = 0;
    private int regionRight = 0;
    private int regionTop = 0;
    private int regionBottom = 0;
    private DeviceInfo deviceInfo;
    /**
     * Optional; when it is null, the back button does nothing.
     */
    private ViewPager viewPager;

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    private void initCropView() {
        cropImageView = rootView.findViewById(R.id.CropImageView);
        ImageView btnRight = rootView.findViewById(R.id.btnCrop);
        ImageView btnBack = rootView.findViewById(R.id.btnBack);
        FileInputStream fileInputStream = null;
        Bitmap bitmap = null;
        try {
            // The value of getNickname() is opened as a file path; any failure leaves bitmap null
            // and is only printed.
            fileInputStream = new FileInputStream(deviceInfo.getNickname());
            bitmap = BitmapFactory.decodeStream(fileInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Falls back to a bundled drawable when the file is missing or cannot be decoded.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_help_play);
        }
        Bitmap croppedBitmap;
        screenWidth = ScreenUtils.screenHeight;
        screenHeight = ScreenUtils.screenWidth;
        // The bitmap is scaled to the swapped screen size, the same size used by the coordinate
        // conversions below and in onCropConfirm.
        croppedBitmap = BitmapUtil2.scaleBitmap(bitmap, screenWidth, screenHeight);
        cropImageView.setImageBitmap(croppedBitmap);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setAspectRatio(10, 10);
        cropImageView.setGuidelines(0);
        List<String> prompts = new ArrayList<>();
        prompts.add(getString(R.string.cloud_PCS_operate));
        prompts.add(getString(R.string.cloud_PCS_region));
        prompts.add(getString(R.string.cloud_PCS_regionSet));
        // Only the all-zero case uses the default window; any non-zero coordinate is treated as a
        // saved region.
        if (regionLeft == 0 && regionTop == 0 && regionRight == 0 && regionBottom == 0) {
            CropWindow.set(cropImageView, cropLeft, cropTop, cropRight, cropBottom);
        } else {
            // The saved region is in 1280x720 coordinates with negated y values
            float percentX = (float) screenWidth / (float) 1280;
            float percentY = (float) screenHeight / (float) 720;
            float leftTopX = regionLeft * percentX;
            // The stored y is negated back to a positive offset before scaling.
            int i = 0 - regionTop;
            float leftTopY = (float) i * percentY;
            float rightBottomX = regionRight * percentX;
            i = 0 - regionBottom;
            float rightBottomY = (float) i * percentY;
            CropWindow.set(cropImageView, leftTopX, leftTopY, rightBottomX, rightBottomY);
        }
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropConfirm();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null) {
                    // Jumps to page index 1 without a scroll animation.
                    viewPager.setCurrentItem(1, false);
                }
            }
        });
    }

    private void onCropConfirm() {
        Rect drawingRect = new Rect();
        cropImageView.getDrawingRect(drawingRect);
        // The crop rectangle that the view reports, taken in the scaled bitmap's space.
        RectF croppedRect = cropImageView.getActualCropRect();
        // Convert the crop rectangle from screen to 1280x720 coordinates
        float percentX = (float) 1280 / (float) screenWidth;
        float percentY = (float) 720 / (float) screenHeight;
        regionTop = (int) (croppedRect.top * percentY);
        // Each edge is clamped to the 1280x720 frame: top and left no lower than 0, bottom no
        // higher than 720, right no higher than 1280.
        regionTop = Math.max(0, regionTop);
        regionBottom = (int) (croppedRect.bottom * percentY);
        regionBottom = Math.min(720, regionBottom);
        regionLeft = (int) (croppedRect.left * percentX);
        regionLeft = Math.max(0, regionLeft);
        regionRight = (int) (croppedRect.right * percentX);
        regionRight = Math.min(1280, regionRight);

        Intent intent = new Intent();
        intent.putExtra("alarm_region_crop_top_left_x", regionLeft);
        // The y values are written negated, matching how the else branch in initCropView reads
        // them back.
        intent.putExtra("alarm_region_crop_top_left_y", 0 - regionTop);
        intent.putExtra("alarm_region_crop_bottom_right_x", regionRight);

        intent.putExtra("alarm_region_crop_bottom_right_y", 0 - regionBottom);
        // The result is only delivered and the activity finished while the fragment is attached.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied.
        rootView = inflater.inflate(R.layout.activity_cloud_people_statistics_monitor_area, null);
        if (getActivity() != null) {
            uid = getActivity().getIntent().getStringExtra("uid");
            // A missing extra defaults to 0; if all four are missing, the default window is used.
            regionLeft = getActivity().getIntent().getIntExtra("alarm_region_crop_top_left_x", 0);
            regionTop = getActivity().getIntent().getIntExtra("alarm_region_crop_top_left_y", 0);
            regionRight = getActivity().getIntent().getIntExtra("alarm_region_crop_bottom_right_x", 0);
            regionBottom = getActivity().getIntent().getIntExtra("alarm_region_crop_bottom_right_y", 0);
        }

        // Default window is the middle fifth horizontally over the full height. For example, if
        // ScreenUtils.screenHeight is 1920, left is 768 and right is 1152, and the bottom is
        // ScreenUtils.screenWidth.
        cropLeft = ((float) ScreenUtils.screenHeight * 2 / 5);
        cropTop = 0;
        cropRight = ((float) ScreenUtils.screenHeight * 3 / 5);
        cropBottom = (ScreenUtils.screenWidth);
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        // Must run after deviceInfo and the default window are set, because initCropView reads
        // both.
        initCropView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
