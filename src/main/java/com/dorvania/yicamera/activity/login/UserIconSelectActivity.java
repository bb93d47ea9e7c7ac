/*
 * Lets the user pick a region of a photo and saves it as a small JPEG for use as a user icon.
 * onCreate copies the source path, target size and file name from the launching intent into static
 * fields, then initView loads the image at reduced size, rotates it by the degree FileUtils
 * reports, scales it to screen width and shows it in a CropImageView. The use button crops,
 * rescales and writes the file, then returns its path as the activity result; the other button
 * just finishes. Because the fields are static, a file name given by one launch stays in effect
 * for a later launch whose intent supplies none.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.ScreenUtils;
import com.edmodo.cropper.CropImageView;
import com.syvolin.base.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserIconSelectActivity extends BaseActivity {

    private Bitmap displayBitmap;//用来显示的bitmap
    private CropImageView cropImageView;
    private int viewHeight;
    private int viewWidth;
    private static String userIconDir;
    private static String croppedIconPath;
    private static String croppedFileName = "cropped_user_icon.jpg";//默认的裁剪后保存的文件名
    private static String sourceImagePath;//原图路径
    private static int cropWidth = 120;
    private static int cropHeight = 120;


    // Smallest power-of-two sample size that brings the image below 720x1280
    private static int getImageScale(String filePath) {

        // Doubles the sample size until both sides fall below the limits; for example, a 3000x4000
        // image gives 1, then 2, then 4 (750 is still at least 720), then 8 (375x500), so the
        // result is 8.
        int imageScale = 1;

        BitmapFactory.Options ops = new BitmapFactory.Options();

        // Only the dimensions are read into ops, so no pixel memory is allocated for this probe.
        ops.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, ops);

        while (ops.outWidth / imageScale >= 720 || ops.outHeight / imageScale >= 1280) {

            imageScale *= 2;

        }

        return imageScale;

    }


    private void initView() {

        cropImageView = findViewById(R.id.UserIconSelectCropImageView);
        cropImageView.setBackgroundColor(getResources().getColor(R.color.black));

        Bitmap bm = null;

        FileInputStream file = null;
        try {
            file = new FileInputStream(sourceImagePath);
            BitmapFactory.Options ops = new BitmapFactory.Options();

            Bitmap.Config config = Bitmap.Config.ARGB_8888;

            ops.inPreferredConfig = config;

            ops.inPurgeable = true;

            ops.inInputShareable = true;


            // Decoding at the sampled size keeps large camera photos from being loaded at full
            // resolution.
            ops.inSampleSize = getImageScale(sourceImagePath);


            bm = BitmapFactory.decodeStream(file, null, ops);
            int degree = FileUtils.getImageRotationDegree(sourceImagePath);
            if (degree != 0) {
                // 旋转图片
                Matrix m = new Matrix();
                m.setRotate(degree); // 旋转degree度
                // Builds a rotated copy; for 90 or 270 degrees the width and height swap, and
                // later steps use the rotated size.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);// 从新生成图片

            }
        } catch (Exception ex) {
            // Any decode or rotation failure ends the screen as cancelled, and the return stops
            // the view from being built without an image.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        } finally {

            if (file != null) {

                try {

                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // decodeStream can return null without throwing for unreadable data, so a default drawable
        // is used to keep the size math below from failing.
        if (bm == null) {
            bm = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.img_camera_pic_def);
        }

        viewWidth = ScreenUtils.screenWidth;
        // Keeps the aspect ratio at full screen width; for example, a 540x720 bitmap on a
        // 1080-wide screen gives (1080/540)*720 = 1440.
        viewHeight = (int) (((float) viewWidth / bm.getWidth()) * bm.getHeight());


        displayBitmap = BitmapUtil2.scaleBitmap(bm, viewWidth, viewHeight);


        cropImageView.setImageBitmap(displayBitmap);

        cropImageView.setFixedAspectRatio(true);

        cropImageView.setAspectRatio(1, 1);

        // Overrides the 1:1 ratio just set, so the crop box follows the requested output
        // proportions.
        cropImageView.setAspectRatio(cropWidth, cropHeight);

        cropImageView.setGuidelines(0);

        Button btnUse = findViewById(R.id.btnUserIconSelectUse);

        btnUse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveSelectedUserIcon();

                finish();

            }
        });

        Button btnAgain = findViewById(R.id.btnUserIconSelectAgain);

        btnAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private boolean saveScaledBitmap() {

        Bitmap croppedImage = cropImageView.getCroppedImage();

        FileOutputStream out = null;

        // Scales the crop to exactly cropWidth x cropHeight whatever the size of the selected box,
        // without filtering.
        Bitmap dstBitmap = Bitmap.createScaledBitmap(croppedImage, cropWidth, cropHeight, false);


        try {

            File croppedFile = new File(userIconDir, croppedFileName);

            String baseDirPath = new File(userIconDir).getCanonicalPath();
            // Refuses any file name that resolves outside userIconDir, such as one containing
            // "../", since the name can come from the intent.
            if (!croppedFile.getCanonicalPath().startsWith(baseDirPath + File.separator)) {
                return false;
            }

            // Removes an earlier icon so the new one replaces it.
            if (croppedFile.exists()) croppedFile.delete();

            out = new FileOutputStream(croppedFile);

            dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            dstBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;

    }

    private void saveSelectedUserIcon() {

        Intent data = new Intent();

        if (saveScaledBitmap()) {

            // croppedIconPath was built in onCreate from the same directory and name, so it points
            // at the file just written.
            data.putExtra("CroppedUserIconPath", croppedIconPath);
            setResult(RESULT_OK, data);

        } else {
            setResult(RESULT_CANCELED, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_user_icon_select);

        sourceImagePath = getIntent().getStringExtra("UserIconFullPath");

        cropWidth = getIntent().getIntExtra("LIVE_CROPPED_IMAGE_WIDTH", 120);

        cropHeight = getIntent().getIntExtra("LIVE_CROPPED_IMAGE_HEIGHT", 120);

        String fileName = getIntent().getStringExtra("LIVE_CROPPED_IMAGE_NAME");

        if (!TextUtils.isEmpty(fileName)) croppedFileName = fileName;

        // The trailing slash lets the file name be appended directly on the next line.
        userIconDir = FileUtils.getStorageRootPath(AntsApplication.getInstance()) + "/.ants/home/user_icon_camera/";

        croppedIconPath = userIconDir + croppedFileName;

        initView();

    }

}
